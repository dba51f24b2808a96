/*
 * Shows nearby Wi-Fi networks split into 2.4 GHz and 5 GHz bands, each with a list page and a
 * graph page in a four-page ViewPager. Once location permission is held, onCreate or
 * onRequestPermissionsResult creates the scan receiver and calls onWifiStateChanged, which
 * registers the receiver if Wi-Fi is on. The same path then starts a Handler loop that calls
 * startScan every three seconds. Each scan-results broadcast is parsed into ScanEntry objects and
 * sorted by band into results24 and results5, the lists handed to adapter24 and adapter5, and then
 * the page in view is refreshed. A connectivity receiver re-runs onWifiStateChanged, and a worker
 * thread animates the waiting text until results arrive or Wi-Fi goes off.
 */
package com.tools.netgel.netx;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import adapters.WifiAdapter;
import app.netx.AppComponent;
import app.netx.AppLog;
import enums.FrequencyBand;
import models.ScanEntry;

/**
 * The settings, theme and applyThemeAndLocale members used here are not declared in this class and
 * come from BaseDrawerFragmentActivity.
 */
public class WifiNetworksActivity extends BaseDrawerFragmentActivity {

    /**
     * Pager position counted from 1, so onCreate subtracts one and a value of 1 opens page 0, the
     * 2.4 GHz list.
     */
    private final int defaultPosition = 1;
    private final int defaultCount = 1;
    /**
     * Delay between startScan calls in the scan loop, which runs on the Handler created in
     * onCreate.
     */
    private final int scanIntervalMs = 3000;

    private WifiAdapter adapter24;
    private WifiAdapter adapter5;
    /**
     * Entries of the latest scan, one list per band. onReceive appends to these same lists, which
     * were given to adapter24 and adapter5 at construction, and then notifies the adapters.
     */
    private final ArrayList<ScanEntry> results24 = new ArrayList<>();
    private final ArrayList<ScanEntry> results5 = new ArrayList<>();
    /**
     * Static, so it is shared by every instance of this activity: at most one dots-animation
     * thread runs at a time, and a call to animateWaitingText while one runs does nothing.
     */
    private static final AtomicBoolean animationRunning = new AtomicBoolean();
    /**
     * Every register path checks this flag before registering, and every path that registers or
     * unregisters updates it, so the receiver is never registered twice.
     */
    private boolean wifiReceiverRegistered;
    private TextView textViewWifiEnable;
    private ViewPager viewPager;
    private WifiPagerAdapter pagerAdapter;
    private WifiScanReceiver wifiReceiver;
    private WifiManager wifiManager;
    /**
     * Both handler and scanResultsRunnable stay null until location permission is granted; release
     * and onRequestPermissionsResult read a null handler as meaning no scan loop is running.
     */
    private Handler handler;
    private Runnable scanResultsRunnable;
    private NetworkChangeReceiver networkChangeReceiver;

    /**
     * Registered for CONNECTIVITY_ACTION in onCreate, so Wi-Fi being switched on or off while the
     * screen is open re-evaluates the state. Exceptions are logged instead of leaving onReceive.
     */
    private class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                onWifiStateChanged();
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.log("WifiNetworksActivity.NetworkChangeReceiver.onReceive ERROR:", e.getMessage());
            }
        }
    }

    // Animates trailing dots on the text while the view stays visible
    private void animateWaitingText(final TextView view, final String waitingText) {
        Thread th = new Thread() {
            public void run() {
                try {
                    // The flag is claimed only here and freed after the loop. If another thread
                    // already holds it, this run returns at once.
                    if (animationRunning.compareAndSet(false, true)) {
                        // The loop ends once the view is no longer visible, for example after
                        // onDestroy or when results are shown, or when Wi-Fi is found disabled
                        // below.
                        while (view.getVisibility() == View.VISIBLE) {
                            // Before Android Q coarse location is checked and from Q on fine
                            // location, matching the requests in onCreate. The prompt and pager
                            // changes are posted to the UI thread because this code runs on a
                            // worker thread.
                            if (ContextCompat.checkSelfPermission(getApplicationContext(), Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? Manifest.permission.ACCESS_COARSE_LOCATION : Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                                runOnUiThread(() -> {
                                    textViewWifiEnable.setText(getResources().getString(R.string.enable_permission_wifi));
                                    textViewWifiEnable.setVisibility(View.VISIBLE);
                                    viewPager.setVisibility(View.INVISIBLE);
                                });
                            // A null wifiManager is treated like enabled Wi-Fi, so the dots keep
                            // going until onWifiStateChanged assigns it.
                            if (wifiManager == null || wifiManager.isWifiEnabled()) {
                                Thread.sleep(1000);
                                String message = waitingText;
                                // Each second the text moves one step through a four-step cycle,
                                // with leading spaces growing along with the dots. For a
                                // waitingText of "Scan" it goes "Scan" -> " Scan." -> "  Scan.."
                                // -> "   Scan..." -> "Scan". Any other text restarts the cycle at
                                // waitingText.
                                if (view.getText().equals(waitingText))
                                    message = " " + waitingText + ".";
                                else if (view.getText().equals(" " + waitingText + "."))
                                    message = "  " + waitingText + "..";
                                else if (view.getText().equals("  " + waitingText + ".."))
                                    message = "   " + waitingText + "...";
                                else if (view.getText().equals("   " + waitingText + "..."))
                                    message = waitingText;
                                // This copy is needed because message is reassigned, so the lambda
                                // cannot capture it.
                                String finalMessage = message;
                                runOnUiThread(() -> view.setText(finalMessage));
                            } else {
                                // wifiReceiverRegistered records whether wifiReceiver is
                                // registered. Checking it before every unregisterReceiver call
                                // avoids unregistering a receiver that is not registered.
                                if (wifiReceiverRegistered && wifiReceiver != null) {
                                    unregisterReceiver(wifiReceiver);
                                    wifiReceiverRegistered = false;
                                }
                                // Once Wi-Fi is found off, the enable prompt replaces the pager
                                // and the loop breaks, so the dots stop on that prompt.
                                runOnUiThread(() -> {
                                    textViewWifiEnable.setText(getResources().getString(R.string.wifi_enable));
                                    textViewWifiEnable.setVisibility(View.VISIBLE);
                                    viewPager.setVisibility(View.INVISIBLE);
                                });
                                break;
                            }
                        }
                        // Reached after either exit of the loop, freeing the flag for the next
                        // animateWaitingText call.
                        animationRunning.set(false);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        th.start();
    }

    // Registers or unregisters the scan receiver depending on whether WiFi is enabled
    private void onWifiStateChanged() {
        try {
            // The WifiManager is fetched on every call, so the field is set here before the scan
            // loop first uses it.
            wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                // With Wi-Fi on, the waiting text with dots is shown over a hidden pager. The
                // pager becomes visible again only when WifiScanReceiver receives a non-empty
                // result list.
                if (wifiManager.isWifiEnabled()) {
                    // wifiReceiver is null until permission is granted, so a connectivity
                    // broadcast before then registers nothing.
                    if (!wifiReceiverRegistered && wifiReceiver != null) {
                        registerReceiver(wifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                        wifiReceiverRegistered = true;
                    }
                    textViewWifiEnable.setVisibility(View.VISIBLE);
                    animateWaitingText(textViewWifiEnable, getResources().getString(R.string.wifi_scanning));
                    viewPager.setVisibility(View.INVISIBLE);
                } else {
                    // With Wi-Fi off, the scan receiver is removed so no more results arrive, and
                    // the enable-Wi-Fi prompt replaces the pager.
                    if (wifiReceiverRegistered && wifiReceiver != null) {
                        unregisterReceiver(wifiReceiver);
                        wifiReceiverRegistered = false;
                    }
                    textViewWifiEnable.setText(getResources().getString(R.string.wifi_enable));
                    textViewWifiEnable.setVisibility(View.VISIBLE);
                    viewPager.setVisibility(View.INVISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.log("WifiNetworksActivity.wifiStateChange ERROR:", e.getMessage());
        }
    }

    private void onBackClick(View view) {
        releaseAndFinish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // WifiPagerAdapter builds the pager's fragments with this screen's adapters, so after
        // rotation or a restore they are built anew instead of rebuilt from the saved state.
        super.onCreate(null);
        setContentView(R.layout.activity_wifi_networks);

        // Theme colors and language come from the app settings; theme must be read here because
        // every view set up below uses its colors.
        settings = AppComponent.getInstance(this);
        theme = settings.getThemeColors();
        String language = settings.getLanguage();
        applyThemeAndLocale(theme, language);

        ImageView imageViewClose = findViewById(R.id.imageViewBack);
        imageViewClose.setOnClickListener(v -> onBackClick(v));

        LinearLayout linearLayoutMain = findViewById(R.id.linearLayoutMain);
        linearLayoutMain.setBackgroundColor(theme.backgroundColor);

        TextView wifiType = findViewById(R.id.textViewWifiType);
        TextView wifiScanTitle = findViewById(R.id.textViewWifiScan);
        wifiScanTitle.setText(getResources().getString(R.string.wifiScan));

        // Each adapter is built over its band list. Both must exist before WifiPagerAdapter is
        // created, because its list fragments take them in their field initialisers.
        adapter24 = new WifiAdapter(this, results24, settings);
        adapter5 = new WifiAdapter(this, results5, settings);

        RelativeLayout layout = findViewById(R.id.relativeLayoutWifi);
        layout.setBackgroundColor(theme.backgroundColor);
        textViewWifiEnable = findViewById(R.id.textViewWifiEnable);
        textViewWifiEnable.setBackgroundColor(theme.backgroundColor);
        textViewWifiEnable.setTextColor(theme.textColor);
        // Starts the dots at once, so the screen shows activity before any scan result arrives.
        animateWaitingText(textViewWifiEnable, getResources().getString(R.string.wifi_scanning));

        LinearLayout linearLayout = findViewById(R.id.linearLayout);
        linearLayout.setBackgroundColor(theme.headerColor);
        pagerAdapter = new WifiPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.viewpager);
        viewPager.setAdapter(pagerAdapter);
        // Pages 0 and 1 are the 2.4 GHz list and graph, and pages 2 and 3 are the 5 GHz ones. The
        // title follows the leftmost page in view as reported by onPageScrolled, so it changes
        // while scrolling between pages 1 and 2, not only when a page is selected.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int page, float positionOffset, int positionOffsetPixels) {
                switch (page) {
                    case 0:
                    case 1:
                        wifiType.setText(getString(R.string.wifiScan24));
                        break;
                    case 2:
                    case 3:
                        wifiType.setText(getString(R.string.wifiScan5));
                        break;
                }
            }
            @Override
            public void onPageScrollStateChanged(int page) {}
            @Override
            public void onPageSelected(int page) {}
        });

        TabLayout tabLayout = findViewById(R.id.tabDots);
        // The dot tabs mirror the four pages of the adapter.
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(defaultPosition - 1);
        networkChangeReceiver = new NetworkChangeReceiver();
        // networkReceiverRegistered is set right after registering, so releaseAndFinish and
        // onDestroy only unregister what was actually registered.
        registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        networkReceiverRegistered = true;
        // Request code 1 is the code handled in onRequestPermissionsResult. Without permission,
        // only the request is made here, and the receiver, handler and scan loop are created later
        // when it is granted; with permission they are created now.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            else {
                // The receiver must exist before onWifiStateChanged runs, because that method
                // registers only a non-null receiver. It also assigns the wifiManager that the
                // runnable uses.
                wifiReceiver = new WifiScanReceiver(this);
                onWifiStateChanged();
                // The no-argument Handler binds to the looper of the current thread, here the main
                // thread, so each scan and each repost runs on the UI thread.
                handler = new Handler();
                scanResultsRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // The runnable reposts itself, so after the first direct run a scan is
                        // started every scanIntervalMs (3000 ms) until releaseAndFinish or
                        // onDestroy removes it.
                        wifiManager.startScan();
                        handler.postDelayed(this, scanIntervalMs);
                    }
                };
                // The first run is direct, so a scan starts immediately instead of after 3000 ms.
                scanResultsRunnable.run();
            }
        else
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            else {
                // Same startup as the pre-Q branch; only the permission that was checked differs.
                wifiReceiver = new WifiScanReceiver(this);
                onWifiStateChanged();
                handler = new Handler();
                scanResultsRunnable = new Runnable() {
                    @Override
                    public void run() {
                        wifiManager.startScan();
                        handler.postDelayed(this, scanIntervalMs);
                    }
                };
                scanResultsRunnable.run();
            }
    }

    /**
     * A boxed flag that is auto-unboxed in release. It starts false, so release skips this
     * receiver until onCreate has registered it.
     */
    private Boolean networkReceiverRegistered = Boolean.FALSE;

    /**
     * This is the exit path of the back arrow and back key. It unregisters both receivers and stops
     * the scan loop before finishing, so no broadcast or scan runs after the activity is gone.
     */
    private void releaseAndFinish() {
        release();
        WifiNetworksActivity.super.finish();
    }

    // Unregisters what is registered and stops the scan loop; the flags make a second call harmless.
    private void release() {
        if (wifiReceiverRegistered && wifiReceiver != null) {
            unregisterReceiver(wifiReceiver);
            wifiReceiverRegistered = false;
        }
        if (networkReceiverRegistered) {
            unregisterReceiver(networkChangeReceiver);
            networkReceiverRegistered = Boolean.FALSE;
        }
        // handler is null if permission was never granted, in which case there is no loop to stop.
        if (handler != null)
            handler.removeCallbacks(scanResultsRunnable);
    }

    // Rotation or the system can end the screen without releaseAndFinish, so the receivers, the
    // scan loop and the dots animation are released here as well.
    @Override
    protected void onDestroy() {
        release();
        // Hiding the text ends a running dots animation, which frees the flag for the next screen.
        textViewWifiEnable.setVisibility(View.GONE);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key is consumed with no action. Back releases and finishes in place of the
        // default handling, and any other key goes to the superclass.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                return true;
            case KeyEvent.KEYCODE_BACK:
                releaseAndFinish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Page order here fixes the indices used by the title listener and by WifiScanReceiver: 0 is
     * the 2.4 GHz list, 1 the 2.4 GHz graph, 2 the 5 GHz list and 3 the 5 GHz graph.
     */
    private class WifiPagerAdapter extends FragmentPagerAdapter {

        /**
         * The four fragments are created once with the adapter and reused. getItem(i) hands out the same
         * instances, so onReceive can cast and update them directly.
         */
        WifiListFragment fragmentWifi24 = new WifiListFragment(adapter24);
        WifiGraphFragment graph24Fragment = new WifiGraphFragment();
        WifiListFragment fragmentWifi5 = new WifiListFragment(adapter5);
        WifiGraphFragment graph5Fragment = new WifiGraphFragment();

        WifiPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Must match the four cases in getItem and the page indices used elsewhere.
            return 4;
        }

        @Override
        public Fragment getItem(int i) {
            switch (i) {
                case 0:
                    return fragmentWifi24;
                case 1:
                    return graph24Fragment;
                case 2:
                    return fragmentWifi5;
                case 3:
                    return graph5Fragment;
            }
            // Any index outside 0 to 3 falls back to the 2.4 GHz list.
            return fragmentWifi24;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 is used by every permission request in this class, both from onCreate and from
        // WifiScanReceiver.
        switch (requestCode) {
            case 1: {
                // The request counts as granted only if every entry is granted; an empty
                // grantResults array leaves this true.
                boolean isAllGranted = true;
                for (int result : grantResults)
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        isAllGranted = false;
                        break;
                    }
                // handler also works as a started flag, so a grant arriving while the loop already
                // runs, such as one from the request in WifiScanReceiver, starts nothing new.
                if (isAllGranted && handler == null) {
                    // This is the same startup sequence as in onCreate, run only while no scan loop
                    // runs yet. The receiver is created before onWifiStateChanged, which sets
                    // wifiManager before the first scan.
                    wifiReceiver = new WifiScanReceiver(this);
                    onWifiStateChanged();
                    handler = new Handler();
                    scanResultsRunnable = new Runnable() {
                        @Override
                        public void run() {
                            wifiManager.startScan();
                            handler.postDelayed(this, scanIntervalMs);
                        }
                    };
                    scanResultsRunnable.run();
                } else if (!isAllGranted) {
                    // On denial, the prompt text replaces the waiting text and a toast is shown;
                    // the pager visibility is left as it is.
                    textViewWifiEnable.setText(getResources().getString(R.string.enable_permission_wifi));
                    Toast.makeText(this, "Permission denied", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /*
     * Broadcast receiver for receiving WiFi scan results
     */
    private class WifiScanReceiver extends BroadcastReceiver {
        /**
         * Kept for permission requests, which need an Activity and not just the broadcast Context.
         */
        private final Activity activity;

        public WifiScanReceiver(Activity activity) {
            this.activity = activity;
        }

        /**
         * Builds a ScanEntry that holds the raw result, its channel and band, and the span of
         * spectrum it occupies; any value it cannot derive stays 0.
         */
        public ScanEntry parseScanResult(ScanResult scanResult) {
            FrequencyBand band;
            int channel = 0;
            int lowerEdge = 0;
            int centerFreq = 0;
            int upperEdge = 0;
            int secondLowerEdge = 0;
            int secondCenterFreq = 0;
            int secondUpperEdge = 0;
            // The band defaults to 2.4 GHz, so a frequency outside every range below is filed as
            // 2.4 GHz with channel 0.
            band = FrequencyBand.GHz24;
            // Map the frequency to its channel number and band
            int frequency = scanResult.frequency;
            // Channels are counted in 5 MHz steps from each range's base. For example, 2437 gives
            // (2437-2412)/5+1 = 6, 5200 gives (5200-5180)/5+36 = 40, and 5745 gives 149.
            if (frequency >= 2412 && frequency <= 2472)
                channel = (frequency - 2412) / 5 + 1;
            else if (frequency >= 5180 && frequency <= 5320) {
                channel = (frequency - 5180) / 5 + 36;
                band = FrequencyBand.GHz5;
            } else if (frequency >= 5500 && frequency <= 5720) {
                channel = (frequency - 5500) / 5 + 100;
                band = FrequencyBand.GHz5;
            } else if (frequency >= 5745 && frequency <= 5885) {
                channel = (frequency - 5745) / 5 + 149;
                band = FrequencyBand.GHz5;
            }
            // Compute the occupied spectrum edges from the channel width
            int frequencyBandWidth = scanResult.channelWidth;
            // A 20 MHz channel spans 10 MHz either side of the primary frequency, so 2437 gives
            // 2427 to 2447. Wider channels use centerFreq0 with half the width either side, so 80
            // MHz around 5210 gives 5170 to 5250.
            if (frequencyBandWidth == ScanResult.CHANNEL_WIDTH_20MHZ) {
                lowerEdge = frequency - 10;
                centerFreq = frequency;
                upperEdge = frequency + 10;
            } else if (frequencyBandWidth == ScanResult.CHANNEL_WIDTH_40MHZ) {
                centerFreq = scanResult.centerFreq0;
                lowerEdge = centerFreq - 20;
                upperEdge = centerFreq + 20;
            } else if (frequencyBandWidth == ScanResult.CHANNEL_WIDTH_80MHZ) {
                centerFreq = scanResult.centerFreq0;
                lowerEdge = centerFreq - 40;
                upperEdge = centerFreq + 40;
            } else if (frequencyBandWidth == ScanResult.CHANNEL_WIDTH_160MHZ) {
                centerFreq = scanResult.centerFreq0;
                lowerEdge = centerFreq - 80;
                upperEdge = centerFreq + 80;
            } else if (frequencyBandWidth == ScanResult.CHANNEL_WIDTH_80MHZ_PLUS_MHZ) {
                centerFreq = scanResult.centerFreq0;
                lowerEdge = centerFreq - 40;
                secondCenterFreq = scanResult.centerFreq1;
                secondLowerEdge = secondCenterFreq - 40;
                secondUpperEdge = secondCenterFreq + 40;
                upperEdge = centerFreq + 40;
            }
            ScanEntry scanEntry = new ScanEntry();
            scanEntry.setChannel(channel);
            scanEntry.setBand(band);
            scanEntry.setScanResult(scanResult);
            scanEntry.setStartFrequency(lowerEdge);
            scanEntry.setCenterFrequency(centerFreq);
            scanEntry.setEndFrequency(upperEdge);
            scanEntry.setSecondLowerEdge(secondLowerEdge);
            scanEntry.setSecondCenter(secondCenterFreq);
            scanEntry.setSecondUpperEdge(secondUpperEdge);
            return scanEntry;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The previous scan's display is cleared before the new results are added.
                adapter24.clear();
                adapter24.notifyDataSetChanged();
                adapter5.clear();
                adapter5.notifyDataSetChanged();
                // A missing fine location permission only triggers a request; the results are
                // still read below.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                // wifiManager was assigned by onWifiStateChanged before this receiver was
                // registered.
                List<ScanResult> wifiScanList = wifiManager.getScanResults();
                for (ScanResult result : wifiScanList) {
                    ScanEntry scanEntry = parseScanResult(result);
                    // Each result goes to one band list, chosen by the band that parseScanResult
                    // assigned.
                    if (scanEntry.getBand() == FrequencyBand.GHz24)
                        results24.add(scanEntry);
                    else if (scanEntry.getBand() == FrequencyBand.GHz5)
                        results5.add(scanEntry);
                }
                // When no networks are found at all, the waiting message stays over a hidden
                // pager, centred at 15 sp in the secondary text color.
                if (wifiScanList.size() == 0) {
                    viewPager.setVisibility(View.INVISIBLE);
                    textViewWifiEnable.setVisibility(View.VISIBLE);
                    textViewWifiEnable.setBackgroundColor(theme.backgroundColor);
                    textViewWifiEnable.setGravity(Gravity.CENTER);
                    textViewWifiEnable.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    textViewWifiEnable.setText(getResources().getString(R.string.wifi_scanning));
                    textViewWifiEnable.setTextColor(theme.textColorSecondary);
                } else {
                    viewPager.setVisibility(View.VISIBLE);
                    textViewWifiEnable.setVisibility(View.INVISIBLE);
                    adapter24.notifyDataSetChanged();
                    adapter5.notifyDataSetChanged();
                    // Only the page in view is refreshed. Graph pages get the pager's pixel size
                    // and the frequency range to draw, which matches the channel ranges mapped in
                    // parseScanResult: 2412 to 2472 MHz and 5180 to 5885 MHz.
                    int selectedPage = viewPager.getCurrentItem();
                    if (selectedPage == 0)
                        ((WifiListFragment) pagerAdapter.getItem(0)).updateEmptyView(results24);
                    if (selectedPage == 1) {
                        WifiGraphFragment graph24Fragment = (WifiGraphFragment) pagerAdapter.getItem(1);
                        graph24Fragment.drawGraph(FrequencyBand.GHz24, results24, viewPager.getWidth(), viewPager.getHeight(), 2412, 2472);
                    }
                    if (selectedPage == 2)
                        ((WifiListFragment) pagerAdapter.getItem(2)).updateEmptyView(results5);
                    if (selectedPage == 3) {
                        WifiGraphFragment graph5Fragment = (WifiGraphFragment) pagerAdapter.getItem(3);
                        graph5Fragment.drawGraph(FrequencyBand.GHz5, results5, viewPager.getWidth(), viewPager.getHeight(), 5180,5885);
                    }
                }
            } catch (Exception e) {
                // Any exception is logged so that it does not leave onReceive.
                e.printStackTrace();
                AppLog.log("WifiNetworksActivity.WifiScanReceiver.onReceive ERROR:", e.getMessage());
            }
        }
    }
}
