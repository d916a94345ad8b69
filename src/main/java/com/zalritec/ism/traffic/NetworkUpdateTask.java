/*
 * Periodic timer task that, while ISMService is running, rebuilds the service's network label from
 * the active connection and the display options. It reads the cumulative rx and tx byte totals and
 * passes them, with the time elapsed since the previous run, to the service's speed update. It
 * then refreshes the notification. Once the running flag is cleared, it cancels itself and resets
 * the service state.
 */
package com.zalritec.ism.traffic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import com.zalritec.ism.ISM;
import com.zalritec.ism.ISMService;

import java.util.TimerTask;

/***
 * this task will be performed by timer thread
 */
public final class NetworkUpdateTask extends TimerTask
{
	private ISMService service;
	
	public NetworkUpdateTask(ISMService service)
	{
		this.service = service;
	}
	
	public final void run()
	{
		//current time in ms
		final long nowTime = System.currentTimeMillis();
		// The time is recorded in both branches, so each run measures its gap against the run just
		// before it.
		final long exactTimeDiff = nowTime - service.lastUpdateTime;
		service.lastUpdateTime = nowTime;

		if(ISMService.running)
		{
			final NetworkInfo networkInfo = service.connectivityManager.getActiveNetworkInfo();
			if (networkInfo == null) {
				// no active network
				service.carrierName = "none";
			}
			else {
				service.carrierName = networkInfo.getTypeName();
				// Every type other than mobile is described with the Wi-Fi connection info.
				if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
					if (ISM.showSubtype) {
						// Example with the subtype shown: MOBILE - LTE.
						service.carrierName += " - " + networkInfo.getSubtypeName();
					}
					if (ISM.showIpAddress) {
						if (service.ipAddress != -1) {
							service.carrierName += " - " + Formatter.formatIpAddress(service.ipAddress);
						}
					}
				} else {
					final WifiInfo wifiInfo =
							((WifiManager)service.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
					if (ISM.showSsid) {
						service.carrierName += " - " + wifiInfo.getSSID();
					}
					if (ISM.showIpAddress) {
						service.carrierName += " - " + Formatter.formatIpAddress(wifiInfo.getIpAddress());
					}
				}
			}

			// These are running totals; turning them into a rate is left to updateSpeed, using
			// exactTimeDiff.
			final long downloadBytes = InterfaceUsage.totalRxBytes();
			final long uploadBytes = InterfaceUsage.totalTxBytes();
			service.updateSpeed(downloadBytes, uploadBytes, exactTimeDiff);
			ISMService.updateNotification(service);
		}
		else
		{
			// TimerTask.cancel stops later runs of this task only; the timer thread itself is not
			// cancelled here.
			cancel();
			service.resetState();
		}
	}
}
