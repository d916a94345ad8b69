/*
 * Interface for a component whose speed monitoring is turned on with start and off with stop.
 */
package com.zalritec.ism.traffic;

public interface SpeedController
{
    void start();

    void stop();
}
