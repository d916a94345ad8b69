/*
 * In-process binder handed to ISMService clients. It returns the service's speed samples, creating
 * a zero-filled set if none exists, and returns the service's current network name.
 */
package com.zalritec.ism.traffic;

import android.os.Binder;

import com.zalritec.ism.ISMService;

public final class LocalSpeedBinder extends Binder implements SpeedService
{
	private ISMService service;
	
	public LocalSpeedBinder(ISMService service)
	{
		this.service = service;
	}
	
	@Override
	public final SpeedSamples getSpeedSamples()
	{
		if(service.stats == null)
		{
			service.stats = new SpeedSamples();
		}
		
		return service.stats;
	}

	@Override
	public final String getNetworkName()
	{
		return service.carrierName;
	}

}
