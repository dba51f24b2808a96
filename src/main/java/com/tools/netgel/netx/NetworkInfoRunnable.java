package com.tools.netgel.netx;

import java.util.List;

/**
 * Carries drawing arguments so they can be posted as a Runnable. run passes them unchanged to
 * drawFrame.
 */
public final class NetworkInfoRunnable implements Runnable {
    public final NetworkInfoActivity.TrafficGraphTask task;
    public final String speed;
    public final List segments;
    public final int x1;
    public final int y1;
    public final int x2;
    public final int y2;

    public NetworkInfoRunnable(NetworkInfoActivity.TrafficGraphTask task, String speed, List segments, int x1, int y1, int x2, int y2) {
        this.task = task;
        this.speed = speed;
        this.segments = segments;
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    @Override
    public final void run() {
        task.drawFrame(speed, segments, x1, y1, x2, y2);
    }
}
