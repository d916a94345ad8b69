/*
 * Interface through which clients read the speed samples and the network name of the current
 * connection.
 */
package com.zalritec.ism.traffic;

public interface SpeedService
{
	SpeedSamples getSpeedSamples();
	//获取网络类型，例如wifi，4g等
	String getNetworkName();
}
