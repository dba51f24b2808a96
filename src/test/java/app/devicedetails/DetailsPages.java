/*
 * Shared helpers for the device-details tests. mainScreen creates the activity and stores a
 * connected "Test LAN" as the current network. device stores a device on that network, open
 * attaches the device page as a fragment, and tab switches tabs and returns the tab's view. The
 * calls must come in that order, since each step reads what the previous one set up. idle and
 * waitUntil drive Robolectric's main looper so that posted UI work and results from background
 * threads get applied.
 */
package app.devicedetails;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.tools.netgel.netx.MainActivity;
import com.tools.netgel.netx.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import app.netx.AppComponent;
import models.Network;
import models.NetworkDevice;

/**
 * Test support: the main screen with a stored, connected current network (what its scan sets up)
 * and a device page on it.
 */
public final class DetailsPages {

    /**
     * Fragment tags by tab index; tab() uses the index passed to setCurrentTab to look up the
     * tab's fragment here.
     */
    private static final String[] TAGS = {"Info", "Tools", "Monitor", "Notes", "Settings"};

    private DetailsPages() {
    }

    public static ActivityController<MainActivity> mainScreen() {
        // setup() takes the activity through create, start, resume and visible before the network
        // is added.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AppComponent app = AppComponent.getInstance(controller.get());
        Network network = new Network();
        network.setName("Test LAN");
        network.setType("Wireless network");
        network.setMacAddresses(Collections.singletonMap("02:00:00:00:00:01", "Test LAN"));
        // The database assigns the id, and it is stored on the object before the network becomes
        // current, so devices created afterwards get a real networkId.
        network.setId(app.getNetworkDatabase().addNetwork(network));
        network.setConnected(true);
        app.setCurrentNetwork(network);
        return controller;
    }

    /** A stored device of the current network. */
    public static NetworkDevice device(MainActivity activity, String mac, String... ips) {
        AppComponent app = AppComponent.getInstance(activity);
        // The addresses go into an ArrayList so code under test can add or remove entries. The
        // list from Arrays.asList is fixed-size. Icon type 19 is passed explicitly.
        NetworkDevice device = new NetworkDevice(19, new ArrayList<>(Arrays.asList(ips)), mac, app.getCurrentNetwork().getId());
        app.getNetworkDatabase().addNetworkDevice(device);
        return device;
    }

    /**
     * Lists the device on the main screen and shows its page as the main screen's pager does
     * (Robolectric's TabHost shadow gives the main tab bar no tab views, so the row tap cannot run).
     */
    public static NetworkActivity open(MainActivity activity, NetworkDevice device) {
        // Adds the device to the activity's device list so the page can find it by MAC and
        // address.
        activity.getDevices().add(device);
        NetworkActivity page = NetworkActivity.newInstance(device.getMacAddress(), device.getIpAddresses().get(0), 0);
        // commitNow attaches the fragment synchronously, so its views exist once this returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        idle();
        // assertSame requires the page to have found this very object rather than a copy. Tests
        // depend on this when they change fields of the in-memory device before opening it.
        assertSame(device, page.getNetworkDevice());
        return page;
    }

    /** Switches the page's tab host to the tab, as the main screen's tab bar does, and returns the tab's view. */
    public static View tab(NetworkActivity page, int index) {
        // Drives the first registered tab host in the static list, which is assumed to be this
        // page's.
        NetworkActivity.tabHosts.get(0).setCurrentTab(index);
        idle();
        // requireView throws IllegalStateException if the tab's fragment has no view yet.
        return page.getChildFragmentManager().findFragmentByTag(TAGS[index]).requireView();
    }

    public static void idle() {
        // Advances the main looper's clock by 50 ms and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Runs the main looper until the condition holds (at most 20 s). */
    public static void waitUntil(BooleanSupplier condition) {
        // The deadline uses wall-clock time because the work being waited on runs on real threads.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Alternating looper steps with short real sleeps lets background threads progress and
            // their posted results run.
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A final step flushes the UI tasks posted by the change that made the condition true.
        idle();
    }

    public static String text(View root, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView, and
        // NullPointerException if the id is missing under root.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
