/*
 * Service connection that stores the bound service's binder as the ISM data source on connect and
 * clears it to null on disconnect. Code that reads dataSource must therefore handle null, and the
 * binder must implement SpeedService or the cast throws.
 */
package com.zalritec.ism.traffic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.zalritec.ism.ISM;

public final class ServiceBindingListener implements ServiceConnection
{
	private ISM ism;
	
	public ServiceBindingListener(ISM ism)
	{
		this.ism = ism;
	}

	@Override
	public final void onServiceConnected(final ComponentName componentName,
			final IBinder boundService) {
		ism.dataSource = (SpeedService) boundService;
	}

	@Override
	public final void onServiceDisconnected(final ComponentName componentName) {
		ism.dataSource = null;
	}
}
