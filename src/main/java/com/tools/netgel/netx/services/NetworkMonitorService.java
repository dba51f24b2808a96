package com.tools.netgel.netx.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.tools.netgel.netx.R;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import app.netx.AppComponent;
import app.netx.AppLog;
import app.netx.NetworkDatabase;
import model.Port;

/**
 * Foreground service started from Settings while the scan interval is above 0. Every interval
 * (minutes) it checks, on a worker thread, the watched devices of the last shown network: those
 * marked monitored, or all of them when the network's notifications are on. A device answers when
 * a TCP connection to one of the stored ports is accepted. The result is recorded through the
 * device-monitoring methods, and a change (online/offline) is notified with the device's name.
 */
public class NetworkMonitorService extends Service
{
    /**
     * MAC address to the name shown in the notifications; MainActivity empties it to pick up renames.
     */
    public static Map<String, String> deviceNames = new ConcurrentHashMap<>();

    private static final String CHANNEL_ID = "network_monitor";
    private static final int FOREGROUND_ID = 1;
    private static final int TIMEOUT = 300;

    private ScheduledExecutorService executor;
    private ScheduledFuture<?> task;
    private NotificationManager notificationManager;

    @Override
    public void onCreate()
    {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.service_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        executor = Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * Each start (re)schedules the check with the stored interval, the first one at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(FOREGROUND_ID, buildNotification(android.R.drawable.stat_notify_sync, getString(R.string.service_running)));
        Integer interval = AppComponent.getInstance(this).getWifiScan();
        if (interval == null || interval <= 0)
        {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (task != null)
        {
            task.cancel(false);
        }
        task = executor.scheduleWithFixedDelay(this::checkDevices, 0, interval, TimeUnit.MINUTES);
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    private void checkDevices()
    {
        try
        {
            NetworkDatabase database = AppComponent.getInstance(this).getNetworkDatabase();
            long networkId = database.getLastScanNetworkId();
            models.Network network = database.getNetwork(networkId);
            if (network == null)
            {
                return;
            }
            boolean allDevices = Boolean.TRUE.equals(network.getNotificationsEnabled());
            Collection<Port> ports = database.getAllPorts().values();
            for (models.NetworkDevice device : database.getNetworkDevices(networkId))
            {
                // The phone itself (type 1) is not watched.
                if (device.getDeviceType() == 1 || !(allDevices || Boolean.TRUE.equals(device.getMonitored())))
                {
                    continue;
                }
                String ip = device.getIpAddresses().get(0);
                boolean online = answers(ip, ports);
                if (online != device.getOnline())
                {
                    String name = deviceNames.computeIfAbsent(device.getMacAddress(), mac -> getDeviceName(device));
                    notificationManager.notify(FOREGROUND_ID + 1 + (int) device.getId(),
                            buildNotification(online ? android.R.drawable.presence_online : android.R.drawable.presence_offline,
                                    getString(online ? R.string.service_device_online : R.string.service_device_offline, name)));
                }
                if (device.getMonitored() != null)
                {
                    database.updateNetworkDeviceMonitoring(networkId, ip, device.getMacAddress(), device.getMonitored(), online);
                }
                else
                {
                    database.addNetworkDeviceMonitoring(networkId, ip, device.getMacAddress(), device.getMonitored(), online);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            AppLog.log("NetworkMonitorService.checkDevices", e.getMessage());
        }
    }

    /**
     * True when a TCP connection to one of the ports is accepted within the timeout.
     */
    private static boolean answers(String ip, Collection<Port> ports)
    {
        for (Port port : ports)
        {
            try (Socket socket = new Socket())
            {
                socket.connect(new InetSocketAddress(ip, port.getNumber()), TIMEOUT);
                return true;
            }
            catch (IOException e)
            {
                // Refused or silent: try the next port.
            }
        }
        return false;
    }

    private static String getDeviceName(models.NetworkDevice device)
    {
        if (device.getCustomName() != null && !device.getCustomName().isEmpty())
        {
            return device.getCustomName();
        }
        if (device.getDefaultName() != null && !device.getDefaultName().isEmpty())
        {
            return device.getDefaultName();
        }
        return device.getIpAddresses().get(0);
    }

    private Notification buildNotification(int icon, String text)
    {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(getString(R.string.service_channel_name))
                .setContentText(text)
                .build();
    }
}
