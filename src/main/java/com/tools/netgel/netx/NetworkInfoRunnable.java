package com.tools.netgel.netx;

import java.util.List;

/**
 * Carries drawing arguments so they can be posted as a Runnable. run passes them unchanged to
 * drawFrame.
 */
public final class NetworkInfoRunnable implements Runnable {
    public final NetworkInfoActivity.TrafficGraphTask activity;
    public final String bandName;
    public final List scanResults;
    public final int width;
    public final int height;
    public final int minFrequency;
    public final int maxFrequency;

    public NetworkInfoRunnable(NetworkInfoActivity.TrafficGraphTask activity, String bandName, List scanResults, int width, int height, int minFrequency, int maxFrequency) {
        this.activity = activity;
        this.bandName = bandName;
        this.scanResults = scanResults;
        this.width = width;
        this.height = height;
        this.minFrequency = minFrequency;
        this.maxFrequency = maxFrequency;
    }

    @Override
    public final void run() {
        activity.drawFrame(bandName, scanResults, width, height, minFrequency, maxFrequency);
    }
}
