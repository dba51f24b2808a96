/*
 * Drives MainActivity under Robolectric against a fake Wi-Fi connection and a real network
 * database, and checks scanning, listing, filtering, selection, notifications, network management,
 * device pages and back handling. Each test starts from a reset AppComponent and a granted
 * location permission, then either seeds the database through storeNetwork or connects Wi-Fi and
 * lets a real scan run. The LAN scan test builds a second network namespace joined by a veth pair
 * and starts this class's own main inside it as an mDNS responder; tearDown removes both
 * afterwards. idleUntil pumps the main looper while background threads work, so UI assertions see
 * results posted from workers.
 */
package com.tools.netgel.netx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tools.netgel.netx.utils.components.SpinnerWithClick;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import app.netx.AppComponent;
import app.netx.AppComponentReset;
import app.netx.NetworkDatabase;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The Robolectric application shared by the shadows, the database accessor and string lookups.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * testHost is the sleeping process that holds the extra network namespace; responder is the
     * JVM running main inside it. Both stay null unless startTestHost ran, which is what tearDown
     * checks.
     */
    private Process testHost, responder;
    /**
     * Set from the responder's output reader thread and polled from the test thread, hence atomic.
     */
    private final AtomicBoolean mdnsAnswered = new AtomicBoolean();

    @Before
    public void setUp() {
        // Clears the app-wide component so each test gets a fresh database and state instead of
        // the previous test's.
        AppComponentReset.reset();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() throws Exception {
        // The responder goes first because it runs inside the namespace that the test host process
        // keeps alive.
        if (responder != null) {
            responder.destroy();
        }
        if (testHost != null) {
            testHost.destroy();
            // Waiting for the namespace holder to exit before deleting mtv0 means the peer end has
            // no live namespace holding it; deleting one end of a veth pair removes both.
            testHost.waitFor();
            new ProcessBuilder("ip", "link", "del", "mtv0").start().waitFor();
        }
    }

    /**
     * Runs a command and fails loudly on a non-zero exit. stderr is merged into stdout and all
     * output is read before waitFor, so a chatty command can't block on a full pipe, and the error
     * message carries what it printed.
     */
    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) {
            throw new IOException(String.join(" ", command) + ": " + output);
        }
    }

    /**
     * Test host 10.213.7.2 (MAC with an Apple OUI) in a network namespace of its own, linked to this
     * one (10.213.7.1/29) by a veth pair, answering mDNS PTR questions after a second as "testhost.local".
     */
    private void startTestHost() throws Exception {
        // unshare runs sleep in a fresh network namespace; the sleep length only has to outlast
        // the test, since tearDown destroys it. Creating namespaces and links needs network admin
        // privileges on the test machine.
        testHost = new ProcessBuilder("unshare", "--net", "sleep", "300").start();
        String pid = String.valueOf(testHost.pid());
        long end = System.currentTimeMillis() + 5000;
        // unshare switches namespace before exec'ing sleep, so the child may briefly still share
        // ours; poll until its /proc ns link differs from our own, for at most five seconds.
        while (Files.readSymbolicLink(Paths.get("/proc", pid, "ns", "net")).equals(Files.readSymbolicLink(Paths.get("/proc/self/ns/net")))) {
            assertTrue("namespace not created", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        // mtv1 gets the fixed MAC that the scan test later expects to see listed with its vendor;
        // mtv0 stays in this namespace as the phone side.
        run("ip", "link", "add", "mtv0", "type", "veth", "peer", "name", "mtv1", "address", "F0:D1:A9:00:00:02");
        // A /29 holds only addresses .0 to .7, so the sweep has six host addresses to probe and
        // finishes quickly.
        run("ip", "addr", "add", "10.213.7.1/29", "dev", "mtv0");
        run("ip", "link", "set", "mtv0", "up");
        // Moving mtv1 into the child's namespace by pid must come before the nsenter calls that
        // configure it there.
        run("ip", "link", "set", "mtv1", "netns", pid);
        run("nsenter", "-t", pid, "-n", "ip", "addr", "add", "10.213.7.2/29", "dev", "mtv1");
        run("nsenter", "-t", pid, "-n", "ip", "link", "set", "mtv1", "up");
        // Reuses this JVM's binary and classpath so the responder can load MainActivityTest and
        // run its main.
        String java = ProcessHandle.current().info().command().orElse("java");
        responder = new ProcessBuilder("nsenter", "-t", pid, "-n", java, "-cp", System.getProperty("java.class.path"), MainActivityTest.class.getName()).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(responder.getInputStream()));
        // Blocks until main has bound its socket and printed ready, so no query can arrive before
        // the responder listens.
        assertEquals("ready", output.readLine());
        // Each further line is an "answered" printed after a reply was sent; seeing any line sets
        // mdnsAnswered. The loop ends at EOF when the responder is destroyed.
        Thread reader = new Thread(() -> {
            try {
                while (output.readLine() != null) {
                    mdnsAnswered.set(true);
                }
            } catch (IOException ignored) {
            }
        });
        // Daemon, so a reader blocked on the pipe never keeps the JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /** The test host's mDNS responder (run in its namespace): PTR answer "testhost.local", a second late. */
    public static void main(String[] args) throws Exception {
        // Binds the mDNS port inside the namespace and answers every query it receives; the
        // endless loop ends only when tearDown destroys the process.
        try (DatagramSocket socket = new DatagramSocket(5353)) {
            System.out.println("ready");
            // One buffer is reused for every query; 1500 bytes covers a standard Ethernet frame's
            // payload.
            byte[] buffer = new byte[1500];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                // The reply starts with the query's first two bytes copied unchanged, followed by
                // a fixed ten-byte header.
                answer.write(buffer, 0, 2);
                answer.write(new byte[]{(byte) 0x84, 0, 0, 1, 0, 1, 0, 0, 0, 0}, 0, 10);
                // Echoes everything after the 12-byte header, which is the question section of the
                // query, so a query with other sections after its question would have them echoed
                // too.
                answer.write(buffer, 12, packet.getLength() - 12);
                // Appends the fixed answer record carrying the name testhost.local.
                answer.write(new byte[]{(byte) 0xC0, 12, 0, 12, 0, 1, 0, 0, 0, 120, 0, 16, 8, 't', 'e', 's', 't', 'h', 'o', 's', 't', 5, 'l', 'o', 'c', 'a', 'l', 0}, 0, 28);
                // The one-second delay before replying is what the scan has to wait out to pick up
                // the name.
                Thread.sleep(1000);
                // Replies to the sender's own address and port, taken from the received packet.
                socket.send(new DatagramPacket(answer.toByteArray(), answer.size(), packet.getSocketAddress()));
                System.out.println("answered");
            }
        }
    }

    /** Wi-Fi "TestNet" with this machine's address ip and the netmask from DHCP. */
    private void connectWifi(String ip, String netmask) throws Exception {
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // A shadow WifiInfo for the fake connection: SSID, BSSID and this side's address, as the
        // activity reads them from WifiManager.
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
        // Marks the active network as a connected Wi-Fi one so the activity treats the device as
        // on Wi-Fi.
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the main looper until the condition holds; worker threads get up to timeoutMs. */
    private static void idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // The deadline is checked only after an idle and a condition check, so a condition already
        // true passes even with a zero timeout.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Runs all tasks posted to the main looper, including results handed over from worker
            // threads, before testing the condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which is what ends the loop on timeout.
                fail("condition not reached in " + timeoutMs + " ms");
            }
            // Real sleep gives background threads time; the looper itself is paused under
            // Robolectric.
            Thread.sleep(20);
        }
    }

    private NetworkDatabase database() {
        // Looked up on every call so it follows the component created after the reset in setUp.
        return AppComponent.getInstance(app).getNetworkDatabase();
    }

    /** A stored Wi-Fi network with devices "ip mac name", made the last scanned one. */
    private long storeNetwork(String name, String... devices) {
        models.Network network = new models.Network();
        network.setName(name);
        // Wireless network type, a /24 mask and notifications off, which the spinner and bell
        // tests start from.
        network.setType("Wireless network");
        network.setNetmask("255.255.255.0");
        network.setNotificationsEnabled(false);
        Map<String, String> macs = new TreeMap<>();
        // The MAC key embeds the count of networks already stored, so the first network gets
        // 02:00:00:00:00:01, the second 02:00:00:00:01:01, and stored networks don't share a key.
        macs.put("02:00:00:00:0" + database().getAllNetworks().size() + ":01", name);
        network.setMacAddresses(macs);
        long id = database().addNetwork(network);
        for (String device : devices) {
            // Fields are split on single spaces, so a device string must be exactly "ip mac name"
            // and a name cannot contain a space; a missing field throws
            // ArrayIndexOutOfBoundsException.
            String[] fields = device.split(" ");
            List<String> ips = new ArrayList<>(List.of(fields[0]));
            models.NetworkDevice networkDevice = new models.NetworkDevice(19, ips, fields[1], id);
            networkDevice.setCustomName(fields[2]);
            networkDevice.setOnline(true);
            database().addNetworkDevice(networkDevice);
        }
        // Making this network the last scanned one is what the activity opens on, so a later
        // storeNetwork call decides which network is shown at start.
        database().setLastScanNetworkId(id);
        return id;
    }

    private static List<String> names(MainActivity activity) {
        List<String> names = new ArrayList<>();
        // Reads the activity's current device list, which the filter and deletions change, not the
        // database.
        for (models.NetworkDevice device : activity.getDevices()) {
            names.add(device.getCustomName());
        }
        return names;
    }

    private static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private String string(int id) {
        return app.getString(id);
    }

    /** The row views of the device list, laid out. */
    private static View row(MainActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.networkDeviceListView);
        // A RecyclerView creates view holders only when measured and laid out, so this forces a
        // 1080x1920 pass first. A position outside the laid-out window has no holder, and the call
        // below then throws a NullPointerException.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** An icon picker cell carries its type in its first (hidden) child. */
    private static int iconType(View cell) {
        // Throws NumberFormatException if the hidden child holds anything but a number.
        return Integer.parseInt(((TextView) ((ViewGroup) cell).getChildAt(0)).getText().toString());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int visibility(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void firstStartScansAndLaterStartShowsTheLastScannedNetwork() throws Exception {
        // A loopback address with a /29 mask: a small sweep in which no other host answers.
        connectWifi("127.0.0.9", "255.255.255.248");
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = first.get();
        // Right after setup a first start with no stored network is already scanning, shown by the
        // stop icon.
        assertEquals("scanning: stop shown", View.VISIBLE, visibility(activity, R.id.stopImageView));
        assertEquals(View.VISIBLE, visibility(activity, R.id.progressBar));
        NetworkDatabase database = database();
        // The scan saves the Wi-Fi network under its SSID before any device is found.
        assertEquals("TestNet", database.getAllNetworks().get(0).getName());
        // The sweep reports its progress; no neighbour answers on loopback, so the user stops it.
        idleUntil(() -> text(activity.findViewById(R.id.linearLayoutApp), R.id.textViewNetworkAddress).endsWith("%"), 20000);
        // Stopping by hand ends the scan; the next wait covers the workers shutting down.
        activity.findViewById(R.id.stopImageView).performClick();
        idleUntil(() -> visibility(activity, R.id.stopImageView) == View.INVISIBLE, 20000);
        assertEquals(View.VISIBLE, visibility(activity, R.id.searchImageView));
        long networkId = database.getAllNetworks().get(0).getId();
        // The stopped scan still records its network as the last scanned one, which the second
        // start depends on.
        assertEquals(networkId, (long) database.getLastScanNetworkId());
        first.pause().stop().destroy();

        // A second start with a stored network does not scan and shows that network in the spinner
        // instead.
        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("no scan", View.INVISIBLE, visibility(later, R.id.stopImageView));
        SpinnerWithClick spinner = later.findViewById(R.id.spinnerNetworks);
        assertEquals(1, spinner.getCount());
        assertEquals(networkId, ((models.Network) spinner.getSelectedItem()).getId());
    }

    @Test
    public void lanScanListsTheTestHostWithMacVendorAndMdnsNameAndSavesIt() throws Exception {
        // Needs the privileged namespace setup; the responder must be ready before the activity
        // starts scanning.
        startTestHost();
        connectWifi("10.213.7.1", "255.255.255.248");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the delayed mDNS answer before waiting for the scan to end, so the name has
        // arrived by the time the rows are read.
        idleUntil(mdnsAnswered::get, 20000);
        idleUntil(() -> visibility(activity, R.id.stopImageView) == View.INVISIBLE, 30000);

        // Sorted online first, then by address: this phone (10.213.7.1), then the test host.
        assertEquals(2, activity.getDevices().size());
        // Row 0 is this phone, with device type 1; the test host sits at row 1.
        assertEquals(1, activity.getDevices().get(0).getDeviceType());
        View host = row(activity, 1);
        // The address is shown in two text views, the first three octets with their dot and the
        // last octet on its own.
        assertEquals("10.213.7.", text(host, R.id.textViewIpAddressFirstPart));
        assertEquals("2", text(host, R.id.textViewIpAddressLastPart));
        // The MAC set in upper case on mtv1 is shown in lower case.
        assertEquals("f0:d1:a9:00:00:02", text(host, R.id.textViewMACAddress));
        assertEquals("Apple, Inc.", text(host, R.id.textViewVendor));
        assertEquals("testhost.local", text(host, R.id.textViewName));
        // Online/total on the selected spinner row counts the phone once.
        SpinnerWithClick spinner = activity.findViewById(R.id.spinnerNetworks);
        // The spinner row is built from the adapter for the selected position, and its text view
        // holds the online and total counts.
        assertEquals("2/2", text(spinner.getAdapter().getView(spinner.getSelectedItemPosition(), null, spinner), R.id.textViewOnOff));

        NetworkDatabase database = database();
        long networkId = database.getLastScanNetworkId();
        assertEquals("TestNet", database.getNetwork(networkId).getName());
        // The host must be stored with its vendor and mDNS name; the MAC is compared ignoring case
        // since the link address was given in upper case.
        assertTrue(database.getNetworkDevices(networkId).stream().anyMatch(d -> d.getMacAddress().equalsIgnoreCase("F0:D1:A9:00:00:02") && "Apple, Inc.".equals(d.getVendor()) && "testhost.local".equals(d.getMdnsName())));
    }

    @Test
    public void filterByTextMacPrefixAndIpPrefix() throws Exception {
        storeNetwork("HomeNet", "192.168.5.10 a4:11:22:33:44:55 Printer", "192.168.5.20 b8:27:eb:00:00:01 Pi", "10.1.0.7 c0:ff:ee:00:00:02 Router");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(3, activity.getDevices().size());
        EditText filter = activity.findViewById(R.id.editTextFilter);

        // Upper-case "B8:" still matches b8:27:eb:00:00:01, and typing a filter reveals the clear
        // icon.
        filter.setText("B8:");
        assertEquals(List.of("Pi"), names(activity));
        assertEquals(View.VISIBLE, visibility(activity, R.id.clearFilterImageView));
        filter.setText("10.");
        assertEquals(List.of("Router"), names(activity));
        // Lower-case "print" matches the name Printer.
        filter.setText("print");
        assertEquals(List.of("Printer"), names(activity));
        // Clearing brings back all three devices and hides the clear icon again.
        activity.findViewById(R.id.clearFilterImageView).performClick();
        assertEquals(3, activity.getDevices().size());
        assertEquals(View.INVISIBLE, visibility(activity, R.id.clearFilterImageView));
    }

    @Test
    public void longPressSelectsDevicesToDeleteAndTheBellTogglesNotifications() throws Exception {
        long networkId = storeNetwork("HomeNet", "192.168.5.10 a4:11:22:33:44:55 Printer", "192.168.5.20 b8:27:eb:00:00:01 Pi");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A long press is followed by the click of the same touch, which the selection swallows.
        View printer = row(activity, names(activity).indexOf("Printer")).findViewById(R.id.linearLayout);
        printer.performLongClick();
        printer.performClick();
        // While a selection exists, delete is offered and edit is hidden.
        assertEquals(View.VISIBLE, visibility(activity, R.id.deleteImageView));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.editImageView));
        activity.findViewById(R.id.deleteImageView).performClick();
        // Deletion asks first; confirm taps the dialog's positive button.
        confirm();
        assertEquals(List.of("Pi"), names(activity));
        // The deletion reaches the database, not only the list.
        assertEquals(1, database().getNetworkDevices(networkId).size());
        assertEquals(View.VISIBLE, visibility(activity, R.id.editImageView));

        View pi = row(activity, 0);
        // The bell area of a row toggles that device's monitoring, with a toast and a stored flag
        // for each state.
        pi.findViewById(R.id.relativeLayout).performClick();
        assertEquals(string(R.string.notifications_enabled), latestToast());
        // Turning monitoring on also shows the row's question mark icon.
        assertEquals(View.VISIBLE, pi.findViewById(R.id.imageViewQuestion).getVisibility());
        assertEquals(Boolean.TRUE, database().getNetworkDevices(networkId).get(0).getMonitored());
        pi.findViewById(R.id.relativeLayout).performClick();
        assertEquals(string(R.string.notifications_disabled), latestToast());
        assertEquals(Boolean.FALSE, database().getNetworkDevices(networkId).get(0).getMonitored());
    }

    @Test
    public void spinnerSwitchesStoredNetworksAndTheNetworkBellTogglesNotifications() throws Exception {
        long officeId = storeNetwork("Office", "10.0.0.5 c0:ff:ee:00:00:02 Router");
        // Stored last, HomeNet becomes the last scanned network and is what the activity opens on.
        long homeId = storeNetwork("HomeNet", "192.168.5.10 a4:11:22:33:44:55 Printer");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(List.of("Printer"), names(activity));
        SpinnerWithClick spinner = activity.findViewById(R.id.spinnerNetworks);
        // Sorted by name: HomeNet, Office. The first tap opens the spinner, the second picks the row.
        View office = spinner.getAdapter().getView(1, null, spinner).findViewById(R.id.networkItemLinearLayout);
        office.performClick();
        assertTrue(spinner.isDropDownOpen());
        office.performClick();
        assertEquals(List.of("Router"), names(activity));
        // Picking a network from the spinner also makes it the last scanned one in the database.
        assertEquals(officeId, (long) database().getLastScanNetworkId());
        assertFalse(spinner.isDropDownOpen());

        // The network bell toggles notifications for the shown network only; HomeNet keeps its
        // false flag throughout.
        activity.findViewById(R.id.networkImageView).performClick();
        assertEquals(string(R.string.network_notifications_enabled), latestToast());
        // Network notifications on shows the question mark icon beside the network.
        assertEquals(View.VISIBLE, visibility(activity, R.id.questionImageView));
        assertEquals(Boolean.TRUE, database().getNetwork(officeId).getNotificationsEnabled());
        activity.findViewById(R.id.networkImageView).performClick();
        assertEquals(string(R.string.network_notifications_disabled), latestToast());
        assertEquals(Boolean.FALSE, database().getNetwork(officeId).getNotificationsEnabled());
        assertEquals(Boolean.FALSE, database().getNetwork(homeId).getNotificationsEnabled());
    }

    @Test
    public void storedNetworkWithoutANotificationsFlagListsItsDevices() throws Exception {
        long networkId = storeNetwork("HomeNet", "192.168.5.10 a4:11:22:33:44:55 Printer");
        // Stores a null flag to check that loading copes with a missing notifications value
        // instead of a boolean.
        database().updateNetworkMonitoring(networkId, null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(List.of("Printer"), names(activity));
        // With no flag the question icon is gone entirely, not just invisible.
        assertEquals(View.GONE, visibility(activity, R.id.questionImageView));
    }

    @Test
    public void theBellOfARecycledRowTogglesTheShownDevice() throws Exception {
        String[] hosts = new String[20];
        for (int i = 0; i < hosts.length; i++) {
            hosts[i] = "192.168.5." + (10 + i) + " a4:11:22:33:44:" + (10 + i) + " Host" + i;
        }
        long networkId = storeNetwork("HomeNet", hosts);
        // The phone is stored at .99 with type 1, so it sorts after all twenty hosts at position
        // 20, equal to hosts.length.
        models.NetworkDevice phone = new models.NetworkDevice(19, new ArrayList<>(List.of("192.168.5.99")), "02:00:00:00:00:99", networkId);
        phone.setDeviceType(1);
        phone.setOnline(true);
        database().addNetworkDevice(phone);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Scrolled to the end, the phone's row (type 1, no notifications) reuses a host's row.
        row(activity, 0);
        ((RecyclerView) activity.findViewById(R.id.networkDeviceListView)).scrollBy(0, 10000);
        row(activity, hosts.length).findViewById(R.id.relativeLayout).performClick();
        // Clicking the phone's bell gives no toast and leaves every device unmonitored, so the
        // recycled row acts for the phone and not for the host it last showed.
        assertNull(latestToast());
        assertTrue(database().getNetworkDevices(networkId).stream().noneMatch(d -> Boolean.TRUE.equals(d.getMonitored())));
    }

    @Test
    public void aDestroyedMainScreenNoLongerReceivesTheCloseBroadcast() throws Exception {
        storeNetwork("HomeNet", "192.168.5.10 a4:11:22:33:44:55 Printer");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The activity is fully destroyed before the broadcast, so its receiver must already be
        // unregistered.
        controller.pause().stop().destroy();
        // Sent synchronously, so any receiver would run before the next line.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent("com.tools.netgel.netx.ACTION_CLOSE"));
        assertFalse(controller.get().isFinishing());
    }

    /** Taps the positive button of the shown AlertDialog; its listener runs through the looper. */
    private static void confirm() {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's listener work is posted to the main looper, so idling is needed before
        // results can be checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fills the add-device dialog and taps save. */
    private static void addDevice(Dialog dialog, String mac, String ip) {
        ((EditText) dialog.findViewById(R.id.editTextDeviceNameValueDialog)).setText("NAS");
        ((EditText) dialog.findViewById(R.id.editTextMACAddressValueDialog)).setText(mac);
        ((EditText) dialog.findViewById(R.id.editTextIPAddressValueDialog)).setText(ip);
        // Every call fills the same dialog again, so the validation cases below run one after
        // another on it.
        dialog.findViewById(R.id.saveCardView).performClick();
    }

    @Test
    public void networksMenuAddsDevicesAndNetworksMergesExportsAndDeletes() throws Exception {
        long homeId = storeNetwork("HomeNet", "192.168.5.10 a4:11:22:33:44:55 Printer");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View edit = activity.findViewById(R.id.editImageView);

        edit.performClick();
        activity.findViewById(R.id.addDeviceLinearLayout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Validation runs in order: an invalid MAC first, then an out-of-range IP octet such as
        // 300, then a MAC already on the network.
        addDevice(dialog, "zz:11", "192.168.5.30");
        assertEquals(string(R.string.mac_address_no_valid), latestToast());
        addDevice(dialog, "00:11:32:00:00:01", "192.168.5.300");
        assertEquals(string(R.string.ip_address_no_valid), latestToast());
        // A4:11:22:33:44:55 equals Printer's a4:11:22:33:44:55 apart from case and is rejected as
        // already present; the dialog stays open after each error.
        addDevice(dialog, "A4:11:22:33:44:55", "192.168.5.30");
        assertEquals(string(R.string.mac_address_already_present), latestToast());
        assertTrue(dialog.isShowing());
        addDevice(dialog, "00:11:32:00:00:01", "192.168.5.30");
        assertEquals(string(R.string.device_add), latestToast());
        assertFalse(dialog.isShowing());
        // The new device is the second one stored for HomeNet, after Printer.
        models.NetworkDevice nas = database().getNetworkDevices(homeId).get(1);
        assertEquals("NAS", nas.getCustomName());
        // The stored icon value is 19, the same first argument storeNetwork gives to
        // NetworkDevice.
        assertEquals("icon type, not a drawable id", 19, nas.getIconType());

        edit.performClick();
        activity.findViewById(R.id.addNetworkLinearLayout).performClick();
        dialog = ShadowDialog.getLatestDialog();
        // Saving with an empty name is rejected before the name is filled in.
        dialog.findViewById(R.id.saveCardView).performClick();
        assertEquals(string(R.string.network_name_no_valid), latestToast());
        ((EditText) dialog.findViewById(R.id.editTextNetworkNameValueDialog)).setText("HomeNet");
        dialog.findViewById(R.id.saveCardView).performClick();
        assertEquals(string(R.string.network_add), latestToast());
        SpinnerWithClick spinner = activity.findViewById(R.id.spinnerNetworks);
        assertEquals(2, spinner.getCount());
        // The new manual network becomes the selected one, so the spinner shows it rather than the
        // scanned HomeNet.
        models.Network manual = (models.Network) spinner.getSelectedItem();
        assertEquals("Network inserted manually", manual.getType());

        // Merge the scanned HomeNet into the new, empty one of the same name.
        edit.performClick();
        // The merge item appears once two networks exist.
        assertEquals(View.VISIBLE, visibility(activity, R.id.mergeNetworkLinearLayout));
        activity.findViewById(R.id.mergeNetworkLinearLayout).performClick();
        dialog = ShadowDialog.getLatestDialog();
        ListView candidates = dialog.findViewById(R.id.networkToMergeListView);
        // The merge list offers the other network only, the scanned HomeNet, and shows its id.
        assertEquals(1, candidates.getAdapter().getCount());
        View candidate = candidates.getAdapter().getView(0, null, candidates);
        assertEquals(String.valueOf(homeId), text(candidate, R.id.textViewNetworkId));
        candidate.findViewById(R.id.networkItemLinearLayout).performClick();
        dialog.findViewById(R.id.mergeCardView).performClick();
        assertEquals(string(R.string.network_merge), latestToast());
        // After the merge the source network is removed and its devices move to the manual
        // network.
        assertNull(database().getNetwork(homeId));
        assertEquals(1, spinner.getCount());
        assertEquals(List.of("Printer", "NAS"), names(activity));
        assertEquals(2, database().getNetworkDevices(manual.getId()).size());

        edit.performClick();
        activity.findViewById(R.id.exportDataLinearLayout).performClick();
        assertEquals(string(R.string.exportCSV_success), latestToast());
        // Export writes into the app's external Documents directory under NetX; the check reads
        // the first file there and expects the added MAC in it.
        File[] exported = new File(app.getExternalFilesDir(android.os.Environment.DIRECTORY_DOCUMENTS), "NetX").listFiles();
        assertTrue(new String(Files.readAllBytes(exported[0].toPath())).contains("00:11:32:00:00:01"));

        edit.performClick();
        activity.findViewById(R.id.deleteNetworkLinearLayout).performClick();
        confirm();
        assertEquals(string(R.string.network_delete), latestToast());
        // Deleting the last network leaves the spinner, the database and the device list empty.
        assertEquals(0, spinner.getCount());
        assertTrue(database().getAllNetworks().isEmpty());
        assertTrue(activity.getDevices().isEmpty());
    }

    @Test
    public void devicePageRenamesPicksAnIconSwipesAndGoesBack() throws Exception {
        long networkId = storeNetwork("HomeNet", "192.168.5.10 a4:11:22:33:44:55 Printer", "192.168.5.20 b8:27:eb:00:00:01 Pi");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        row(activity, 0).findViewById(R.id.linearLayout).performClick();
        // Opening the page finishes only after a delayed step, so the looper is run one second
        // ahead.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, visibility(activity, R.id.netwotkDeviceDetailsRelativeLayout));
        assertEquals(View.VISIBLE, visibility(activity, R.id.backImageView));
        EditText name = activity.findViewById(R.id.editTextDeviceName);
        assertEquals("Printer", name.getText().toString());

        name.setText("Office printer");
        // The rename is written to the database as the text changes, with no save step.
        assertEquals("Office printer", database().getNetworkDevices(networkId).get(0).getCustomName());

        activity.findViewById(R.id.netImageView).performClick();
        Dialog icons = ShadowDialog.getLatestDialog();
        List<View> cells = new ArrayList<>();
        // Collects every cell of the seven icon sections, each laid out as rows of cells.
        for (int section = 0; section < 7; section++) {
            LinearLayout rows = icons.findViewById(new int[]{R.id.linearLayoutIcons1, R.id.linearLayoutIcons2, R.id.linearLayoutIcons3, R.id.linearLayoutIcons4, R.id.linearLayoutIcons5, R.id.linearLayoutIcons6, R.id.linearLayoutIcons7}[section]);
            for (int r = 0; r < rows.getChildCount(); r++) {
                ViewGroup iconRow = (ViewGroup) rows.getChildAt(r);
                for (int c = 0; c < iconRow.getChildCount(); c++) {
                    cells.add(iconRow.getChildAt(c));
                }
            }
        }
        // Across all cells there are 151 distinct types other than 80.
        assertEquals("icon types 0-151 but 80", 151, cells.stream().map(MainActivityTest::iconType).filter(type -> type != 80).distinct().count());
        View router = cells.stream().filter(cell -> iconType(cell) == 5).findFirst().get();
        // Picking a cell closes the dialog and stores its type as the device's icon.
        router.performClick();
        assertFalse(icons.isShowing());
        assertEquals(5, database().getNetworkDevices(networkId).get(0).getIconType());

        androidx.viewpager.widget.ViewPager pager = activity.findViewById(R.id.viewpager);
        // Moving the pager to page 1 shows the second device, Pi, in the same name field.
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Pi", name.getText().toString());

        // Back returns to the network list and hides the device details layout.
        activity.findViewById(R.id.backImageView).performClick();
        assertEquals(View.VISIBLE, visibility(activity, R.id.networkLinearLayout));
        assertEquals(View.GONE, visibility(activity, R.id.netwotkDeviceDetailsRelativeLayout));
    }

    @Test
    public void backTwiceWithinTheWindowExits() throws Exception {
        storeNetwork("HomeNet", "192.168.5.10 a4:11:22:33:44:55 Printer");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // On a device page, back returns to the list.
        row(activity, 0).findViewById(R.id.linearLayout).performClick();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.VISIBLE, visibility(activity, R.id.networkLinearLayout));
        assertFalse(activity.isFinishing());

        // On the list, the first back only shows a toast asking to press again.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(string(R.string.press_again_exit), latestToast());
        assertFalse(activity.isFinishing());
        // Waits for the activity's backPending flag, set through the main looper, before the
        // second press inside the window.
        idleUntil(() -> activity.backPending, 2000);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
