package com.tools.netgel.netx.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.netx.AppComponent;
import app.netx.AppComponentReset;
import app.netx.NetworkDatabase;
import model.Port;
import models.Network;
import models.NetworkDevice;

@RunWith(RobolectricTestRunner.class)
public class NetworkMonitorServiceTest
{
    @Before
    public void resetAppComponent()
    {
        // Runs before every test so that each test gets a fresh AppComponent instance and does not
        // reuse state from another test.
        AppComponentReset.reset();
    }

    @Test
    public void monitoredDeviceGoingDownIsRecordedAndNotified() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        NetworkDatabase database = AppComponent.getInstance(app).getNetworkDatabase();
        // A nonzero value keeps the service running on its interval; the test later sets 0 to make
        // the service stop.
        database.setWifiScan(1);
        // Port 0 lets the system pick a free port. The socket is bound to the same loopback
        // address the monitored device is given below.
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.7"));
        database.insert(new Port(server.getLocalPort(), "test", "test host"));

        Network network = new Network();
        network.setName("Lab");
        network.setType("Wireless network");
        Map<String, String> macs = new LinkedHashMap<>();
        macs.put("02:00:00:00:01:00", "");
        network.setMacAddresses(macs);
        long networkId = database.addNetwork(network);
        database.setLastScanNetworkId(networkId);
        NetworkDevice device = new NetworkDevice(19, new ArrayList<>(Arrays.asList("127.0.0.7")), "02:00:00:00:00:07", networkId);
        device.setCustomName("Printer");
        device.setMonitored(true);
        database.addNetworkDevice(device);
        // Not watched: neither monitored nor covered by the network's notifications.
        database.addNetworkDevice(new NetworkDevice(19, new ArrayList<>(Arrays.asList("127.0.0.8")), "02:00:00:00:00:08", networkId));

        // Flags 0 and start id 1; each later start command uses the next id.
        ServiceController<NetworkMonitorService> controller = Robolectric.buildService(NetworkMonitorService.class).create().startCommand(0, 1);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The check does not finish within startCommand, so the test polls the database until the
        // stored state changes.
        awaitOnline(database, networkId, true);
        assertEquals(Arrays.asList("Printer is online"), deviceTexts(manager));

        // The interval is a minute; a new start command runs the check at once.
        server.close();
        controller.startCommand(0, 2);
        awaitOnline(database, networkId, false);
        assertEquals(Arrays.asList("Printer is offline"), deviceTexts(manager));
        // The monitored flag must survive the offline update; get(0) assumes the Printer is listed
        // first.
        assertEquals(Boolean.TRUE, database.getNetworkDevices(networkId).get(0).getMonitored());

        // Interval 0: the service stops itself.
        database.setWifiScan(0);
        controller.startCommand(0, 3);
        // True only if the service called stopSelf while handling this command.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
    }

    /**
     * Polls up to 200 times at 25 ms, about 5 seconds in all. The final assert turns a timeout
     * into a failure showing the stored value.
     */
    private static void awaitOnline(NetworkDatabase database, long networkId, boolean online) throws InterruptedException
    {
        for (int i = 0; i < 200 && database.getNetworkDevices(networkId).get(0).getOnline() != online; i++)
        {
            Thread.sleep(25);
        }
        assertEquals(online, database.getNetworkDevices(networkId).get(0).getOnline());
    }

    private static List<String> deviceTexts(NotificationManager manager)
    {
        List<String> texts = new ArrayList<>();
        for (Notification notification : shadowOf(manager).getAllNotifications())
        {
            // String.valueOf turns a missing text into "null" instead of throwing.
            String text = String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            // Only the Printer's texts count. The second check expects just the offline text, so
            // the online notification must no longer be posted by then.
            if (text.startsWith("Printer"))
            {
                texts.add(text);
            }
        }
        return texts;
    }
}
