package interfaces;

import java.util.concurrent.atomic.AtomicInteger;

import models.NetworkDevice;

public interface DiscoveryListener
{
    /**
     * device may be null when a probed host gave no result; counter counts the probes done.
     */
    void onDeviceFound(NetworkDevice device, AtomicInteger counter);

    void onScanFinished(boolean finished);

    void onProgress(int step);
}
