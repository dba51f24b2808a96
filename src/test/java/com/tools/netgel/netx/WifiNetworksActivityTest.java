/*
 * Tests the Wi-Fi networks screen under Robolectric, feeding three scan results to the shadow
 * WifiManager: one network on 2.4 GHz and two on 5 GHz. start builds and resumes the screen, and
 * page turns the ViewPager to a list or graph page and returns its fragment. nextScan moves the
 * main looper's clock on by one scan period so that the graphs redraw. Graphs are checked through
 * the shadow bitmap's record of drawing calls, and the handler, scan runnable and message view are
 * read by reflection.
 */
package com.tools.netgel.netx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import models.ScanEntry;
import app.netx.AppComponentReset;

@RunWith(RobolectricTestRunner.class)
public class WifiNetworksActivityTest
{
    private Application app;
    private WifiManager wifiManager;
    private ActivityController<WifiNetworksActivity> controller;
    private WifiNetworksActivity activity;
    private ViewPager pager;

    /**
     * centerFreq0 gives the centre of a channel wider than 20 MHz and is 0 otherwise; the 11n
     * standard is what the details screen shows as 802.11n.
     */
    private static ScanResult accessPoint(String ssid, String bssid, int frequency, int width, int centerFreq0, int level, String capabilities)
    {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.frequency = frequency;
        result.channelWidth = width;
        result.centerFreq0 = centerFreq0;
        result.level = level;
        result.capabilities = capabilities;
        result.setWifiStandard(ScanResult.WIFI_STANDARD_11N);
        return result;
    }

    @Before
    public void setUp()
    {
        AppComponentReset.reset();
        app = RuntimeEnvironment.getApplication();
        wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi on and fine location granted let the screen scan; some tests undo one of these
        // before start to reach an error path.
        wifiManager.setWifiEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Home24 at 2437 MHz is 2.4 GHz channel 6. Office5 at 5200 MHz is channel 40 but, being 40
        // MHz wide around 5190, spans 5170 to 5210. Mid5 at 5500 MHz is channel 100.
        shadowOf(wifiManager).setScanResults(Arrays.asList(
                accessPoint("Home24", "00:03:93:aa:bb:01", 2437, ScanResult.CHANNEL_WIDTH_20MHZ, 0, -50, "[WPA2-PSK-CCMP][ESS]"),
                accessPoint("Office5", "00:00:0c:11:22:33", 5200, ScanResult.CHANNEL_WIDTH_40MHZ, 5190, -70, "[WPA3-SAE][ESS]"),
                accessPoint("Mid5", "00:17:f2:44:55:66", 5500, ScanResult.CHANNEL_WIDTH_20MHZ, 0, -60, "[ESS]")));
    }

    // A screen left open would keep its dots animation, and the flag that it holds, for later tests.
    @After
    public void closeScreen()
    {
        // controller stays null in a test that never called start, and a screen that a test
        // already destroyed must not be destroyed twice.
        if (controller != null && !controller.get().isDestroyed())
            controller.pause().stop().destroy();
    }

    private void start()
    {
        controller = Robolectric.buildActivity(WifiNetworksActivity.class).setup();
        activity = controller.get();
        pager = activity.findViewById(R.id.viewpager);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment page(int position)
    {
        // Switching without smooth scrolling and then idling lets the pager attach the page's
        // fragment and build its view before getView is read.
        pager.setCurrentItem(position, false);
        shadowOf(Looper.getMainLooper()).idle();
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(position);
    }

    // The scan loop starts a scan every 3 s; the results arrive by broadcast.
    private static void nextScan()
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
    }

    private static String text(View root, int id)
    {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String graph(View root)
    {
        // The graph ImageView holds a BitmapDrawable, and its shadow bitmap keeps a text
        // description of the drawing calls made on it, which the checks search.
        return shadowOf(((BitmapDrawable) ((ImageView) root.findViewById(R.id.imageViewWifiGraph)).getDrawable()).getBitmap()).getDescription();
    }

    // The left slope's top corner of a network drawn from lower to upper edge (MHz) with a 10 MHz
    // border, at the level's height: -100 dBm on the axis, one ninth of it per 10 dB.
    private String corner(View graphPage, int lower, int upper, int min, int max, int level)
    {
        int width = graphPage.findViewById(R.id.imageViewWifiGraph).getWidth();
        // The axis runs from min - 10 to max + 10 MHz across the image width. For Home24 on the
        // 2.4 GHz axis from 2412 to 2472, the span is 80 MHz, so xs = 15 * width / 80 and xe = 35
        // * width / 80. y0 is the pager height less 45 px, and -50 dBm sits (-50 + 100) / 10 = 5
        // steps of y0 / 9 above it.
        int xs = (lower - (min - 10)) * width / (max - min + 20), xe = (upper - (min - 10)) * width / (max - min + 20);
        int y0 = pager.getHeight() - 45;
        return "Point(" + (xs + (xe - xs) / 8) + ".0," + (y0 - (level + 100) / 10 * (y0 / 9)) + ".0,LINE_TO)";
    }

    private static int paths(String description)
    {
        // Splitting with limit -1 keeps trailing empty pieces, so n occurrences of "Path [" always
        // give n + 1 pieces; one drawn network counts 3 in these tests.
        return description.split("Path \\[", -1).length - 1;
    }

    @Test
    public void scanResultsFillBandListsAndGraph() throws ReflectiveOperationException
    {
        start();
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(View.INVISIBLE, message().getVisibility());

        RecyclerView list24 = (RecyclerView) page(0).getView();
        assertEquals(1, list24.getAdapter().getItemCount());
        View row = list24.getChildAt(0);
        assertEquals("Home24", text(row, R.id.textViewSSID));
        assertEquals("-50 dBm", text(row, R.id.textViewSignal));
        // The BSSID is shown upper-cased, with the vendor name for its prefix appended.
        assertEquals("00:03:93:AA:BB:01 - Apple, Inc.", text(row, R.id.textViewBSSID));
        // 2437 MHz maps to channel 6, since (2437 - 2407) / 5 = 6.
        assertEquals(activity.getString(R.string.wifi_channel, 6, "2.4 GHz"), text(row, R.id.textViewChannel));
        assertEquals("[WPA2-PSK-CCMP][ESS]", text(row, R.id.textViewSecurity));

        View graph24 = page(1).getView();
        nextScan();
        // The graph draws on the next scan, so one 3000 ms step is taken before the single
        // network's three paths and its corner appear.
        assertEquals(3, paths(graph(graph24)));
        assertTrue(graph(graph24).contains(corner(graph24, 2427, 2447, 2412, 2472, -50)));
        assertEquals(activity.getString(R.string.wifiScan24), text(activity.getWindow().getDecorView(), R.id.textViewWifiType));

        RecyclerView list5 = (RecyclerView) page(2).getView();
        assertEquals(2, list5.getAdapter().getItemCount());
        assertEquals("Office5", text(list5.getChildAt(0), R.id.textViewSSID));
        // Office5 is listed as channel 40, taken from its 5200 MHz primary frequency rather than
        // its 5190 centre.
        assertEquals(activity.getString(R.string.wifi_channel, 40, "5 GHz"), text(list5.getChildAt(0), R.id.textViewChannel));
        assertEquals("Mid5", text(list5.getChildAt(1), R.id.textViewSSID));
        assertEquals(activity.getString(R.string.wifi_channel, 100, "5 GHz"), text(list5.getChildAt(1), R.id.textViewChannel));
    }

    @Test
    public void fiveGhzSubBandButtonsPickTheChannelRange()
    {
        start();
        View graph5 = page(3).getView();
        nextScan();
        assertEquals(View.GONE, graph5.findViewById(R.id.radioButton113).getVisibility());
        assertEquals(View.VISIBLE, graph5.findViewById(R.id.radioButton100144).getVisibility());
        // Channels 36-64 first: only the 40 MHz network centred on 5190.
        assertEquals(3, paths(graph(graph5)));
        // 5180 and 5320 are channels 36 and 64; Office5's span of 5170 to 5210 lies on this axis,
        // while Mid5 at 5500 lies outside it.
        assertTrue(graph(graph5).contains(corner(graph5, 5170, 5210, 5180, 5320, -70)));

        // Each range change is redrawn on the next scan; 100-144 covers 5500 to 5720, where only
        // Mid5's span of 5490 to 5510 is drawn, and 149-177 holds no test network.
        graph5.findViewById(R.id.radioButton100144).performClick();
        nextScan();
        assertEquals(3, paths(graph(graph5)));
        assertTrue(graph(graph5).contains(corner(graph5, 5490, 5510, 5500, 5720, -60)));

        graph5.findViewById(R.id.radioButton149177).performClick();
        nextScan();
        assertEquals(0, paths(graph(graph5)));
    }

    @Test
    public void wifiOffShowsTheEnableText() throws Exception
    {
        wifiManager.setWifiEnabled(false);
        start();
        TextView message = message();
        long end = System.currentTimeMillis() + 20000;
        // The enable text arrives asynchronously, so the loop sleeps and idles for up to 20 s of
        // real time; the asserts below fail if the text never showed.
        while (!message.getText().toString().equals(activity.getString(R.string.wifi_enable)) && System.currentTimeMillis() < end)
        {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(activity.getString(R.string.wifi_enable), message.getText().toString());
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(View.INVISIBLE, pager.getVisibility());
    }

    @Test
    public void refusedPermissionShowsItsMessage() throws ReflectiveOperationException
    {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start();
        // With the permission refused, start asks for it with request code 1 instead of scanning.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);

        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.enable_permission_wifi), message().getText().toString());
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
        // The denied result must leave the screen listening for no scan results at all.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)));
    }

    @Test
    public void tappingANetworkOpensItsDetails()
    {
        start();
        ((RecyclerView) page(0).getView()).getChildAt(0).performClick();
        // The tapped row passes its ScanEntry as the parcelable extra "wifiNetwork", and the
        // details screen is then built from that same intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WifiNetworkDetailsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Home24", ((ScanEntry) intent.getParcelableExtra("wifiNetwork")).getScanResult().SSID);

        WifiNetworkDetailsActivity details = Robolectric.buildActivity(WifiNetworkDetailsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View root = details.getWindow().getDecorView();
        assertEquals("Home24", text(root, R.id.textViewTitle));
        assertEquals("Apple, Inc.", text(root, R.id.textViewVendorValue));
        assertEquals("00:03:93:AA:BB:01", text(root, R.id.textViewMACAddressValue));
        assertEquals("802.11n", text(root, R.id.textViewStandardValue));
        assertEquals("2.4 GHz", text(root, R.id.textViewBandValue));
        assertEquals("[WPA2-PSK-CCMP][ESS]", text(root, R.id.textViewSecurityValue));
        assertEquals("20 MHz", text(root, R.id.textViewChannelWidth));
        assertEquals(3, paths(graph(root)));

        root.findViewById(R.id.imageViewClose).performClick();
        assertTrue(details.isFinishing());
    }

    @Test
    public void backArrowAndBackKeyCloseAndStopTheScanLoop() throws ReflectiveOperationException
    {
        for (boolean arrow : new boolean[]{true, false})
        {
            start();
            // Handler and runnable are read while the screen is live so that the same objects can
            // be checked after closing; hasCallbacks shows that the loop was running.
            Handler handler = field("handler");
            Runnable scan = field("scanResultsRunnable");
            assertTrue(handler.hasCallbacks(scan));
            if (arrow)
                activity.findViewById(R.id.imageViewBack).performClick();
            else
                assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

            assertTrue(activity.isFinishing());
            assertReleased(handler, scan);
        }
    }

    @Test
    public void permissionResultDuringScansKeepsOneScanLoop() throws ReflectiveOperationException
    {
        start();
        Handler handler = field("handler");
        Runnable scan = field("scanResultsRunnable");
        // A grant that arrives while scans already run must leave no second loop or receiver
        // behind, so after the back key the runnable and both broadcasts are free.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertReleased(handler, scan);
    }

    @Test
    public void destroyedBySystemStopsTheScanLoop() throws ReflectiveOperationException
    {
        start();
        Handler handler = field("handler");
        Runnable scan = field("scanResultsRunnable");
        controller.pause().stop().destroy();
        assertReleased(handler, scan);
    }

    @Test
    public void aScreenOpenedAfterOneClosedWhileScanningAnimatesItsDots() throws Exception
    {
        // With no results the screen stays in its scanning state, where the message animates its
        // dots.
        shadowOf(wifiManager).setScanResults(new java.util.ArrayList<>());
        for (int screen = 0; screen < 2; screen++)
        {
            // A screen that an earlier test or round closed frees the flag within a second.
            Thread.sleep(1500);
            start();
            TextView message = message();
            long end = System.currentTimeMillis() + 5000;
            // Waits until the text differs from the plain scanning string, which means dots were
            // added; after 5 s with no change the assert fails with "no dots".
            while (message.getText().toString().equals(activity.getString(R.string.wifi_scanning)))
            {
                assertTrue("no dots", System.currentTimeMillis() < end);
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void rotationKeepsTheListAndGraph()
    {
        start();
        // recreate destroys the screen and builds a new one, so activity and pager must be fetched
        // again.
        activity = controller.recreate().get();
        pager = activity.findViewById(R.id.viewpager);
        shadowOf(Looper.getMainLooper()).idle();
        // Had restoring the fragments thrown, onCreate would stop early: a crash on a device.
        assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
        assertEquals("Home24", text(((RecyclerView) page(0).getView()).getChildAt(0), R.id.textViewSSID));
        View graph24 = page(1).getView();
        nextScan();
        assertEquals(3, paths(graph(graph24)));
    }

    // The scan loop is stopped and neither receiver is left registered.
    private void assertReleased(Handler handler, Runnable scan)
    {
        assertFalse(handler.hasCallbacks(scan));
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)));
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
    }

    // The graph pages hold a view with the same id, so the activity's message is taken from its field.
    private TextView message() throws ReflectiveOperationException
    {
        return field("textViewWifiEnable");
    }

    @SuppressWarnings("unchecked")
    private <T> T field(String name) throws ReflectiveOperationException
    {
        // getDeclaredField finds only fields declared on WifiNetworksActivity itself, and
        // setAccessible opens private ones; the unchecked cast means that a wrong type fails with
        // ClassCastException where the caller assigns the result.
        java.lang.reflect.Field field = WifiNetworksActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(activity);
    }
}
