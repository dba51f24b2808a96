package com.tools.netgel.netx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;

import app.netx.AppComponent;
import app.netx.AppComponentReset;
import models.Network;

@RunWith(RobolectricTestRunner.class)
public class NetworkInfoActivityTest
{
    // The https handler sends every https request of this JVM to the loopback port in this property.
    private static final String PORT = "netx.test.httpsPort";

    private HttpServer server;
    private Application app;
    private NetworkInfoActivity activity;

    /**
     * Answers the code's fixed https URL from a server on 127.0.0.1, never from the real host.
     */
    private static synchronized void redirectHttpsToLoopback()
    {
        if (System.getProperty(PORT + ".installed") != null)
            return;
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler()
        {
            @Override
            protected URLConnection openConnection(URL url) throws IOException
            {
                Integer port = Integer.getInteger(PORT);
                if (port == null)
                    throw new IOException("no loopback server for " + url);
                return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
            }
        });
        System.setProperty(PORT + ".installed", "true");
    }

    private static int littleEndian(String ip) throws IOException
    {
        return ByteBuffer.wrap(InetAddress.getByName(ip).getAddress()).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    @Before
    public void setUp() throws IOException
    {
        AppComponentReset.reset();
        redirectHttpsToLoopback();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/json/", exchange -> {
            byte[] body = "{\"ip\":\"203.0.113.7\",\"country_code\":\"IT\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
        System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));

        app = RuntimeEnvironment.getApplication();
        Settings.Global.putString(app.getContentResolver(), Settings.Global.DEVICE_NAME, "Test phone");
        ShadowTrafficStats.setTotalRxBytes(0);
        ShadowTrafficStats.setTotalTxBytes(0);
    }

    @After
    public void tearDown() throws InterruptedException
    {
        if (activity != null && !activity.isFinishing())
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // A fetcher only ends with an answer, so the server stays up until every fetcher got one.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().endsWith("$ExternalIpFetcher")));
        server.stop(0);
        System.clearProperty(PORT);
    }

    private void connect(int type, int subtype, String subtypeName)
    {
        NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED);
        networkInfo.setSubtype(subtype, subtypeName);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(networkInfo);
    }

    private void disconnect()
    {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private void connectWifi() throws IOException
    {
        connect(ConnectivityManager.TYPE_WIFI, 0, "");
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID("HomeNet");
        shadowOf(wifiInfo).setBSSID("00:03:93:12:34:56");
        shadowOf(wifiInfo).setRssi(-50);
        shadowOf(wifiInfo).setLinkSpeed(72);
        shadowOf(wifiInfo).setFrequency(2437);
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("192.168.1.23"));
        DhcpInfo dhcpInfo = new DhcpInfo();
        dhcpInfo.gateway = littleEndian("192.168.1.1");
        dhcpInfo.netmask = littleEndian("255.255.255.0");
        dhcpInfo.dns1 = littleEndian("192.168.1.53");
        dhcpInfo.dns2 = littleEndian("8.8.4.4");
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setConnectionInfo(wifiInfo);
        shadowOf(wifiManager).setDhcpInfo(dhcpInfo);
    }

    private void connectMobile()
    {
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.READ_PHONE_STATE);
        connect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, "LTE");
        TelephonyManager telephonyManager = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephonyManager).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(telephonyManager).setNetworkOperator("310260");
        GsmCellLocation cellLocation = new GsmCellLocation();
        cellLocation.setLacAndCid(1234, 5678);
        shadowOf(telephonyManager).setCellLocation(cellLocation);
    }

    private NetworkInfoActivity start()
    {
        activity = Robolectric.buildActivity(NetworkInfoActivity.class).setup().get();
        return activity;
    }

    private String text(int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String graph(int id)
    {
        return shadowOf(((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap()).getDescription();
    }

    // Runs the main looper until the condition holds (worker threads post their frames to it).
    private static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 20000;
        while (true)
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> T task(String field) throws ReflectiveOperationException
    {
        java.lang.reflect.Field f = NetworkInfoActivity.class.getDeclaredField(field);
        f.setAccessible(true);
        return (T) f.get(activity);
    }

    // The threads that run a cell signal task's listener loop.
    private static Set<Thread> listenerThreads()
    {
        return Thread.getAllStackTraces().entrySet().stream().filter(thread -> Arrays.stream(thread.getValue())
                .anyMatch(frame -> frame.getClassName().startsWith(NetworkInfoActivity.SignalStrengthGraphTask.class.getName() + "$")))
                .map(Map.Entry::getKey).collect(Collectors.toSet());
    }

    @Test
    public void wifiConnectionShowsDeviceNetworkAndSignal() throws Exception
    {
        connectWifi();
        Network mainScreenNetwork = new Network();
        AppComponent.getInstance(app).setCurrentNetwork(mainScreenNetwork);
        start();
        waitFor(() -> text(R.id.textViewSignalStrengthValue).equals("-50 dBm"));

        assertEquals("Test phone", text(R.id.textViewLocalDeviceName));
        assertEquals("192.168.1.23", text(R.id.textViewLocalIPv4Value));
        assertEquals("HomeNet", text(R.id.textViewType));
        assertEquals("2.4 GHz", text(R.id.textViewFrequency));
        assertEquals("72 Mbps", text(R.id.textViewTypeValue));
        assertEquals(activity.getString(R.string.gateway), text(R.id.textViewGatewayMCC));
        assertEquals("192.168.1.1", text(R.id.textViewGatewayMCCValue));
        assertEquals("255.255.255.0", text(R.id.textViewSubnetMaskMNCValue));
        assertEquals("192.168.1.53", text(R.id.textViewPreferredDNSLACValue));
        assertEquals("8.8.4.4", text(R.id.textViewAlternateDNSCIDValue));
        assertEquals(View.GONE, activity.findViewById(R.id.linearLayoutPhoneType).getVisibility());
        // -50 dBm sits 30 dB below the top (-20 dBm): 30/80 of the 75 px plot height.
        int plotHeight = activity.findViewById(R.id.imageViewSignalStrengthGraph).getHeight() - 25;
        assertTrue(graph(R.id.imageViewSignalStrengthGraph).contains("," + (int) (30 * plotHeight / 80.0) + ".0,LINE_TO)"));
        // The screen builds its own network; the main screen's one stays.
        assertSame(mainScreenNetwork, AppComponent.getInstance(app).getCurrentNetwork());
    }

    @Test
    public void mobileConnectionShowsCellDetails() throws Exception
    {
        connectMobile();
        TelephonyManager telephonyManager = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        start();
        // The screen's listener thread registers first; then the modem reports.
        waitFor(() -> shadowOf(telephonyManager).getListener() != null);
        shadowOf(telephonyManager).setSignalStrength(new SignalStrength(new CellSignalStrengthCdma(), new CellSignalStrengthGsm(),
                new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(-60, -90, -10, 10, 5, 1),
                new CellSignalStrengthNr()));
        waitFor(() -> text(R.id.textViewSignalStrengthValue).equals("-90 dBm"));

        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayoutPhoneType).getVisibility());
        assertEquals("GSM", text(R.id.textViewPhoneTypeValue));
        assertEquals("LTE", text(R.id.textViewTypeValue));
        assertEquals(activity.getString(R.string.mcc), text(R.id.textViewGatewayMCC));
        assertEquals("310", text(R.id.textViewGatewayMCCValue));
        assertEquals("260", text(R.id.textViewSubnetMaskMNCValue));
        assertEquals("1234", text(R.id.textViewPreferredDNSLACValue));
        assertEquals(activity.getString(R.string.cid), text(R.id.textViewAlternateDNSCID));
        assertEquals("5678", text(R.id.textViewAlternateDNSCIDValue));
        assertEquals(View.GONE, activity.findViewById(R.id.linearLayoutLatitude).getVisibility());
        // The cell curve is plotted 10 dB stronger: -80 dBm, 60/80 of the plot height.
        int plotHeight = activity.findViewById(R.id.imageViewSignalStrengthGraph).getHeight() - 25;
        assertTrue(graph(R.id.imageViewSignalStrengthGraph).contains("," + (int) (60 * plotHeight / 80.0) + ".0,LINE_TO)"));
    }

    @Test
    public void noConnectionShowsOnlyTheMessage() throws Exception
    {
        disconnect();
        start();
        waitFor(() -> activity.findViewById(R.id.textViewNoConnection).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.no_connection), text(R.id.textViewNoConnection));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.scrollView).getVisibility());
    }

    @Test
    public void trafficGraphsFollowTrafficStats() throws Exception
    {
        disconnect();
        start();
        waitFor(() -> text(R.id.textViewDownloadValue).equals("0 B") && text(R.id.textViewUploadValue).equals("0 B"));
        int baseline = activity.findViewById(R.id.imageViewDownloadGraph).getHeight() - 25;
        assertTrue(graph(R.id.imageViewDownloadGraph).contains("," + baseline + ".0,LINE_TO)"));

        AtomicBoolean flowing = new AtomicBoolean(true);
        Thread traffic = new Thread(() -> {
            for (int bytes = 0; flowing.get(); bytes += 100)
            {
                ShadowTrafficStats.setTotalRxBytes(bytes * 4);
                ShadowTrafficStats.setTotalTxBytes(bytes);
                try
                {
                    Thread.sleep(5);
                }
                catch (InterruptedException e)
                {
                    return;
                }
            }
        });
        traffic.start();
        try
        {
            waitFor(() -> text(R.id.textViewDownloadValue).endsWith(" kB") && text(R.id.textViewUploadValue).endsWith(" kB"));
        }
        finally
        {
            flowing.set(false);
            traffic.join();
        }
        // The newest segment (last path: start, start, end, ...) ends above the idle line.
        String download = graph(R.id.imageViewDownloadGraph);
        String[] newest = download.substring(download.lastIndexOf("Path [")).split("Point\\(");
        assertTrue(Float.parseFloat(newest[3].split(",")[1]) < baseline);
    }

    @Test
    public void speedIsShownPerSecond() throws Exception
    {
        disconnect();
        start();
        waitFor(() -> text(R.id.textViewDownloadValue).equals("0 B") && text(R.id.textViewUploadValue).equals("0 B"));
        // A step every 1.2 s, so a half-second sample holds at most one: 1000 bytes down and 3000
        // up within half a second are 2000 and 6000 bytes a second.
        AtomicBoolean flowing = new AtomicBoolean(true);
        Thread traffic = new Thread(() -> {
            for (int steps = 1; flowing.get(); steps++)
            {
                ShadowTrafficStats.setTotalRxBytes(1000 * steps);
                ShadowTrafficStats.setTotalTxBytes(3000 * steps);
                try
                {
                    Thread.sleep(1200);
                }
                catch (InterruptedException e)
                {
                    return;
                }
            }
        });
        traffic.start();
        try
        {
            waitFor(() -> !text(R.id.textViewDownloadValue).equals("0 B"));
            assertEquals("2.0 kB", text(R.id.textViewDownloadValue));
            waitFor(() -> !text(R.id.textViewUploadValue).equals("0 B"));
            assertEquals("6.0 kB", text(R.id.textViewUploadValue));
        }
        finally
        {
            flowing.set(false);
            traffic.interrupt();
            traffic.join();
        }
    }

    @Test
    public void connectivityChangeKeepsOneCellListenerThread() throws Exception
    {
        connectMobile();
        start();
        waitFor(() -> !listenerThreads().isEmpty());
        Set<Thread> before = listenerThreads();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> !before.containsAll(listenerThreads()));
        waitFor(() -> listenerThreads().size() == 1);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor(() -> listenerThreads().isEmpty());
    }

    @Test
    public void destroyedBySystemStopsTheTasks() throws Exception
    {
        connectWifi();
        ActivityController<NetworkInfoActivity> controller = Robolectric.buildActivity(NetworkInfoActivity.class).setup();
        activity = controller.get();
        waitFor(() -> text(R.id.textViewSignalStrengthValue).equals("-50 dBm") && text(R.id.textViewDownloadValue).equals("0 B"));
        AsyncTask<?, ?, ?> rx = task("rxGraphTask"), tx = task("txGraphTask"), signal = task("signalGraphTask");
        controller.pause().stop().destroy();
        waitFor(() -> rx.getStatus() == AsyncTask.Status.FINISHED && tx.getStatus() == AsyncTask.Status.FINISHED
                && signal.getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(((ThreadPoolExecutor) task("executor")).isShutdown());
    }

    @Test
    public void externalIpFromTheJsonAnswer() throws Exception
    {
        connectWifi();
        start();
        waitFor(() -> text(R.id.textViewExternalIPValue).equals("203.0.113.7"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageViewWireDx).getVisibility());
    }

    @Test
    public void externalIpNotAvailableWithoutAnswer() throws Exception
    {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            closedPort = socket.getLocalPort();
        }
        String serverPort = System.getProperty(PORT);
        System.setProperty(PORT, String.valueOf(closedPort));
        connectWifi();
        start();
        waitFor(() -> text(R.id.textViewExternalIPValue).equals(activity.getString(R.string.not_available)));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageViewWireDx).getVisibility());

        // The fetcher keeps asking until an answer comes.
        System.setProperty(PORT, serverPort);
        waitFor(() -> text(R.id.textViewExternalIPValue).equals("203.0.113.7"));
    }

    @Test
    public void aDestroyedScreenStopsAskingForTheExternalAddress() throws Exception
    {
        String serverPort = System.getProperty(PORT);
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            System.setProperty(PORT, String.valueOf(socket.getLocalPort()));
        }
        connectWifi();
        ActivityController<NetworkInfoActivity> controller = Robolectric.buildActivity(NetworkInfoActivity.class).setup();
        activity = controller.get();
        waitFor(() -> text(R.id.textViewExternalIPValue).equals(activity.getString(R.string.not_available)));
        controller.pause().stop().destroy();
        try
        {
            waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> {
                try
                {
                    return t.getClass().getSimpleName().equals("ExternalIpFetcher") && t.getClass().getDeclaredField("this$0").get(t) == activity;
                }
                catch (ReflectiveOperationException e)
                {
                    throw new RuntimeException(e);
                }
            }));
        }
        finally
        {
            System.setProperty(PORT, serverPort);
        }
    }

    @Test
    public void backArrowAndBackKeyStopTheTasksAndClose() throws Exception
    {
        for (boolean arrow : new boolean[]{true, false})
        {
            connectWifi();
            start();
            waitFor(() -> text(R.id.textViewSignalStrengthValue).equals("-50 dBm") && text(R.id.textViewDownloadValue).equals("0 B"));
            AsyncTask<?, ?, ?> rx = task("rxGraphTask"), tx = task("txGraphTask"), signal = task("signalGraphTask");
            if (arrow)
                activity.findViewById(R.id.imageViewBack).performClick();
            else
                assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

            assertTrue(activity.isFinishing());
            assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
            waitFor(() -> rx.getStatus() == AsyncTask.Status.FINISHED && tx.getStatus() == AsyncTask.Status.FINISHED
                    && signal.getStatus() == AsyncTask.Status.FINISHED);
            assertTrue(rx.isCancelled() && tx.isCancelled() && signal.isCancelled());
        }
    }
}
