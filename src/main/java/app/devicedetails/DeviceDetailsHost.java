/*
 * Lets the device tabs read the network and device of their hosting page.
 */
package app.devicedetails;

import models.Network;
import models.NetworkDevice;

/**
 * The page that hosts the device tabs: the network and the device they show.
 */
public interface DeviceDetailsHost
{
    Network getNetwork();

    NetworkDevice getNetworkDevice();
}
