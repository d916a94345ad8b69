/*
 * Timer task that shows a notification saying the service was killed, refreshes the service
 * notification and clears ISMService's running flag.
 */
package com.zalritec.ism.traffic;

import com.zalritec.ism.ISMService;
import com.zalritec.ism.R;

import java.util.TimerTask;

public final class KillNotifyTask extends TimerTask
{
	private ISMService service;
	
	public KillNotifyTask(ISMService service)
	{
		this.service = service;
	}
	
	public final void run()
	{
		service.showNotification(R.drawable.eskb000, "Android has killed the service, restart application.");
		ISMService.updateNotification(service);
		ISMService.running = false;
	}
}
