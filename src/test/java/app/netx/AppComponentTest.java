package app.netx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import enums.ConnectionType;
import model.Port;
import models.Network;

@RunWith(RobolectricTestRunner.class)
public class AppComponentTest
{
    private Context context;
    private AppComponent settings;

    @Before
    public void setUp()
    {
        context = RuntimeEnvironment.getApplication();
        settings = AppComponent.getInstance(context);
    }

    @Test
    public void firstRunStoresDefaultsAndRestartReadsStoredSettings()
    {
        Map<Integer, Port> stored = settings.getNetworkDatabase().getAll();
        assertEquals(settings.getDefaultPorts().size(), stored.size());
        assertEquals(Integer.valueOf(0), settings.getDefaultPorts().keySet().iterator().next());
        assertTrue(stored.values().stream().anyMatch(p -> p.getNumber() == 22 && p.getName().equals("SSH")));
        assertEquals("en-US", settings.getLanguage());

        // As SettingsActivity.onRestartConfirmed writes them, then the relaunch calls getInstance.
        settings.getNetworkDatabase().setLanguage("pt-BR");
        settings.getNetworkDatabase().setThemeIndex(2);
        settings.getNetworkDatabase().setStyleIndex(1);
        AppComponent restarted = AppComponent.getInstance(context);
        assertEquals("pt-BR", restarted.getLanguage());
        assertEquals("BR", restarted.getLocale().getCountry());
        assertEquals(Integer.valueOf(2), restarted.getThemeIndex());
        assertEquals(context.getColor(com.tools.netgel.netx.R.color.cff1976D2), restarted.getThemeColors().primaryColor);
        assertEquals(context.getColor(com.tools.netgel.netx.R.color.backgroundDark), restarted.getThemeColors().backgroundColor);
    }

    @Test
    public void netmaskAndAddressRules()
    {
        assertEquals(Integer.valueOf(24), settings.getCidr("255.255.255.0"));
        assertEquals(254, settings.getHostCount("255.255.255.0"));
        assertEquals(65534, settings.getHostCount("255.255.0.0"));

        assertTrue(settings.isValidMacAddress("00:0c:29:AB:CD:EF"));
        assertTrue(settings.isValidMacAddress("00-0C-29-AB-CD-EF"));
        assertFalse(settings.isValidMacAddress("00:0C:29-AB:CD:EF"));
        assertFalse(settings.isValidMacAddress("00:0C:29:AB:CD"));
        assertArrayEquals(new byte[]{0, 0x0C, 0x29, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF}, settings.getMacAddressBytes("00:0c:29:AB:CD:EF"));

        assertTrue(settings.isValidIpAddress("127.0.0.1"));
        assertFalse(settings.isValidIpAddress("127.0.0.256"));
        assertFalse(settings.isValidIpAddress("127.0.1"));
        assertTrue(settings.isIPv6("::1"));
        assertTrue(settings.isIPv6("fe80::1%lo"));
        assertTrue(settings.isIPv6("1:2:3:4:5:6:7:8"));
        assertFalse(settings.isIPv6("1:::2"));
        assertFalse(settings.isIPv6("127.0.0.1"));

        assertEquals("VMware Inc.", settings.findVendor("00-0c-29-ab-cd-ef"));
        assertNull(settings.findVendor("02:00:00:00:00:00"));
    }

    @Test
    public void wifiStateGivesConnectionNetworkAndBigEndianAddress() throws Exception
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        assertEquals(ConnectionType.NoConnection, settings.getConnectionType());
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(ConnectionType.Wifi, settings.getConnectionType());

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByAddress(new byte[]{127, 1, 2, 3}));
        shadowOf(wifiInfo).setSSID("\"Home\"");
        shadowOf(wifiInfo).setBSSID("00:0c:29:00:00:01");
        shadowOf(wifiInfo).setFrequency(2437);
        shadowOf(wifiManager).setConnectionInfo(wifiInfo);
        DhcpInfo dhcpInfo = new DhcpInfo();
        dhcpInfo.netmask = 0x0000FFFF;
        dhcpInfo.gateway = 0x0100017F;
        dhcpInfo.dns1 = 0x0200017F;
        shadowOf(wifiManager).setDhcpInfo(dhcpInfo);

        assertEquals(Integer.valueOf(0x7F010203), settings.getWifiIpAddress());
        Network network = settings.createNetwork(ConnectionType.Wifi, 24);
        assertEquals(-1L, network.getId());
        assertEquals("Home", network.getName());
        assertEquals("Wireless network", network.getType());
        assertEquals("00:0c:29:00:00:01", network.getMacAddresses().keySet().iterator().next());
        assertEquals("255.255.0.0", network.getNetmask());
        assertEquals("127.1.0.1", network.getGateway());
        assertEquals("127.1.0.2", network.getDns());
        assertEquals(2437, network.getFrequency());
        assertEquals("127.1.2.3", settings.getAndroidDevice(5L).getIpAddresses().get(0));
        assertEquals("Not connected to a wifi or mobile network", settings.createNetwork(ConnectionType.NoConnection, 24).getType());
    }
}
