package app.devicedetails;

import static app.devicedetails.DetailsPages.device;
import static app.devicedetails.DetailsPages.idle;
import static app.devicedetails.DetailsPages.mainScreen;
import static app.devicedetails.DetailsPages.open;
import static app.devicedetails.DetailsPages.tab;
import static app.devicedetails.DetailsPages.text;
import static app.devicedetails.DetailsPages.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.tools.netgel.netx.MainActivity;
import com.tools.netgel.netx.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import app.netx.AppComponent;
import app.netx.AppComponentReset;
import models.NetworkDevice;

@RunWith(RobolectricTestRunner.class)
public class DetailsMonitorTabTest {
    @Before
    public void resetAppComponent() {
        // Runs before every test so that each one builds its own main screen and current network
        // on reset state.
        AppComponentReset.reset();
    }

    /**
     * Runs the command through /bin/sh on the test host and returns its standard output lines.
     * Standard error and the exit status are ignored, so a failing command simply yields fewer or
     * no lines.
     */
    private static List<String> local(String command) throws Exception {
        Process process = new ProcessBuilder("/bin/sh", "-c", command).start();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            return reader.lines().collect(Collectors.toList());
        }
    }

    /**
     * Stores a device on the current network whose SSH target is the test server's port. Only the
     * password decides whether login succeeds.
     */
    private static NetworkDevice sshDevice(MainActivity activity, DetailsSshServer server, String password) {
        NetworkDevice device = device(activity, "A4:5E:60:00:04:01", "127.0.0.1");
        device.setSshUsername(DetailsSshServer.USER);
        device.setSshPassword(password);
        device.setSshLocalIpAddress("127.0.0.1");
        device.setSshLocalPort(server.getPort());
        return device;
    }

    /** Live loading-animation threads of the monitor tab. */
    private static long animations() {
        // Counts live threads whose class is declared directly inside DeviceDetailsFragment. A
        // plain Thread running a Runnable has no enclosing class and is never counted.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getEnclosingClass() == DeviceDetailsFragment.class).count();
    }

    @Test
    public void linuxOverSshShowsOsCpuRamAndDisks() throws Exception {
        ActivityController<MainActivity> controller = mainScreen();
        MainActivity activity = controller.get();
        try (DetailsSshServer server = new DetailsSshServer()) {
            // open shows the page, and tab switches to Monitor and returns its view.
            View monitor = tab(open(activity, sshDevice(activity, server, DetailsSshServer.PASSWORD)), 2);
            waitUntil(() -> monitor.findViewById(R.id.linearLayoutMonitor).getVisibility() == View.VISIBLE);

            assertEquals(R.drawable.linux, shadowOf(((ImageView) monitor.findViewById(R.id.osImageView)).getDrawable()).getCreatedFromResId());
            assertFalse(text(monitor, R.id.osTextView).isEmpty());
            // The first /proc/meminfo line is MemTotal in kB; stripping non-digits leaves the
            // number. For example, "MemTotal: 16318412 kB" gives 16318412, and integer division by
            // 1024 truncates that to 15935 MB.
            long memTotalKb = Long.parseLong(Files.readAllLines(Paths.get("/proc/meminfo")).get(0).replaceAll("\\D", ""));
            assertEquals(memTotalKb / 1024 + " MB RAM", text(monitor, R.id.ramTextView));
            assertTrue(text(monitor, R.id.textViewRam).startsWith("RAM in use: "));
            List<String> cpu = local("grep 'model name' /proc/cpuinfo");
            // The expected name is the text after the colon on the first "model name" line. The
            // tab must show "n/a" when grep finds no such line.
            assertEquals(cpu.isEmpty() ? "n/a" : cpu.get(0).split(":")[1].trim(), text(monitor, R.id.textViewCpuName));
            // The expected disk count is the number of df -m lines whose first space-separated
            // field contains /dev/; the header line and other filesystems are excluded.
            long dfDisks = local("df -m").stream().filter(l -> l.split(" ")[0].contains("/dev/")).count();
            ListView disks = monitor.findViewById(R.id.disksListView);
            assertEquals(dfDisks, disks.getAdapter().getCount());
            if (dfDisks > 0) {
                // The free/total text is only checked when there is at least one row, since an
                // empty list has no view 0.
                assertTrue(text(disks.getAdapter().getView(0, null, disks), R.id.textViewFreeTotal).matches("\\d+ [GM]B free of \\d+ [GM]B"));
            }
            // containsAll ignores order and any extra commands; it only requires that each listed
            // command reached the server.
            assertTrue(server.commands.containsAll(List.of("uname", "lsb_release -a", "free", "df -m", "cat /proc/stat | grep cpu", "acpi")));
        } finally {
            controller.pause();
        }
    }

    @Test
    public void failedLoginShowsTheErrorText() throws Exception {
        ActivityController<MainActivity> controller = mainScreen();
        MainActivity activity = controller.get();
        try (DetailsSshServer server = new DetailsSshServer()) {
            View monitor = tab(open(activity, sshDevice(activity, server, "wrong")), 2);
            // Login fails, and the error text beginning with "Auth" replaces the scanning text.
            waitUntil(() -> text(monitor, R.id.scanningTextView).startsWith("Auth"));
            assertEquals(View.GONE, monitor.findViewById(R.id.linearLayoutMonitor).getVisibility());
            // The loading animation does not replace the error before the next attempt.
            Thread.sleep(1500);
            // Runs the main-looper tasks that came due during the sleep, so any late animation
            // update would land before the check.
            idle();
            assertTrue(text(monitor, R.id.scanningTextView).startsWith("Auth"));
        } finally {
            controller.pause();
        }
    }

    @Test
    public void retriesKeepOneLoadingAnimation() throws Exception {
        ActivityController<MainActivity> controller = mainScreen();
        MainActivity activity = controller.get();
        try (DetailsSshServer server = new DetailsSshServer()) {
            server.refuseCommands = true; // each login succeeds, but uname gets no answer
            // Taken as a baseline because animation threads from earlier tests may still be
            // running.
            long before = animations();
            tab(open(activity, sshDevice(activity, server, DetailsSshServer.PASSWORD)), 2);
            // Each attempt sends a command that never gets an answer, so four recorded commands
            // mean the tab has retried several times.
            waitUntil(() -> server.commands.size() >= 4);
            // However many retries happen, at most one additional animation thread may be alive.
            assertTrue(animations() <= before + 1);
        } finally {
            controller.pause();
        }
    }

    @Test
    public void theBatteryReceiverGoesWithTheView() {
        ActivityController<MainActivity> controller = mainScreen();
        MainActivity activity = controller.get();
        // The Android device record that belongs to the current network, which takes the phone
        // path instead of SSH.
        NetworkDevice phone = AppComponent.getInstance(activity).getAndroidDevice(AppComponent.getInstance(activity).getCurrentNetwork().getId());
        NetworkActivity page = open(activity, phone);
        tab(page, 2);
        tab(page, 0); // another tab: the monitor view is destroyed
        tab(page, 2);
        // Exactly one registered battery receiver after the view is rebuilt shows that the
        // destroyed view's receiver was unregistered.
        assertEquals(1, shadowOf(activity.getApplication()).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).size());
        controller.pause();
    }

    @Test
    public void thisPhoneShowsStorageRamAndBattery() {
        ActivityController<MainActivity> controller = mainScreen();
        MainActivity activity = controller.get();
        // With Robolectric's 4096-byte StatFs block, 2621440 blocks make 10 GB in total, and
        // 1310720 free blocks make 5.0 GB, matching the asserted text.
        ShadowStatFs.registerStats(activity.getExternalFilesDirs(null)[0], 2621440, 1310720, 1310720);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4096 shifted left by 20 is 4096 MB in bytes. With 1024 MB available, the tab must show
        // 3072 MB in use.
        memory.totalMem = 4096L << 20;
        memory.availMem = 1024L << 20;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // Sent sticky, so the receiver the tab registers later still receives level 57 right away.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 57));

        NetworkDevice phone = AppComponent.getInstance(activity).getAndroidDevice(AppComponent.getInstance(activity).getCurrentNetwork().getId());
        View monitor = tab(open(activity, phone), 2);
        try {
            waitUntil(() -> text(monitor, R.id.textViewRam).equals("RAM in use: 3072 MB"));
            assertEquals("4096 MB RAM", text(monitor, R.id.ramTextView));
            assertEquals("5.0 GB free of 10.0 GB", text(monitor, R.id.textViewDeviceStorage));
            assertEquals("57%", text(monitor, R.id.batteryTextView));
            assertEquals(View.VISIBLE, monitor.findViewById(R.id.batteryLinearLayout).getVisibility());
        } finally {
            controller.pause();
        }
    }
}
