/*
 * Shows live hardware details for one device, taking the network and device from a parent
 * fragment. For device type 1 it reads the phone itself: storage and SD card once through StatFs,
 * RAM every second through ActivityManager, and the battery level through a broadcast receiver.
 * Any other type starts a ConnectionTask, which opens a JSch session through CommandRunner,
 * retries until uname answers, and maps the reply to an operating system. For types 0 and 2 it
 * then starts a ReadyWaiter and seven pollers, each on its own executor. The pollers share the
 * session, osType and the disks map, run shell commands every two seconds, parse the text and post
 * updates to the UI thread, where each update sets a loaded flag that ReadyWaiter waits on before
 * it reveals the monitor. onPause sets paused and stopped, which ends the pollers, the connection
 * retries and the RAM monitor, and each poller closes the shared session as it exits.
 */
package app.devicedetails;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.StatFs;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.jcraft.jsch.Session;
import com.tools.netgel.netx.R;
import com.tools.netgel.netx.utils.components.ListViewWithoutScroll;

import app.netx.AppComponent;
import core.CommandRunner;
import model.DiskInfo;
import models.Network;
import models.NetworkDevice;
import theme.ThemeColors;
import enums.OperatingSystem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Worker threads and the UI thread meet only through the fields below. Workers run commands and
 * parse their output, then hand plain values to runOnUiThread lambdas, and only those lambdas
 * touch views or set loaded flags.
 */
public class DeviceDetailsFragment extends Fragment {

    /**
     * Both are read from the parent fragment in onCreateView, and ConnectionTask gets its own
     * reference to each. The remote path takes the SSH address, user, port, password or key file
     * and key index from networkDevice.
     */
    private Network network;
    private NetworkDevice networkDevice;
    /**
     * A new runner is created for each view in onCreateView. Every connect, execute and close in
     * the remote path goes through it, always from a worker thread.
     */
    private CommandRunner commandRunner;
    /**
     * Set by ConnectionTask from the first uname line and read by every poller on each pass to
     * choose its command. A reply outside the four mapped values leaves it as it was, which is
     * null on a fresh fragment, so no command branch in any poller matches.
     */
    private OperatingSystem osType;
    /**
     * One session is shared by all the pollers. ConnectionTask replaces it when it reconnects, and
     * each poller calls close on it when its own loop ends.
     */
    private Session session = null;
    private ThemeColors theme;
    /**
     * Holds the last value cast from a connect result that was not a Session, so it is null when
     * no credentials were usable. A successful connect does not write it, so any earlier message
     * stays in it.
     */
    private String connectionError = null;
    /**
     * paused ends the remote pollers and the connection retries, while stopped ends RamMonitor.
     * onPause sets both, and onCreateView clears both for a new view.
     */
    private Boolean paused;
    private Boolean stopped;
    /**
     * Each flag is set to true on the UI thread by one update method after its poller's first
     * pass, and nothing clears it again. ReadyWaiter shows the monitor once all seven are true.
     */
    private Boolean osLoaded = false;
    private Boolean disksLoaded = false;
    private Boolean ramLoaded = false;
    private Boolean ramUsageLoaded = false;
    private Boolean cpuLoaded = false;
    private Boolean cpuUsageLoaded = false;
    private Boolean batteryLoaded = false;
    /**
     * A new onCreateView replaces these view references. They are changed only on the UI thread,
     * but the loading thread reads scanningText's visibility and text from the background.
     */
    private TextView scanningText;
    private LinearLayout monitorLayout;
    private LinearLayout osLayout;
    private LinearLayout cpuLayout;
    private LinearLayout ramLayout;
    private LinearLayout batteryLayout;
    private ListViewWithoutScroll disksList;
    private ImageView osImage;
    private TextView osText;
    private ImageView cpuImage;
    private TextView cpuNameText;
    private TextView cpuUsageBar;
    private TextView cpuFreeBar;
    private TextView cpuPercentageText;
    private ImageView ramImage;
    private TextView ramTotalText;
    private TextView ramUsageText;
    private TextView ramUsageBar;
    private TextView ramFreeBar;
    private TextView batteryLoadBar;
    private TextView batteryFreeBar;
    private TextView batteryText;
    /**
     * Entries are keyed by disk name, so repeated polls replace a disk rather than add a
     * duplicate. The TreeMap keeps the list sorted by name. Entries are only ever added or
     * replaced, never removed. The disk poller writes it while the UI thread reads it, so both
     * hold its lock.
     */
    private final Map<String, DiskInfo> disks = Collections.synchronizedMap(new TreeMap<>());
    /**
     * Adapter for disksList. It is built in onCreateView and refilled by DiskPoller.updateDisks
     * after every disk poll.
     */
    private DiskAdapter diskAdapter;
    /**
     * The receiver is created and registered only for device type 1, and onDestroyView unregisters
     * it and clears it.
     */
    private BroadcastReceiver batteryReceiver;
    /**
     * Holds the thread that animates the scanning text. animateLoading starts a new one only when
     * this is null or the thread has finished.
     */
    private Thread loadingThread;


    /**
     * Runs once on its own executor thread. It connects, retries until uname gives output, works
     * out osType and then starts the pollers, unless the fragment is paused first.
     */
    private class ConnectionTask implements Runnable {

        private final Network network;
        private final NetworkDevice networkDevice;

        ConnectionTask(Network network, NetworkDevice networkDevice) {
            this.network = network;
            this.networkDevice = networkDevice;
        }

        /**
         * Runs on the UI thread. monitorLayout is GONE, so the hidden sections take no space, and
         * the scanning animation restarts only if none is still running.
         */
        private void showScanning() {
            animateLoading(scanningText, getResources().getString(R.string.wifi_scanning));
            scanningText.setVisibility(View.VISIBLE);
            monitorLayout.setVisibility(View.GONE);
            osLayout.setVisibility(View.INVISIBLE);
            cpuLayout.setVisibility(View.INVISIBLE);
            ramLayout.setVisibility(View.INVISIBLE);
            batteryLayout.setVisibility(View.INVISIBLE);
            disksList.setVisibility(View.INVISIBLE);
        }

        /**
         * Putting the error text in scanningText stops a running animation at its next tick,
         * because the text no longer matches any of its frames.
         */
        private void showConnectionError() {
            scanningText.setText(connectionError);
            scanningText.setVisibility(View.VISIBLE);
            monitorLayout.setVisibility(View.GONE);
            osLayout.setVisibility(View.INVISIBLE);
            cpuLayout.setVisibility(View.INVISIBLE);
            ramLayout.setVisibility(View.INVISIBLE);
            batteryLayout.setVisibility(View.INVISIBLE);
            disksList.setVisibility(View.INVISIBLE);
        }

        /**
         * animateLoading returns at once while the scanning animation is still alive, so this call
         * normally just keeps it running. Any osType outside the four checked, null included,
         * leaves the icon as it was.
         */
        private void showOsIcon() {
            // Update
            animateLoading(scanningText, getResources().getString(R.string.wifi_scanning));

            // Based on OS
            if (osType == OperatingSystem.Windows) {
                osImage.setImageResource(R.drawable.windows);
            }
            if (osType == OperatingSystem.Linux) {
                osImage.setImageResource(R.drawable.linux);
            }
            if (osType == OperatingSystem.Mac) {
                osImage.setImageResource(R.drawable.apple);
            }
            if (osType == OperatingSystem.VMWare) {
                osImage.setImageResource(R.drawable.vmware);
            }
        }

        /**
         * Shown when uname's first line contains "Unknown command". The fixed message replaces the
         * animation text, so the animation stops, and no pollers are started.
         */
        private void showUnknownSystem() {
            scanningText.setText("Unknown system");
            scanningText.setVisibility(View.VISIBLE);
            monitorLayout.setVisibility(View.GONE);
            osLayout.setVisibility(View.INVISIBLE);
            cpuLayout.setVisibility(View.INVISIBLE);
            ramLayout.setVisibility(View.INVISIBLE);
            batteryLayout.setVisibility(View.INVISIBLE);
            disksList.setVisibility(View.INVISIBLE);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void run() {

            // When a session is left over from an earlier view, it is probed with uname first. If
            // that gives output, the retry loop below is skipped.
            String[] osName = null;

            if (session != null) {
                osName = commandRunner.execute(session, "uname");
            }

            // Each pass shows the scanning state, tries one connect, and then waits 100 ms, or 5 s
            // while connectionError is set. The loop exits as soon as a session exists and uname
            // has returned output, or returns early when paused.
            while (session == null || osName == null) {

                if (getActivity() != null) {
                    getActivity().runOnUiThread(this::showScanning);
                }

                // Connect
                Object sessionData;

                // A saved password comes first. Otherwise a key is used only when the device has a
                // key file and a key index other than -1, and with neither, sessionData is null
                // and the pass only waits.
                if (network.usesSavedPassword()) {
                    sessionData = commandRunner.connect(requireContext(),
                            networkDevice.getSshLocalIpAddress(),
                            networkDevice.getSshUsername(),
                            networkDevice.getSshPassword(),
                            networkDevice.getSshLocalPort());
                } else {
                    if (networkDevice.getKeyFile() != null && networkDevice.getKeyIndex() != -1) {
                        sessionData = commandRunner.connect(requireContext(),
                                networkDevice.getSshLocalIpAddress(),
                                networkDevice.getSshUsername(),
                                networkDevice.getKeyFile(),
                                networkDevice.getKeyIndex());
                    } else {
                        sessionData = null;
                    }
                }

                // Evaluate response
                if (sessionData instanceof Session) {
                    // A session whose uname did not answer is closed before it is replaced.
                    commandRunner.close(session);
                    session = (Session) sessionData;
                    osName = commandRunner.execute(session, "uname");
                } else {
                    // connect gives back either a Session or an error String. Casting a null
                    // result also yields null, which clears connectionError so the short wait
                    // applies.
                    connectionError = (String) sessionData;
                }

                // When connect succeeds, connectionError is not written, so an error from an
                // earlier pass is shown again and this pass also waits 5 s.
                if (connectionError != null) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(this::showConnectionError);
                    }
                }

                // Wait
                try {
                    if (connectionError == null) {
                        Thread.sleep(100);
                    } else {
                        Thread.sleep(5000);
                    }
                } catch (InterruptedException ex) {
                    // An interrupt only cuts the wait short. The loop goes on to the paused check
                    // and then to the next attempt.
                    ex.printStackTrace();
                }

                // Checked only after the wait, so a pause that arrives during a 5 s wait is seen
                // when the wait ends. Returning here starts no pollers.
                if (paused) {
                    return;
                }
            }

            // uname runs again here, so the reply used for detection is fresh whether or not the
            // loop ran. If this reply is null, the task ends with no pollers and no message.
            if (!paused) {

                osName = commandRunner.execute(session, "uname");
                if (osName != null) {
                    // osName[0] is the first output line, and a shell that does not know uname
                    // answers with text containing "Unknown command".
                    if (!osName[0].contains("Unknown command")) {
                        // Detect OS Type
                        switch (osName[0]) {
                            // An empty first line maps to Windows. "Linux", "Darwin" and
                            // "VMkernel" map to their types, and any other text falls through with
                            // osType unchanged.
                            case "":
                                osType = OperatingSystem.Windows;
                                break;
                            case "Linux":
                                osType = OperatingSystem.Linux;
                                break;
                            case "Darwin":
                                osType = OperatingSystem.Mac;
                                break;
                            case "VMkernel":
                                osType = OperatingSystem.VMWare;
                                break;
                        }

                        // The icon is posted before polling starts, and the OS text comes later
                        // from OsVersionPoller's first pass.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(this::showOsIcon);
                        }

                        // Start polling
                        if (networkDevice.getDeviceType() == 0 || networkDevice.getDeviceType() == 2) {

                            // Pollers
                            ExecutorService executorService = Executors.newFixedThreadPool(20);
                            // Only device types 0 and 2 are polled. Each task gets its own pool
                            // sized 20 that receives a single task, so one thread runs it, and
                            // shutdown right after lets that task finish while the pool takes
                            // nothing more. ReadyWaiter only reads flags, so start order does not
                            // matter.
                            executorService.execute(new ReadyWaiter());
                            executorService.shutdown();

                            executorService = Executors.newFixedThreadPool(20);
                            executorService.execute(new OsVersionPoller("osversion"));
                            executorService.shutdown();

                            executorService = Executors.newFixedThreadPool(20);
                            executorService.execute(new DiskPoller("disks"));
                            executorService.shutdown();

                            executorService = Executors.newFixedThreadPool(20);
                            executorService.execute(new RamTotalPoller("ram"));
                            executorService.shutdown();

                            executorService = Executors.newFixedThreadPool(20);
                            executorService.execute(new RamUsagePoller("ramusage"));
                            executorService.shutdown();

                            executorService = Executors.newFixedThreadPool(20);
                            executorService.execute(new CpuNamePoller("cpu"));
                            executorService.shutdown();

                            executorService = Executors.newFixedThreadPool(20);
                            executorService.execute(new CpuUsagePoller("cpuusage"));
                            executorService.shutdown();

                            executorService = Executors.newFixedThreadPool(20);
                            executorService.execute(new BatteryLoadPoller("batteryload"));
                            executorService.shutdown();
                        }
                    } else {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(this::showUnknownSystem);
                        }
                    }
                }
            }
        }
    }


    /**
     * Checks every second whether all seven loaded flags are set, and then reveals the monitor
     * once and ends. It does not check paused, so it ends only once every flag has been set.
     */
    private class ReadyWaiter implements Runnable {

        /**
         * Hiding scanningText also ends the loading animation, whose loop runs only while that
         * view is VISIBLE. batteryLayout is left to BatteryLoadPoller, which shows it only when it
         * has read a charge level.
         */
        private void showContent() {

            scanningText.setVisibility(View.INVISIBLE);
            monitorLayout.setVisibility(View.VISIBLE);
            osLayout.setVisibility(View.VISIBLE);
            cpuLayout.setVisibility(View.VISIBLE);
            ramLayout.setVisibility(View.VISIBLE);
            disksList.setVisibility(View.VISIBLE);
        }

        @Override
        public void run() {

            while (true) {

                // batteryLoaded counts even when no battery exists, because updateBatteryLoad sets
                // it after any first pass, including one with no reading.
                if (osLoaded &&
                        disksLoaded &&
                        ramLoaded &&
                        ramUsageLoaded &&
                        cpuLoaded &&
                        cpuUsageLoaded &&
                        batteryLoaded) {

                    if (getActivity() != null) {
                        getActivity().runOnUiThread(this::showContent);
                    }
                    break;
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }


    /**
     * Every 2 s, reads a readable operating system name with a command chosen by osType and posts
     * it to osText. The builder lives outside the loop, so a pass that finds nothing posts the
     * previous text again.
     */
    private class OsVersionPoller implements Runnable {

        private final String task;

        OsVersionPoller(final String task) {
            this.task = task;
        }

        private void updateOsVersion(String osVersion) {
            osText.setText(osVersion);
            osLoaded = true;
        }

        @Override
        public void run() {

            StringBuilder osVersion = new StringBuilder();
            String[] outputLines;

            // run does nothing unless the task string equals the key this poller expects. Each
            // poller guards its loop the same way with its own key.
            if (task.equals("osversion")) {
                while (!paused) {
                    if (osType == OperatingSystem.Windows) {
                        outputLines = commandRunner.execute(session, "wmic os get Caption /value");

                        if (outputLines != null) {
                            // /value prints key=value lines, and the text after the first '=' of
                            // the first such line is used, up to any second '='. For example,
                            // "Caption=Name 10" gives "Name 10".
                            for (String line : outputLines) {
                                if (line.contains("=")) {
                                    String[] elements = line.split("=");
                                    osVersion = new StringBuilder(elements[1].trim());
                                    break;
                                }
                            }
                        }
                    }

                    if (osType == OperatingSystem.Linux) {
                        outputLines = commandRunner.execute(session, "lsb_release -a");

                        if (outputLines != null) {
                            for (String line : outputLines) {
                                // The Description line's text after the label is trimmed, so
                                // "Description:  Distro 22.04" gives "Distro 22.04". Only the
                                // first such line is used.
                                if (line.contains("Description:")) {
                                    String[] elements = line.split("Description:");
                                    osVersion = new StringBuilder(elements[1].trim());
                                    break;
                                }
                            }
                        }

                        // Reached when lsb_release gave nothing usable and no earlier pass set a
                        // name, so the plain word Linux is shown.
                        if (osVersion.toString().equals("")) {
                            osVersion = new StringBuilder("Linux");
                        }
                    }

                    if (osType == OperatingSystem.Mac) {
                        outputLines = commandRunner.execute(session, "sw_vers");

                        if (outputLines != null) {
                            for (String line : outputLines) {
                                // A ProductName line replaces the builder and a ProductVersion
                                // line appends to it, so "ProductName: X" followed by
                                // "ProductVersion: 14.1" gives "X 14.1". A version line with no
                                // name line in the same output is appended to the text kept from
                                // earlier passes.
                                if (line.contains("ProductName:")) {
                                    String[] elements = line.split("ProductName:");
                                    osVersion = new StringBuilder(elements[1].trim());
                                }

                                if (line.contains("ProductVersion:")) {
                                    String[] elements = line.split("ProductVersion:");
                                    osVersion.append(" ").append(elements[1].trim());
                                }
                            }
                        }
                    }

                    if (osType == OperatingSystem.VMWare) {
                        outputLines = commandRunner.execute(session, "vmware -v");

                        if (outputLines != null) {
                            // The first output line of vmware -v is shown as it stands.
                            osVersion = new StringBuilder(outputLines[0]);
                        }
                    }

                    // Copied to a final String because the lambda runs later on the UI thread,
                    // while this thread may already be changing the builder.
                    final String version = osVersion.toString();
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> updateOsVersion(version));
                    }

                    // Wait
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
                // Reached only after paused is set. Like every poller, this one calls close on the
                // shared session when its loop ends.
                commandRunner.close(session);
            }
        }
    }


    /**
     * Every 2 s, lists disks with a command chosen by osType, turns each row into a DiskInfo keyed
     * by name in disks, and then refreshes the adapter on the UI thread. A parsing exception ends
     * only the current pass's parsing, so rows stored before it stay and the next pass runs as
     * usual.
     */
    private class DiskPoller implements Runnable {

        private final String task;

        DiskPoller(final String task) {
            this.task = task;
        }

        /**
         * Runs on the UI thread. The list is emptied and refilled from the map while holding its
         * lock, because iterating a synchronized map needs that lock, and then the list view
         * redraws.
         */
        private void updateDisks() {
            diskAdapter.clearDisks();
            synchronized (disks) {
                diskAdapter.addDisks(disks);
            }
            diskAdapter.notifyDataSetChanged();
            disksLoaded = true;
        }

        @Override
        public void run() {

            String[] outputLines;
            Double diskFreeTemp;
            Double diskSizeTemp;
            String diskName;

            if (task.equals("disks")) {

                while (!paused) {

                    if (osType == OperatingSystem.Windows) {
                        // Prints a header and then one row for each local fixed disk, drivetype=3.
                        // The code reads each row's columns as free space, name and size, in that
                        // order.
                        outputLines = commandRunner.execute(session, "wmic logicaldisk where drivetype=3 get Name,Size,Freespace");

                        if (outputLines != null) {
                            try {
                                boolean firstElement = true;

                                // The first line is the header
                                for (final String line : outputLines) {

                                    if (!line.equals("") && !firstElement) {
                                        // Columns are separated by runs of spaces, so splitting on
                                        // one space gives empty tokens, and only the non-empty
                                        // ones fill the three slots. A row with more than three
                                        // tokens throws, which ends this pass's parsing.
                                        String[] diskParts = line.split(" ");
                                        String[] diskPartsFinal = new String[3];
                                        int diskPartsFinalCounter = 0;

                                        for (String diskPart : diskParts) {
                                            if (!diskPart.equals("")) {
                                                diskPartsFinal[diskPartsFinalCounter] = diskPart;
                                                diskPartsFinalCounter++;
                                            }
                                        }

                                        // Byte counts become GB by dividing by 1024 three times,
                                        // so 53687091200 free bytes give 50.0.
                                        diskFreeTemp = Double.parseDouble(diskPartsFinal[0]) / 1024 / 1024 / 1024;
                                        diskSizeTemp = Double.parseDouble(diskPartsFinal[2]) / 1024 / 1024 / 1024;
                                        diskName = diskPartsFinal[1];
                                        DiskInfo diskInfo = new DiskInfo(diskName, diskFreeTemp, diskSizeTemp, "GB");

                                        disks.put(diskInfo.getName(), diskInfo);
                                    }
                                    // Cleared after the first line whether or not it was empty, so
                                    // exactly the first line is skipped as the header.
                                    firstElement = false;
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    if (osType == OperatingSystem.Linux) {
                        // df -m reports sizes in 1 MB blocks, in the columns filesystem, size,
                        // used, available, use% and mount point. Only rows whose first token
                        // contains /dev/ become disks.
                        outputLines = commandRunner.execute(session, "df -m");

                        if (outputLines != null) {
                            try {
                                for (int counter = 0; counter < outputLines.length; counter++) {
                                    String[] row = outputLines[counter].split(" ");
                                    // rowFinal has six slots for those six columns, so a mount
                                    // point containing spaces gives extra tokens and throws, which
                                    // ends this pass's parsing.
                                    if (row[0].contains("/dev/")) {
                                        String[] rowFinal = new String[6];
                                        int rowFinalCounter = 0;

                                        for (String item : row) {
                                            if (!item.equals("")) {
                                                rowFinal[rowFinalCounter] = item;
                                                rowFinalCounter++;
                                            }
                                        }

                                        DiskInfo diskInfo;
                                        if (rowFinal[3] == null) {
                                            // Long device name: the values continue on the next line
                                            diskName = rowFinal[0];

                                            // The next line holds the numbers without the name, so
                                            // size is token 0 and available space is token 2. If
                                            // the wrapped row is the last line, this index throws
                                            // and the pass ends.
                                            String[] rowNext = outputLines[counter + 1].split(" ");
                                            String[] rowNextFinal = new String[6];
                                            int rowNextFinalCounter = 0;

                                            for (String item : rowNext) {
                                                if (!item.equals("")) {
                                                    rowNextFinal[rowNextFinalCounter] = item;
                                                    rowNextFinalCounter++;
                                                }
                                            }

                                            // Dividing MB by 1024 gives GB, so 20480 MB available
                                            // becomes 20.0.
                                            double diskFree = Double.parseDouble(rowNextFinal[2]) / 1024;
                                            double diskSize = Double.parseDouble(rowNextFinal[0]) / 1024;

                                            diskInfo = new DiskInfo(diskName, diskFree, diskSize, "GB");

                                            // Small volumes are kept in MB. With a size of 512 and
                                            // 300 available, both GB values are below 1 (0.5 and
                                            // about 0.29), so the entry is rebuilt as 300 free of
                                            // 512 with unit "MB".
                                            if (diskFree < 1 && diskSize < 1) {
                                                diskFree = Double.parseDouble(rowNextFinal[2]);
                                                diskSize = Double.parseDouble(rowNextFinal[0]);
                                                diskInfo = new DiskInfo(diskName, diskFree, diskSize, "MB");
                                            }
                                        } else {
                                            double diskFree = Double.parseDouble(rowFinal[3]) / 1024;
                                            double diskSize = Double.parseDouble(rowFinal[1]) / 1024;
                                            diskName = rowFinal[0];

                                            diskInfo = new DiskInfo(diskName, diskFree, diskSize, "GB");

                                            // The same MB fallback for a row that fits on one
                                            // line, where size is token 1 and available space is
                                            // token 3.
                                            if (diskFree < 1 && diskSize < 1) {
                                                diskFree = Double.parseDouble(rowFinal[3]);
                                                diskSize = Double.parseDouble(rowFinal[1]);
                                                diskInfo = new DiskInfo(diskName, diskFree, diskSize, "MB");
                                            }
                                        }

                                        // Keyed by device name, so several rows for the same
                                        // device leave only the last one, and a later poll
                                        // replaces the entry in place.
                                        disks.put(diskInfo.getName(), diskInfo);
                                    }
                                }

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    if (osType == OperatingSystem.Mac) {
                        outputLines = commandRunner.execute(session, "df -h");

                        if (outputLines != null) {
                            try {

                                for (String line : outputLines) {
                                    if (line.contains("/dev/")) {
                                        String[] row = line.split(" ");
                                        // Nine slots hold the nine whitespace-separated columns
                                        // that the code expects from df -h. Extra tokens throw and
                                        // end the pass.
                                        String[] rowFinal = new String[9];
                                        int rowFinalCounter = 0;

                                        for (String item : row) {
                                            if (!item.equals("")) {
                                                rowFinal[rowFinalCounter] = item;
                                                rowFinalCounter++;
                                            }
                                        }

                                        // df -h adds a unit suffix to each size, and the last two
                                        // characters are cut off, so "465Gi" reads as 465. Free
                                        // space is size minus used, and the entry is always
                                        // labelled GB.
                                        String diskUsed = rowFinal[2].substring(0, rowFinal[2].length() - 2);
                                        String diskSize = rowFinal[1].substring(0, rowFinal[1].length() - 2);
                                        diskName = rowFinal[0];
                                        diskFreeTemp = Double.parseDouble(diskSize) - Double.parseDouble(diskUsed);
                                        diskSizeTemp = Double.parseDouble(diskSize);

                                        DiskInfo diskInfo = new DiskInfo(diskName, diskFreeTemp, diskSizeTemp, "GB");

                                        disks.put(diskInfo.getName(), diskInfo);
                                    }
                                }

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    // The refresh is posted even when no branch above ran, as for VMWare, which
                    // has no disk command here. This still sets disksLoaded, so ReadyWaiter can
                    // finish.
                    if (osType != OperatingSystem.Unknown) {
                        // Update GUI
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(this::updateDisks);
                        }
                    }
                    // Wait
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
                // Closing follows the same pattern as in every other poller.
                commandRunner.close(session);
            }
        }
    }


    /**
     * Every 2 s, reads installed memory in MB and posts it. ramTotal lives outside the loop, so a
     * failed parse posts the last good value again, and 0 means no value has been read yet.
     */
    private class RamTotalPoller implements Runnable {

        private final String task;

        RamTotalPoller(final String task) {
            this.task = task;
        }

        /**
         * 0 is the no-data value and shows the not-available text. The RAM icon is set again on
         * every pass.
         */
        private void updateRamTotal(long ramTotal) {
            ramImage.setImageResource(R.drawable.ram);
            if (ramTotal != 0) {
                ramTotalText.setText(ramTotal + " " + getResources().getString(R.string.ram_mb));
            } else {
                ramTotalText.setText(getResources().getString(R.string.not_available));
            }
            ramLoaded = true;
        }

        @Override
        public void run() {

            String[] outputLines;
            long ramTotal = 0;

            if (task.equals("ram")) {

                while (!paused) {
                    if (osType == OperatingSystem.Windows) {
                        outputLines = commandRunner.execute(session, "wmic memorychip get capacity");

                        if (outputLines != null) {
                            try {
                                long ramSizeMb = 0;
                                boolean first = true;

                                // The first line is the header
                                for (final String line : outputLines) {
                                    // Each line after the header is one module's capacity in
                                    // bytes, and these are summed. Two modules of 8589934592 sum
                                    // to 17179869184, which the two divisions by 1024 below turn
                                    // into 16384 MB.
                                    if (!line.equals("") && !first) {
                                        ramSizeMb = ramSizeMb + Long.parseLong(line.trim());
                                    }
                                    first = false;
                                }
                                ramTotal = ramSizeMb / 1024 / 1024;

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    if (osType == OperatingSystem.Linux) {
                        outputLines = commandRunner.execute(session, "free");

                        if (outputLines != null) {
                            try {
                                long ramTotalMb = 0;
                                for (final String line : outputLines) {
                                    if (line.contains("Mem:")) {
                                        String[] ramUsageParts = line.split(" ");
                                        String[] ramUsageFinal = new String[6];
                                        int ramUsageCounter = 0;
                                        for (String item : ramUsageParts) {
                                            if (!item.equals("") && !item.equals("Mem:")) {
                                                ramUsageFinal[ramUsageCounter] = item;
                                                ramUsageCounter++;
                                            }
                                        }
                                        // free reports KiB by default, and the first number after
                                        // "Mem:" is the total. 16318480 divided by 1024 is 15936
                                        // MB, with the fraction dropped by long division.
                                        ramTotalMb = Long.parseLong(ramUsageFinal[0].trim()) / 1024;
                                    }
                                }
                                ramTotal = ramTotalMb;

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    if (osType == OperatingSystem.Mac) {
                        outputLines = commandRunner.execute(session, "sysctl -a | grep mem");

                        if (outputLines != null) {
                            try {
                                long ramTotalTemp = 0;
                                for (final String line : outputLines) {
                                    // hw.memsize is in bytes and only the first matching line is
                                    // used. 17179869184 gives 16384 MB.
                                    if (line.contains("hw.memsize")) {
                                        ramTotalTemp = Long.parseLong(line.split("=")[1].trim());
                                        break;
                                    }
                                }
                                ramTotal = ramTotalTemp / 1024 / 1024;

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    if (osType == OperatingSystem.VMWare) {
                        outputLines = commandRunner.execute(session, "vim-cmd hostsvc/hosthardware | grep memorySize | sed -e 's/,//' -e 's/^ *//'");

                        if (outputLines != null) {
                            try {
                                // After sed drops the first comma and any leading spaces, the
                                // third space-separated token is read as a byte count. For
                                // example, 34359738368 divided by 1024 three times and rounded
                                // gives 32.
                                ramTotal = Math.round(Double.parseDouble(outputLines[0].split(" ")[2].trim()) / 1024.0 / 1024.0 / 1024.0);

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    // Copied into a final local so the UI lambda keeps this pass's value even if
                    // the next pass changes ramTotal first.
                    final long finalRamTotal = ramTotal;
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> updateRamTotal(finalRamTotal));
                    }

                    // Wait
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
                commandRunner.close(session);
            }
        }
    }


    /**
     * Every 2 s, reads the processor name and posts it. cpuName lives outside the loop, so a
     * failed pass posts the last name again, and null means no name has been read yet, which shows
     * as not available.
     */
    private class CpuNamePoller implements Runnable {

        private final String task;

        CpuNamePoller(final String task) {
            this.task = task;
        }

        private void updateCpuName(String cpuName) {
            cpuImage.setImageResource(R.drawable.cpu);
            if (cpuName != null) {
                cpuNameText.setText(cpuName);
            } else {
                cpuNameText.setText(getResources().getString(R.string.not_available));
            }
            cpuLoaded = true;
        }

        @Override
        public void run() {

            String[] outputLines;
            String cpuName = null;

            if (task.equals("cpu")) {
                while (!paused) {
                    if (osType == OperatingSystem.Windows) {
                        outputLines = commandRunner.execute(session, "wmic cpu get name");

                        if (outputLines != null) {
                            try {
                                boolean firstElement = true;

                                // The first line is the header
                                for (final String line : outputLines) {

                                    // The first non-empty line after the header is the name,
                                    // trimmed of its column padding.
                                    if (!line.equals("") && !firstElement) {
                                        cpuName = line.trim();
                                        break;
                                    }
                                    firstElement = false;
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    if (osType == OperatingSystem.Linux) {
                        outputLines = commandRunner.execute(session, "cat /proc/cpuinfo | grep 'model name'");

                        if (outputLines != null) {
                            try {

                                for (final String line : outputLines) {
                                    if (line.equals("")) {
                                        continue;
                                    }

                                    // grep returns one "model name" line for each logical
                                    // processor, and only the first non-empty one is used, taking
                                    // the text after its first ':'.
                                    cpuName = line.split(":")[1].trim();
                                    break;
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    if (osType == OperatingSystem.Mac) {
                        // The command prints only the brand string, so the first non-empty line,
                        // trimmed, is the name.
                        outputLines = commandRunner.execute(session, "sysctl -n machdep.cpu.brand_string");

                        if (outputLines != null) {
                            try {
                                for (final String line : outputLines) {
                                    if (line.equals("")) {
                                        continue;
                                    }

                                    cpuName = line.trim();
                                    break;
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    if (osType == OperatingSystem.VMWare) {
                        outputLines = commandRunner.execute(session, "vim-cmd hostsvc/hosthardware | grep -A10 cpuPkg | grep description");

                        if (outputLines != null) {
                            try {
                                for (final String line : outputLines) {
                                    if (line.equals("")) {
                                        continue;
                                    }

                                    // The name is the text between the first pair of double quotes
                                    // on the first non-empty matching line.
                                    cpuName = line.split("\"")[1].trim();
                                    break;
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    final String finalCpuName = cpuName;
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> updateCpuName(finalCpuName));
                    }

                    // Wait
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
                commandRunner.close(session);
            }
        }
    }


    /**
     * Every 2 s, reads total and free memory in MB and posts the used and total amounts. Both
     * values start at 0 on every pass, so a failed read shows the not-available text rather than
     * an old value.
     */
    private class RamUsagePoller implements Runnable {

        private final String task;

        RamUsagePoller(final String task) {
            this.task = task;
        }

        @SuppressLint("SetTextI18n")
        private void updateRamUsage(float ramUsed, float ramTotal) {
            // The two bars share the row by layout weight, used/total and the rest, so 4096 used
            // of 16384 gives weights 0.25 and 0.75. A used value of 0 shows the not-available
            // text.
            LinearLayout.LayoutParams paramsUsed = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, (ramUsed / ramTotal));
            LinearLayout.LayoutParams paramsFree = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, (1 - (ramUsed / ramTotal)));
            ramUsageBar.setLayoutParams(paramsUsed);
            ramFreeBar.setLayoutParams(paramsFree);
            if (ramUsed != 0) {
                ramUsageText.setText(getResources().getString(R.string.ram_usage) + " " + (int) ramUsed + " " + getResources().getString(R.string.mb));
            } else {
                ramUsageText.setText(getResources().getString(R.string.not_available));
            }
            ramUsageLoaded = true;
        }

        @Override
        public void run() {

            String[] outputLines;

            if (task.equals("ramusage")) {
                while (!paused) {
                    float ramTotal = 0;
                    float ramUsed = 0;

                    if (osType == OperatingSystem.Windows) {
                        outputLines = commandRunner.execute(session, "wmic os get FreePhysicalMemory, TotalVisibleMemorySize");

                        if (outputLines != null) {
                            try {
                                String[] ramUsageFinal = new String[2];
                                boolean first = true;

                                // The first line is the header
                                for (final String line : outputLines) {
                                    if (line.equals("") || first) {
                                        first = false;
                                        continue;
                                    }
                                    // Only the first data line after the header is split. Its
                                    // non-empty tokens fill two slots, and a third token throws
                                    // and ends the pass.
                                    String[] ramUsageParts = line.split(" ");
                                    int ramUsageCounter = 0;
                                    for (String item : ramUsageParts) {
                                        if (!item.equals("")) {
                                            ramUsageFinal[ramUsageCounter] = item;
                                            ramUsageCounter++;
                                        }
                                    }
                                    break;
                                }

                                // wmic gives both values in KB, and the code takes the first as
                                // free and the second as total. For example, 4194304 free of
                                // 16777216 gives 4096 free of 16384 MB, so 12288 MB used.
                                float ramFree = Long.parseLong(ramUsageFinal[0]) / 1024.0F;
                                ramTotal = Long.parseLong(ramUsageFinal[1]) / 1024.0F;
                                ramUsed = ramTotal - ramFree;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    if (osType == OperatingSystem.Linux) {
                        outputLines = commandRunner.execute(session, "free");

                        if (outputLines != null) {
                            try {
                                String[] ramUsageFinal = new String[6];
                                for (final String line : outputLines) {
                                    if (line.contains("Mem:")) {
                                        String[] ramUsageParts = line.split(" ");
                                        int ramUsageCounter = 0;
                                        for (String item : ramUsageParts) {
                                            if (!item.equals("") && !item.equals("Mem:")) {
                                                ramUsageFinal[ramUsageCounter] = item;
                                                ramUsageCounter++;
                                            }
                                        }
                                    }
                                }

                                // Among the values after "Mem:", the first is the total and the
                                // third is the free column. Used is total minus free, so memory in
                                // other columns such as cache counts as used.
                                float ramFree = Long.parseLong(ramUsageFinal[2]) / 1024.0F;
                                ramTotal = Long.parseLong(ramUsageFinal[0]) / 1024.0F;
                                ramUsed = ramTotal - ramFree;

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    if (osType == OperatingSystem.Mac) {
                        outputLines = commandRunner.execute(session, "top -l 1 | awk '/PhysMem/'");

                        if (outputLines != null) {
                            try {
                                // The PhysMem line is split on commas, and fields 3 and 4 are read
                                // as used and free megabytes from the number before "M ". For
                                // example, " 2048M used" gives 2048, and the total is used plus
                                // free.
                                String[] physMemFields = outputLines[0].split(",");
                                String usedField = physMemFields[3];
                                String freeField = physMemFields[4];
                                ramUsed = Long.parseLong(usedField.split("M ")[0].trim());
                                ramTotal = ramUsed + Long.parseLong(freeField.split("M ")[0].trim());

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    if (osType == OperatingSystem.VMWare) {
                        // No command is run for VMWare. Used 0 of 100 makes updateRamUsage show
                        // not available while still setting its loaded flag.
                        ramUsed = 0;
                        ramTotal = 100;
                    }

                    final float finalRamUsed = ramUsed;
                    final float finalRamTotal = ramTotal;
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> updateRamUsage(finalRamUsed, finalRamTotal));
                    }

                    // Wait
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
                commandRunner.close(session);
            }
        }
    }


    /**
     * Every 2 s, reads the CPU load as a percentage and posts it. busyOld and totalOld live
     * outside the loop so the Linux branch can work out the load from the change in /proc/stat
     * counters between passes.
     */
    private class CpuUsagePoller implements Runnable {

        private final String task;

        CpuUsagePoller(final String task) {
            this.task = task;
        }

        @SuppressLint("SetTextI18n")
        private void updateCpuUsage(float cpuLoad) {
            // cpuLoad is a percentage, so 30 gives bar weights 0.3 and 0.7. A load of exactly 0, a
            // real reading included, shows the not-available text.
            LinearLayout.LayoutParams paramsUsed = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, (cpuLoad / 100));
            LinearLayout.LayoutParams paramsFree = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, (1 - (cpuLoad / 100)));
            cpuUsageBar.setLayoutParams(paramsUsed);
            cpuFreeBar.setLayoutParams(paramsFree);
            if (cpuLoad != 0) {
                cpuPercentageText.setText(getResources().getString(R.string.cpu_usage) + " " + (int) cpuLoad + "%");
            } else {
                cpuPercentageText.setText(getResources().getString(R.string.not_available));
            }
            cpuUsageLoaded = true;
        }

        @Override
        public void run() {

            String[] outputLines;
            long busyOld = 0;
            long totalOld = 0;

            if (task.equals("cpuusage")) {
                while (!paused) {
                    float cpuLoad = 0;

                    if (osType == OperatingSystem.Windows) {
                        outputLines = commandRunner.execute(session, "wmic cpu get loadpercentage");

                        if (outputLines != null) {
                            try {
                                boolean first = true;

                                // The first line is the header
                                for (final String line : outputLines) {
                                    if (!line.equals("") && !first) {
                                        // The first non-empty line after the header holds the
                                        // load, as a whole number.
                                        cpuLoad = Long.parseLong(line.trim());
                                        break;
                                    }
                                    first = false;
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    if (osType == OperatingSystem.Linux) {
                        outputLines = commandRunner.execute(session, "cat /proc/stat | grep cpu");

                        if (outputLines != null) {
                            try {
                                // The aggregate "cpu" line comes first, and the two spaces after
                                // "cpu" give an empty token at index 1, so the counters start at
                                // index 2. The code reads user 2, nice 3, system 4, idle 5, iowait
                                // 6, softirq 8 and steal 9, and does not use index 7.
                                String[] cpuLoadParts = outputLines[0].split(" ");
                                long user = Long.parseLong(cpuLoadParts[2]);
                                long system = Long.parseLong(cpuLoadParts[4]);
                                long nice = Long.parseLong(cpuLoadParts[3]);
                                long softirq = Long.parseLong(cpuLoadParts[8]);
                                long steal = Long.parseLong(cpuLoadParts[9]);
                                long idle = Long.parseLong(cpuLoadParts[5]);
                                long iowait = Long.parseLong(cpuLoadParts[6]);

                                // Load since the previous sample
                                long busy = user + system + nice + softirq + steal;
                                long total = user + system + nice + softirq + steal + idle + iowait;
                                // Long arithmetic truncates, so busy going from 1000 to 1300 and
                                // total from 5000 to 6000 gives 300*100/1000 = 30. The first pass
                                // compares against zeros, so it reports the average since boot. If
                                // total did not change, the division throws, the load stays 0 and
                                // the old counters are kept.
                                cpuLoad = (busy - busyOld) * 100 / (total - totalOld);
                                busyOld = busy;
                                totalOld = total;

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    if (osType == OperatingSystem.Mac) {
                        // sar 1 takes a one-second sample. The last non-empty line is read, its
                        // label is skipped, and the first and third of its four values are added.
                        // A fifth value throws and leaves the load at 0.
                        outputLines = commandRunner.execute(session, "sar 1");

                        if (outputLines != null) {
                            try {
                                String lastLine = null;

                                for (final String line : outputLines) {
                                    if (line.equals("")) {
                                        continue;
                                    }

                                    lastLine = line;
                                }

                                if (lastLine != null) {
                                    String[] values = lastLine.split(" ");
                                    Long[] loads = new Long[4];
                                    int valueCounter = 0;
                                    boolean first = true;

                                    // The first token is the label
                                    for (String value : values) {
                                        if (!value.equals("") && !first) {
                                            loads[valueCounter] = Long.valueOf(value.trim());
                                            valueCounter++;
                                        }
                                        first = false;
                                    }
                                    cpuLoad = loads[0] + loads[2];
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    if (osType == OperatingSystem.VMWare) {
                        // VMWare runs an empty command and keeps a load of 0, which shows as not
                        // available but still sets cpuUsageLoaded.
                        commandRunner.execute(session, "");
                    }

                    final float finalCpuLoad = cpuLoad;
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> updateCpuUsage(finalCpuLoad));
                    }

                    // Wait
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
                commandRunner.close(session);
            }
        }
    }


    /**
     * Every 2 s, reads the remote battery charge as a percentage. Each pass starts from -1, the
     * no-reading value, which hides the battery row.
     */
    private class BatteryLoadPoller implements Runnable {

        private final String task;

        BatteryLoadPoller(final String task) {
            this.task = task;
        }

        @SuppressLint("SetTextI18n")
        private void updateBatteryLoad(float batteryLoad, float batteryMax) {
            // batteryMax is always passed as 100, so the load is a percentage: 85 gives weights
            // 0.85 and 0.15. With -1 the row is hidden, and batteryLoaded is set either way, which
            // ReadyWaiter needs.
            LinearLayout.LayoutParams paramsLoad = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, (batteryLoad / batteryMax));
            LinearLayout.LayoutParams paramsFree = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, (1 - (batteryLoad / batteryMax)));
            batteryLoadBar.setLayoutParams(paramsLoad);
            batteryFreeBar.setLayoutParams(paramsFree);
            if (batteryLoad != -1) {
                batteryText.setText((int) batteryLoad + "%");
                batteryLayout.setVisibility(View.VISIBLE);
            } else {
                batteryText.setText(getResources().getString(R.string.not_available));
                batteryLayout.setVisibility(View.GONE);
            }
            batteryLoaded = true;
        }

        @Override
        public void run() {

            String[] outputLines;

            if (task.equals("batteryload")) {

                while (!paused) {
                    float batteryLoad = -1;

                    if (osType == OperatingSystem.Windows) {
                        outputLines = commandRunner.execute(session, "wmic path win32_battery get EstimatedChargeRemaining");

                        if (outputLines != null) {
                            try {
                                boolean first = true;

                                // The first line is the header
                                for (final String line : outputLines) {

                                    if (!line.equals("") && !first) {
                                        // The first non-empty line after the header holds the
                                        // charge, as a whole number.
                                        batteryLoad = Long.parseLong(line.trim());
                                        break;
                                    }
                                    first = false;
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    if (osType == OperatingSystem.Linux) {
                        outputLines = commandRunner.execute(session, "acpi");

                        if (outputLines != null) {
                            try {

                                // Only the first acpi line is read, and its fourth space-separated
                                // token holds the percentage. "Battery 0: Discharging, 85%, ..."
                                // gives "85%,", and the text before '%' gives 85.
                                String[] batteryLoadParts = outputLines[0].split(" ");
                                batteryLoad = Long.parseLong(batteryLoadParts[3].split("%")[0]);

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    if (osType == OperatingSystem.Mac) {
                        // Mac and VMWare run an empty command and keep -1, so the battery row
                        // stays hidden for them.
                        commandRunner.execute(session, "");
                    }

                    if (osType == OperatingSystem.VMWare) {
                        commandRunner.execute(session, "");
                    }

                    final float finalBatteryLoad = batteryLoad;
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> updateBatteryLoad(finalBatteryLoad, 100));
                    }

                    // Wait
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
                // Closing follows the same pattern as in every other poller.
                commandRunner.close(session);
            }
        }
    }


    // Changes the loading text to show more animation
    // while loading the data
    private void animateLoading(TextView textView, String originalText) {
        // One animation at a time: a retry while it still runs starts no other thread.
        if (loadingThread != null && loadingThread.isAlive()) {
            return;
        }
        // The base frame is written only when a new thread starts, so a call made while an
        // animation runs leaves its current frame in place.
        textView.setText(originalText);
        loadingThread = new Thread(){

            private static void updateText(TextView tv, String text) {
                tv.setText(text);
            }

            @Override
            public void run() {
                String newText;
                try {
                    // This thread reads the view's visibility and text from the background, and it
                    // ends once the view is hidden, for example by showContent or updateRamUsage.
                    while (textView.getVisibility() == View.VISIBLE) {
                        Thread.sleep(1000);
                        CharSequence shownText = textView.getText();
                        // The text cycles every second through four frames. With "Scanning" they
                        // are "Scanning", " Scanning.", "  Scanning..", "   Scanning...", and then
                        // back to the start. The loop ends once the view is no longer VISIBLE or
                        // shows another text.
                        if (textView.getText().equals(originalText)) {
                            newText = " " + originalText + ".";

                        } else if (textView.getText().equals(" " + originalText + ".")) {
                            newText = "  " + originalText + "..";

                        } else if (textView.getText().equals("  " + originalText + "..")) {
                            newText = "   " + originalText + "...";

                        } else if (textView.getText().equals("   " + originalText + "...")) {
                            newText = originalText;

                        } else {
                            // Any other text, such as a connection error, was set by someone
                            // else: it stays, and the animation ends.
                            break;
                        }

                        if (getActivity() != null) {
                            final String finalNewText = newText;
                            // setText must run on the UI thread, and only over the frame read
                            // here, so an error set meanwhile stays. When the fragment has no
                            // activity the tick is skipped, but the loop keeps going.
                            getActivity().runOnUiThread(() -> {
                                if (textView.getText().equals(shownText))
                                    updateText(textView, finalNewText);
                            });
                        }
                    }
                } catch (InterruptedException ex) {
                    // An interrupt ends the animation, and the next animateLoading call can then
                    // start a new one.
                    ex.printStackTrace();
                }
            }
        };
        loadingThread.start();
    }


    @Override
    public void onPause() {
        super.onPause();
        // The loops see these flags at the start of their next pass, usually within one sleep
        // interval, and nothing here waits for them. The loaded flags stay set.
        paused = true;
        stopped = true;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The battery receiver is registered with each new view, so it goes with the view, and
        // the next view starts its own loading animation.
        if (batteryReceiver != null) {
            requireActivity().unregisterReceiver(batteryReceiver);
            batteryReceiver = null;
        }
        loadingThread = null;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Builds the monitor view and chooses between local and remote mode. Every section starts
     * hidden; in local mode RamMonitor reveals them, and in remote mode ReadyWaiter does.
     */
    @SuppressLint("SetTextI18n")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflate the monitor layout
        View view = inflater.inflate(R.layout.fragment_network_device_details_monitor, container, false);

        // Theme colors
        theme = AppComponent.getInstance(view.getContext()).getThemeColors();

        // The parent fragment must implement DeviceDetailsHost, or these casts throw.
        if (getParentFragment() != null) {
            network = ((DeviceDetailsHost) getParentFragment()).getNetwork();
            networkDevice = ((DeviceDetailsHost) getParentFragment()).getNetworkDevice();
        }

        // Cleared here so a view created after onPause polls again. The loaded flags are not
        // reset, so on a later view ReadyWaiter finds them already set.
        paused = false;
        stopped = false;
        // A fresh runner for this view. The session field is kept, and ConnectionTask probes it
        // before reconnecting.
        commandRunner = new CommandRunner();

        scanningText = view.findViewById(R.id.scanningTextView);
        scanningText.setTextColor(theme.textColor);
        scanningText.setVisibility(View.VISIBLE);

        CardView cardViewScrollView = view.findViewById(R.id.cardViewScrollView);
        cardViewScrollView.setCardBackgroundColor(theme.cardColor);

        monitorLayout = view.findViewById(R.id.linearLayoutMonitor);
        monitorLayout.setVisibility(View.GONE);

        View firstDivider = view.findViewById(R.id.oneView);
        firstDivider.setBackgroundColor(theme.dividerColor);
        View secondDivider = view.findViewById(R.id.twoView);
        secondDivider.setBackgroundColor(theme.dividerColor);

        // The adapter starts with whatever the disks map already holds, which is nothing on a
        // fresh fragment.
        diskAdapter = new DiskAdapter(view.getContext(), R.layout.disk, disks);

        disksList = view.findViewById(R.id.disksListView);
        disksList.setVisibility(View.GONE);
        disksList.setAdapter(diskAdapter);
        // Removing the divider lets each disk row draw its own spacing.
        disksList.setDivider(null);
        disksList.setDividerHeight(0);
        disksList.setBackgroundColor(theme.backgroundColor);

        osLayout = view.findViewById(R.id.osLinearLayout);
        osLayout.setVisibility(View.GONE);
        cpuLayout = view.findViewById(R.id.cpuLinearLayout);
        cpuLayout.setVisibility(View.GONE);
        ramLayout = view.findViewById(R.id.ramLinearLayout);
        ramLayout.setVisibility(View.GONE);
        batteryLayout = view.findViewById(R.id.batteryLinearLayout);
        batteryLayout.setVisibility(View.GONE);
        LinearLayout deviceStorageLayout = view.findViewById(R.id.deviceStorageLinearLayout);
        deviceStorageLayout.setVisibility(View.GONE);
        LinearLayout sdCardLayout = view.findViewById(R.id.sdMemoryCardLinearLayout);
        sdCardLayout.setVisibility(View.GONE);

        LinearLayout linearLayoutMain = view.findViewById(R.id.linearLayoutMain);
        linearLayoutMain.setBackgroundColor(theme.backgroundColor);
        osImage = view.findViewById(R.id.osImageView);
        osImage.setColorFilter(theme.iconColor);
        osText = view.findViewById(R.id.osTextView);
        osText.setTextColor(theme.accentColor);
        cpuImage = view.findViewById(R.id.cpuImageView);
        cpuImage.setColorFilter(theme.iconColor);
        cpuNameText = view.findViewById(R.id.textViewCpuName);
        cpuNameText.setTextColor(theme.textColorSecondary);
        cpuUsageBar = view.findViewById(R.id.textViewCpuUsage);
        cpuUsageBar.setTextColor(theme.textColorSecondary);
        cpuUsageBar.setBackgroundColor(theme.accentColor);
        cpuFreeBar = view.findViewById(R.id.textViewCpuMax);
        cpuFreeBar.setTextColor(theme.textColorSecondary);
        // Background color for the remaining share of the CPU bar. The same resource colors the
        // free part of every bar in this view.
        cpuFreeBar.setBackgroundColor(getResources().getColor(R.color.cffcccccc, null));
        cpuPercentageText = view.findViewById(R.id.textViewCpuPercentage);
        cpuPercentageText.setTextColor(theme.textColorSecondary);
        ramImage = view.findViewById(R.id.ramImageView);
        ramImage.setColorFilter(theme.iconColor);
        ramTotalText = view.findViewById(R.id.ramTextView);
        ramTotalText.setTextColor(theme.textColorSecondary);
        ramUsageText = view.findViewById(R.id.textViewRam);
        ramUsageText.setTextColor(theme.textColorSecondary);
        ramUsageBar = view.findViewById(R.id.textViewRamUsage);
        ramUsageBar.setTextColor(theme.textColorSecondary);
        ramUsageBar.setBackgroundColor(theme.accentColor);
        ramFreeBar = view.findViewById(R.id.textViewRamMax);
        ramFreeBar.setTextColor(theme.textColorSecondary);
        ramFreeBar.setBackgroundColor(getResources().getColor(R.color.cffcccccc, null));
        ImageView batteryImage = view.findViewById(R.id.batteryImageView);
        batteryImage.setImageResource(R.drawable.battery);
        batteryImage.setColorFilter(theme.iconColor);
        batteryText = view.findViewById(R.id.batteryTextView);
        batteryText.setTextColor(theme.textColorSecondary);
        batteryLoadBar = view.findViewById(R.id.textViewBatteryLoad);
        batteryLoadBar.setBackgroundColor(theme.accentColor);
        batteryFreeBar = view.findViewById(R.id.textViewBatteryTotal);
        batteryFreeBar.setBackgroundColor(getResources().getColor(R.color.cffcccccc, null));
        ImageView deviceStorageImage = view.findViewById(R.id.deviceStorageImageView);
        TextView deviceStorageText = view.findViewById(R.id.deviceStorageTextView);
        TextView deviceStorageTotalUsage = view.findViewById(R.id.textViewDeviceStorageUsage);
        TextView deviceStorageTotalSize = view.findViewById(R.id.textViewDeviceStorageSize);
        TextView deviceStorageTotal = view.findViewById(R.id.textViewDeviceStorage);
        ImageView sdImage = view.findViewById(R.id.sdMemoryCardImageView);
        sdImage.setColorFilter(theme.iconColor);
        TextView sdText = view.findViewById(R.id.sdMemoryCardTextView);
        TextView sdTotalUsage = view.findViewById(R.id.textViewSdMemoryCardUsage);
        TextView sdTotalSize = view.findViewById(R.id.textViewSdMemoryCardSize);
        TextView sdTotal = view.findViewById(R.id.textViewSdMemoryCard);

        // This branch relies on networkDevice having been read from the host above. Type 1 is
        // handled with local Android APIs; every other type goes through the remote connection.
        if (networkDevice.getDeviceType() == 1) {

            // This device: hide dividers, show storage and SD card
            firstDivider.setVisibility(View.GONE);
            secondDivider.setVisibility(View.GONE);

            deviceStorageLayout.setVisibility(View.VISIBLE);
            sdCardLayout.setVisibility(View.VISIBLE);

            // Device storage
            StatFs statFs = null;
            try {
                File[] dirs = ContextCompat.getExternalFilesDirs(view.getContext(), null);
                // Entry 0 of the external files directories is the primary volume. If it cannot be
                // read, the EXTERNAL_STORAGE path is tried next, and if that fails too, statFs
                // stays null and the storage row keeps no values.
                statFs = new StatFs(dirs[0].getPath());
            } catch (Exception ex) {
                try {
                    statFs = new StatFs(System.getenv("EXTERNAL_STORAGE"));
                } catch (Exception ex2) {
                    statFs = null;
                }
            }
            if (statFs != null) {
                long blockSize = statFs.getBlockSizeLong();
                float blockSizeKb = (float) blockSize / 1024;
                long blockTotal = statFs.getBlockCountLong();
                float blockTotalKb =  (float) blockTotal / 1024;
                long blockFree = statFs.getAvailableBlocksLong();
                float blockFreeKb = (float) blockFree / 1024;
                // Dividing block count and block size by 1024 each, multiplying them, and dividing
                // by 1024 again gives GB, rounded to two places. For example, 15000000 blocks of
                // 4096 bytes give 14648.4375 × 4 / 1024, about 57.22.
                float sizeGb = (float) (Math.round(((blockTotalKb * blockSizeKb) / 1024) * 100.0) / 100.0);
                float freeGb = (float) (Math.round(((blockFreeKb * blockSizeKb) / 1024) * 100.0) / 100.0);
                // Used is worked out from the rounded values, so the shown size minus the shown
                // free space equals used. For example, 57.22 total and 19.07 free give 38.15.
                float usedGb = (float) (Math.round((sizeGb - freeGb) * 100.0) / 100.0);

                deviceStorageImage.setImageResource(R.drawable.smartphone);
                deviceStorageText.setText(getResources().getString(R.string.device_storage));
                deviceStorageText.setTextColor(theme.textColorSecondary);
                LinearLayout.LayoutParams paramsUsed = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, (usedGb / sizeGb));
                LinearLayout.LayoutParams paramsFree = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, (1 - (usedGb / sizeGb)));
                deviceStorageTotalUsage.setBackgroundColor(theme.accentColor);
                deviceStorageTotalUsage.setLayoutParams(paramsUsed);
                deviceStorageTotalUsage.setTextColor(theme.textColorSecondary);
                deviceStorageTotalSize.setBackgroundColor(getResources().getColor(R.color.cffcccccc, null));
                deviceStorageTotalSize.setLayoutParams(paramsFree);
                deviceStorageTotalSize.setTextColor(theme.textColorSecondary);
                // Free space counts available blocks, the space the app can use, so the text reads
                // like "19.07 <free of> 57.22 <GB>".
                deviceStorageTotal.setText(freeGb + " " + getResources().getString(R.string.disk_gb_free_of) + " " + sizeGb + " " + getResources().getString(R.string.disk_gb));
                deviceStorageTotal.setTextColor(theme.textColorSecondary);
            }

            // SD card
            StatFs sdStatFs = null;
            try {
                File[] dirs = ContextCompat.getExternalFilesDirs(view.getContext(), null);
                // Entry 1 exists only when a second volume is present. A missing or unavailable
                // entry throws, and the two environment paths are then tried in turn. When every
                // source fails, sdStatFs stays null and the SD card row keeps no values.
                sdStatFs = new StatFs(dirs[1].getPath());
            } catch (Exception ex) {
                try {
                    sdStatFs = new StatFs(System.getenv("SECONDARY_STORAGE"));
                } catch (Exception ex2) {
                    try {
                        sdStatFs = new StatFs(System.getenv("EXTERNAL_SDCARD_STORAGE"));
                    } catch (Exception ex3) {
                        // No SD card available
                        sdStatFs = null;
                    }
                }
            }
            // The SD card uses the same block math and bar weights as device storage.
            if (sdStatFs != null) {
                long blockSize = sdStatFs.getBlockSizeLong();
                float blockSizeKb = (float) blockSize / 1024;
                long blockTotal = sdStatFs.getBlockCountLong();
                float blockTotalKb =  (float) blockTotal / 1024;
                long blockFree = sdStatFs.getAvailableBlocksLong();
                float blockFreeKb = (float) blockFree / 1024;
                float sizeGb = (float) (Math.round(((blockTotalKb * blockSizeKb) / 1024) * 100.0) / 100.0);
                float freeGb = (float) (Math.round(((blockFreeKb * blockSizeKb) / 1024) * 100.0) / 100.0);
                float usedGb = (float) (Math.round((sizeGb - freeGb) * 100.0) / 100.0);

                sdImage.setImageResource(R.drawable.sd_card);
                sdText.setText(getResources().getString(R.string.sd_memory_card));
                sdText.setTextColor(theme.textColorSecondary);
                LinearLayout.LayoutParams paramsUsed = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, (usedGb / sizeGb));
                LinearLayout.LayoutParams paramsFree = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, (1 - (usedGb / sizeGb)));
                sdTotalUsage.setBackgroundColor(theme.accentColor);
                sdTotalUsage.setLayoutParams(paramsUsed);
                sdTotalUsage.setTextColor(theme.textColorSecondary);
                sdTotalSize.setBackgroundColor(getResources().getColor(R.color.cffcccccc, null));
                sdTotalSize.setLayoutParams(paramsFree);
                sdTotalSize.setTextColor(theme.textColorSecondary);
                sdTotal.setText(freeGb + " " + getResources().getString(R.string.disk_gb_free_of) + " " + sizeGb + " " + getResources().getString(R.string.disk_gb));
                sdTotal.setTextColor(theme.textColorSecondary);
            }

            // RAM polling
            ExecutorService executorService = Executors.newFixedThreadPool(20);
            // RamMonitor runs on its own pool and posts updates until stopped is set. Its first
            // usage update is what reveals the monitor in local mode.
            executorService.execute(new RamMonitor());
            executorService.shutdown();

            // Get battery info
            batteryReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    try {
                        batteryLayout.setVisibility(View.VISIBLE);
                        // The level is treated as a percentage out of 100, and EXTRA_SCALE is not
                        // read. A missing level gives 0, so the bar is empty and the text shows
                        // 0%.
                        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                        LinearLayout.LayoutParams paramsLoad = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, ((float) level / 100));
                        LinearLayout.LayoutParams paramsFree = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, (1 - ((float) level / 100)));
                        batteryLoadBar.setLayoutParams(paramsLoad);
                        batteryFreeBar.setLayoutParams(paramsFree);
                        batteryText.setText(level + "%");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };

            if (getActivity() != null) {
                // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver is called with the
                // current level soon after registering, and then on every change.
                getActivity().registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            }
        } else {

            // Connect to the remote device
            ExecutorService executorService = Executors.newFixedThreadPool(20);
            // The connection runs on its own single-task pool, so onCreateView returns at once
            // with the scanning state showing.
            executorService.execute(new ConnectionTask(network, networkDevice));
            executorService.shutdown();
        }
        return view;
    }


    // Monitor class for RAM
    private class RamMonitor implements Runnable {

        /**
         * Local RAM readout: the total is read once, and then used and total every second from
         * ActivityManager.MemoryInfo until stopped is set.
         */
        @SuppressLint("SetTextI18n")
        private void updateRamTotal(long ramTotal) {
            ramImage.setImageResource(R.drawable.ram);
            ramTotalText.setText(ramTotal + " " + getResources().getString(R.string.ram_mb));
        }

        @SuppressLint("SetTextI18n")
        private void updateRamUsage(float ramUsed, float ramTotal) {
            // Each call also reveals the monitor, the RAM row and the disk list, because local
            // mode has no ReadyWaiter. The disk list stays empty here.
            scanningText.setVisibility(View.INVISIBLE);
            monitorLayout.setVisibility(View.VISIBLE);
            ramLayout.setVisibility(View.VISIBLE);
            disksList.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams paramsUsed = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, (ramUsed / ramTotal));
            LinearLayout.LayoutParams paramsFree = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, (1 - (ramUsed / ramTotal)));
            ramUsageBar.setLayoutParams(paramsUsed);
            ramFreeBar.setLayoutParams(paramsFree);
            ramUsageText.setText(getResources().getString(R.string.ram_usage) + " " + (int) ramUsed + " " + getResources().getString(R.string.mb));
        }

        /**
         * ActivityManager is fetched once, so if the fragment has no activity at this moment
         * nothing runs and the monitor stays hidden.
         */
        @Override
        public void run() {

            ActivityManager activityManager = null;

            if (getActivity() != null) {
                activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
            }

            if (activityManager != null) {
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(mi);
                // totalMem is in bytes, and dividing by 1024 twice gives MB, so 3000000000 bytes
                // show as 2861.
                final long ramTotal = mi.totalMem / 1024 / 1024;

                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> updateRamTotal(ramTotal));
                }

                while (!stopped) {
                    activityManager.getMemoryInfo(mi);
                    long ramFree = mi.availMem / 1024 / 1024;
                    long ramTotalTemp = mi.totalMem / 1024 / 1024;
                    // availMem is the memory the system reports as available, and used is
                    // everything else. For example, 2861 total with 1200 available gives 1661
                    // used.
                    final float ramUsed = ramTotalTemp - ramFree;
                    final float ramTotalTempFinal = ramTotalTemp;

                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> updateRamUsage(ramUsed, ramTotalTempFinal));
                    }

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }


    /**
     * List adapter over disk entries. Its list holds the entries as of the last refresh and
     * changes only on the UI thread, through updateDisks.
     */
    private class DiskAdapter extends BaseAdapter {

        private final ArrayList<Map.Entry<String, DiskInfo>> entries;
        private final Context context;
        private final int itemLayout;


        /**
         * The list is filled from the map once at construction, and after that only through
         * clearDisks and addDisks.
         */
        DiskAdapter(Context context, int itemLayout, Map<String, DiskInfo> disks) {
            this.context = context;
            this.itemLayout = itemLayout;
            entries = new ArrayList<>();
            this.entries.addAll(disks.entrySet());
        }

        /**
         * Appends without clearing, so updateDisks calls clearDisks first to make the list match
         * the map.
         */
        public void addDisks(Map<String, DiskInfo> disks) {
            this.entries.addAll(disks.entrySet());
        }

        public void clearDisks() {
            this.entries.clear();
        }

        @Override
        public Map.Entry<String, DiskInfo> getItem(int pos) {
            return entries.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @SuppressLint("SetTextI18n")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            DiskViewHolder holder;

            // A recycled row view carries its holder in its tag, so findViewById runs only when a
            // row is first inflated.
            if (convertView == null) {

                // The cast requires the adapter's context to be an Activity.
                convertView = ((Activity) context).getLayoutInflater().inflate(itemLayout, parent, false);
                holder = new DiskViewHolder();

                holder.diskIcon = convertView.findViewById(R.id.diskImageView);
                holder.nameText = convertView.findViewById(R.id.textViewDiskName);
                holder.usageBar = convertView.findViewById(R.id.textViewDiskUsage);
                holder.sizeBar = convertView.findViewById(R.id.textViewDiskSize);
                holder.freeTotalText = convertView.findViewById(R.id.textViewFreeTotal);

                convertView.setTag(holder);

            } else {
                holder = (DiskViewHolder) convertView.getTag();
            }

            Map.Entry<String, DiskInfo> disk = getItem(position);

            holder.diskIcon.setColorFilter(theme.iconColor);
            String name = String.valueOf(disk.getValue().getName());
            holder.nameText.setText(name);
            holder.nameText.setTextColor(theme.textColorSecondary);

            // The weights use the whole-number part of the total. For example, 465.8 total with
            // 120.3 free gives 345.5 used against 465, so weights of about 0.743 and 0.257, and a
            // text of 120 free of 465.
            float usedSize = (float) (disk.getValue().getTotal() - disk.getValue().getFree());
            int totalSize = disk.getValue().getTotal().intValue();

            LinearLayout.LayoutParams paramsUsed = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, (usedSize / totalSize));
            LinearLayout.LayoutParams paramsFree = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, (1 - (usedSize / totalSize)));
            holder.usageBar.setBackgroundColor(theme.accentColor);
            holder.usageBar.setTextColor(theme.textColorSecondary);
            holder.usageBar.setLayoutParams(paramsUsed);
            holder.sizeBar.setLayoutParams(paramsFree);
            holder.sizeBar.setTextColor(theme.textColorSecondary);

            String freeTotalText = disk.getValue().getFree().intValue() + " " + getResources().getString(R.string.disk_gb_free_of) + " " + totalSize + " " + getResources().getString(R.string.disk_gb);

            // Entries stored in MB, the small Linux volumes, switch to the MB strings. Their
            // numbers are already in MB.
            if (disk.getValue().getUnit().equals("MB")) {
                freeTotalText = disk.getValue().getFree().intValue() + " " + getResources().getString(R.string.disk_mb_free_of) + " " + totalSize + " " + getResources().getString(R.string.disk_mb);
            }

            holder.freeTotalText.setText(freeTotalText);
            holder.freeTotalText.setTextColor(theme.textColorSecondary);

            return convertView;
        }

        /**
         * Holds one inflated row's five views, attached to that row as its tag.
         */
        class DiskViewHolder {

            ImageView diskIcon;
            TextView nameText;
            TextView usageBar;
            TextView sizeBar;
            TextView freeTotalText;
        }
    }
}
