package com.zalritec.ism.traffic;

import android.content.Context;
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
	
	/**
	 * Each tick uses the real time elapsed since the previous tick, not the timer period, so a
	 * late tick still yields a correct speed.
	 */
	public final void run()
	{
		//current time in ms
		final long nowTime = System.currentTimeMillis();
		final long exactTimeDiff = nowTime - service.lastUpdateTime;
		// The timestamp is updated even on the tick that stops the task.
		service.lastUpdateTime = nowTime;

		if(ISMService.running)
		{
			// A null network info means there is no active network, and the label becomes "none".
			final NetworkInfo networkInfo = service.connectivityManager.getActiveNetworkInfo();
			if (networkInfo == null) {
				// no active network
				service.carrierName = "none";
			}
			else {
				String carrierType = networkInfo.getTypeName();
				service.carrierName = carrierType;
				// Type 0 is ConnectivityManager.TYPE_MOBILE. Every other type is described with
				// the Wi-Fi connection info.
				if (networkInfo.getType() == 0) {
					if (ISM.showSubtype) {
						// Each enabled part is appended after " - ", giving labels such as "MOBILE
						// - LTE - <address>".
						service.carrierName = new StringBuilder(String.valueOf(service.carrierName)).append(" - ")
								.append(networkInfo.getSubtypeName()).toString();
					}
					if (ISM.showIpAddress) {
						// An address of -1 means none is known, so no address is appended.
						if (service.ipAddress != -1) {
							service.carrierName = new StringBuilder(String.valueOf(service.carrierName)).append(" - ")
									.append(Formatter.formatIpAddress(service.ipAddress)).toString();
						}
					}
				} else {
					final WifiInfo wifiInfo =
							((WifiManager)service.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
					if (ISM.showSsid) {
						service.carrierName = new StringBuilder(String.valueOf(service.carrierName)).append(" - ")
								.append(wifiInfo.getSSID()).toString();
					}
					if (ISM.showIpAddress) {
						service.carrierName = new StringBuilder(String.valueOf(service.carrierName)).append(" - ")
								.append(Formatter.formatIpAddress(wifiInfo.getIpAddress())).toString();
					}
				}
			}

			// These are cumulative totals. updateSpeed gets them along with the elapsed
			// milliseconds.
			final long downloadBytes = InterfaceUsage.totalRxBytes();
			final long uploadBytes = InterfaceUsage.totalTxBytes();
			service.updateSpeed(downloadBytes, uploadBytes, exactTimeDiff);
			ISMService.updateNotification(service);
		}
		else
		{
			// When monitoring has stopped, the timer task removes itself before the service state
			// is reset.
			cancel();
			service.resetState();
		}
	}
}
