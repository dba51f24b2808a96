package com.tools.netgel.netx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.tools.netgel.netx.utils.components.SpinnerWithClick;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import app.netx.AppComponent;
import app.netx.NetworkDatabase;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The singleton would otherwise keep the previous test's context and database.
        Field instance = AppComponent.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Wi-Fi "TestNet" with this machine's address ip and the netmask from DHCP. */
    private void connectWifi(String ip, String netmask) throws Exception {
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID("TestNet");
        shadowOf(wifiInfo).setBSSID("02:00:00:00:01:01");
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName(ip));
        shadowOf(wifiManager).setConnectionInfo(wifiInfo);
        DhcpInfo dhcpInfo = new DhcpInfo();
        byte[] mask = InetAddress.getByName(netmask).getAddress();
        dhcpInfo.netmask = (mask[0] & 0xFF) | (mask[1] & 0xFF) << 8 | (mask[2] & 0xFF) << 16 | (mask[3] & 0xFF) << 24;
        shadowOf(wifiManager).setDhcpInfo(dhcpInfo);
        ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the main looper until the condition holds; worker threads get up to timeoutMs. */
    private static void idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not reached in " + timeoutMs + " ms");
            }
            Thread.sleep(20);
        }
    }

    private static int visibility(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void firstStartScansAndLaterStartShowsTheLastScannedNetwork() throws Exception {
        connectWifi("127.0.0.9", "255.255.255.248");
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = first.get();
        assertEquals("scanning: stop shown", View.VISIBLE, visibility(activity, R.id.stopImageView));
        assertEquals(View.VISIBLE, visibility(activity, R.id.progressBar));
        NetworkDatabase database = AppComponent.getInstance(app).getNetworkDatabase();
        assertEquals("TestNet", database.getAllNetworks().get(0).getName());
        // The sweep reports its progress; no neighbour answers on loopback, so the user stops it.
        idleUntil(() -> ((android.widget.TextView) activity.findViewById(R.id.textViewNetworkAddress)).getText().toString().endsWith("%"), 5000);
        activity.findViewById(R.id.stopImageView).performClick();
        idleUntil(() -> visibility(activity, R.id.stopImageView) == View.INVISIBLE, 5000);
        assertEquals(View.VISIBLE, visibility(activity, R.id.searchImageView));
        long networkId = database.getAllNetworks().get(0).getId();
        assertEquals(networkId, (long) database.getLastScanNetworkId());
        first.pause().stop().destroy();

        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("no scan", View.INVISIBLE, visibility(later, R.id.stopImageView));
        SpinnerWithClick spinner = later.findViewById(R.id.spinnerNetworks);
        assertEquals(1, spinner.getCount());
        assertEquals(networkId, ((models.Network) spinner.getSelectedItem()).getId());
    }
}
