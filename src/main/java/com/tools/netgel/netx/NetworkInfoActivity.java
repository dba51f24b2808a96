/*
 * Shows the current connection's details with live graphs of download rate, upload rate and Wi-Fi
 * or cellular signal strength, each redrawn about every half second or more. onCreate binds and
 * themes the views, registers a connectivity receiver, builds networkDetails from settings, and
 * posts updateNetworkState and startTrafficGraphs so they run after layout has given the graph
 * views a size. updateNetworkState relabels the shared detail rows for Wi-Fi, mobile or tethering,
 * restarts the signal graph task and starts a thread that fetches the external IP. Each graph task
 * loops on an executor thread, samples one value per pass and queues the drawing on the UI thread,
 * where the stored segments are repainted and shifted left. The tasks loop until cancelled from
 * stopAndFinish, updateNetworkState or onDestroy.
 */
package com.tools.netgel.netx;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import app.netx.AppLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import models.AndroidDevice;
import models.Network;
import enums.ConnectionType;

import org.json.JSONObject;

public class NetworkInfoActivity extends BaseDrawerFragmentActivity {

    /**
     * Chooses what a graph task samples: RX and TX pick the traffic direction for
     * TrafficGraphTask, while WifiStrength and CellStrength pick the signal source for
     * SignalStrengthGraphTask.
     */
    private enum GraphType {
        RX, TX, WifiStrength, CellStrength
    }

    /**
     * Written by the signal task's background loop on every sample and read by its drawFrame on
     * the UI thread to decide which of the LAC, CID, latitude and longitude rows show. When all
     * three are false, as for a phone type other than GSM or CDMA, drawFrame leaves those rows as
     * they were.
     */
    private Boolean isWifi = false, isGsm = false, isCdma = false;
    /**
     * Built at the end of onCreate from settings. It supplies the name, frequency, gateway,
     * netmask and DNS values shown, and carries the external IP, which ExternalIpFetcher fills in
     * and updateNetworkState resets to null when the connection drops.
     */
    private Network networkDetails;

    private TextView noConnectionText = null;
    private ScrollView scrollView = null;
    private ImageView localIcon = null, typeIcon = null;
    private ImageView wireRight = null;
    private TextView localDeviceNameView = null, blankText = null, downloadValue = null, uploadValue = null, signalValue = null;
    private TextView localIpValue = null, externalIpValue = null, typeValue = null, typeLabel = null, frequencyValue = null;
    private TextView phoneTypeLabel = null, phoneTypeValue = null, gatewayMccLabel = null, gatewayMccValue = null;
    private TextView preferredDnsLacLabel = null, alternateDnsCidLabel = null, preferredDnsLacValue = null, alternateDnsCidValue = null;
    private TextView subnetMncLabel = null, subnetMncValue = null, longitudeLabel = null, latitudeLabel = null, longitudeValue = null, latitudeValue = null;
    private LinearLayout rssiLayout = null, phoneTypeLayout = null, latitudeLayout = null, longitudeLayout = null, lacLayout = null, cidLayout = null;
    private ImageView downloadGraph = null, uploadGraph = null, signalGraph = null;

    /**
     * Kept so cancelGraphTasks can stop them; each task's loop only ends when isCancelled turns
     * true.
     */
    private TrafficGraphTask txGraphTask = null;
    private TrafficGraphTask rxGraphTask = null;
    /**
     * Replaced on every updateNetworkState call for Wi-Fi or mobile; the previous task is
     * cancelled at the start of that method before a new one is created.
     */
    private SignalStrengthGraphTask signalGraphTask = null;
    /**
     * Created in onCreate and shut down in onDestroy. Each graph task holds one of its threads for
     * as long as its loop runs.
     */
    private Executor executor = null;
    /**
     * Latest cellular signal in dBm, written by the phone state listener thread and read once per
     * pass by the cell graph loop. It stays 0 until the first callback stores a value, so the
     * first frames can read "0 dBm".
     */
    private int signalDbm = 0;

    /**
     * Tracks whether networkReceiver is registered so register and unregister calls pair up:
     * onCreate and onResume set it, onPause and stopAndFinish clear it.
     */
    private Boolean receiverRegistered = false;
    private NetworkChangeReceiver networkReceiver = null;

    // layout buttons methods
    private void onBackClick(View v) {

        // The toolbar back image and the hardware back key both end the screen through
        // stopAndFinish.
        stopAndFinish();
    }

    private void stopAndFinish() {

        // Cancelling first stops the graph loops before the screen goes away; the receiver flag is
        // cleared so the onPause that follows finish skips a second unregister.
        cancelGraphTasks();

        if (receiverRegistered) {
            unregisterReceiver(networkReceiver);
            receiverRegistered = false;
        }

        finish();
    }

    /**
     * Runs on the UI thread after the first layout and again for each connectivity broadcast. It
     * cancels the running signal task, then either shows the no-connection message or fills the
     * local device block, relabels the shared rows for the connection type and starts the matching
     * signal graph. Any exception, such as an empty address list, is logged and the remaining
     * steps are skipped.
     */
    private void updateNetworkState() {

        try {

            // Cancelled in every case, so a lost connection or a switch to tethering stops the
            // signal graph, while Wi-Fi and mobile start a fresh one further down.
            if (signalGraphTask != null)
                signalGraphTask.cancel(true);

            ConnectionType connType = settings.getConnectionType();
            // With no connection the details are hidden behind the message, and no signal graph is
            // restarted.
            if (connType == ConnectionType.NoConnection) {

                noConnectionText.setVisibility(View.VISIBLE);
                scrollView.setVisibility(View.INVISIBLE);
                // Resetting the address lets ExternalIpFetcher query again after reconnecting,
                // because its loop only runs while the address is null.
                if(networkDetails!=null)
                networkDetails.setExternalIp(null);
                return;
            }

            noConnectionText.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);

            // A new fetcher thread starts on every call; when an address is already stored its
            // loop condition fails at once and the thread ends without a request.
            new ExternalIpFetcher().start();

            // The first entry of the local device's address list is shown here and is also used as
            // the gateway when tethering; an empty list throws and lands in the catch below.
            AndroidDevice localDevice = settings.getAndroidDevice(-1);
            localIcon.setImageResource(settings.getDeviceIcon(localDevice.getIconType()).getResourceId());
            localIpValue.setText(localDevice.getIpAddresses().get(0));
            blankText.setText("\n\n");
            String deviceName;

            if (localDevice.getHostName() != null && !localDevice.getHostName().isEmpty())
                deviceName = localDevice.getDisplayName();
            else if (localDevice.getAlias() != null && !localDevice.getAlias().isEmpty())
                deviceName = localDevice.getAlias();
            else if (localDevice.getVendor() != null && !localDevice.getVendor().isEmpty())
                deviceName = localDevice.getVendor();
            else if (localDevice.getMdnsName() != null && !localDevice.getMdnsName().isEmpty()) {
                String mdnsAddr = localDevice.getMdnsName().replace("-",".");
                if (!localDevice.getIpAddresses().get(0).equals(mdnsAddr))
                    deviceName = localDevice.getMdnsName();
                else
                    deviceName = "";
            }
            else
                deviceName = localDevice.getDisplayName();

            localDeviceNameView.setText(deviceName);
            // The same four label and value rows serve both kinds of link: Wi-Fi labels them
            // gateway, subnet mask, preferred and alternate DNS, mobile labels them MCC, MNC, LAC
            // and CID. The signal task's drawFrame writes the values on each frame.
            if (connType == ConnectionType.Wifi) {
                startSignalGraph(GraphType.WifiStrength);
                typeIcon.setImageResource(R.drawable.router_wifi);
                typeIcon.setColorFilter(theme.iconColor);

                phoneTypeLayout.setVisibility(View.GONE);
                gatewayMccLabel.setText(getResources().getString(R.string.gateway));
                subnetMncLabel.setText(getResources().getString(R.string.subnet_mask));
                preferredDnsLacLabel.setText(getResources().getString(R.string.preferred_dns));
                alternateDnsCidLabel.setText(getResources().getString(R.string.alternate_dns));

            }

            // Mobile also shows the phone type row and sets the latitude and longitude labels;
            // which of those rows stay visible is decided per frame in drawFrame from isGsm and
            // isCdma.
            if (connType == ConnectionType.Mobile) {

                startSignalGraph(GraphType.CellStrength);
                typeIcon.setImageResource(R.drawable.tower);
                typeIcon.setColorFilter(theme.iconColor);
                phoneTypeLayout.setVisibility(View.VISIBLE);
                phoneTypeLabel.setText(getResources().getString(R.string.phone_type));
                gatewayMccLabel.setText(getResources().getString(R.string.mcc));
                subnetMncLabel.setText(getResources().getString(R.string.mnc));
                preferredDnsLacLabel.setText(getResources().getString(R.string.lac));
                latitudeLabel.setText(getResources().getString(R.string.latitude));
                longitudeLabel.setText(getResources().getString(R.string.longitude));
                alternateDnsCidLabel.setText(getResources().getString(R.string.cid));

            }

            if (connType == ConnectionType.Tethering) {

                typeIcon.setImageResource(R.drawable.tethering);
                typeIcon.setColorFilter(null);
                phoneTypeLayout.setVisibility(View.GONE);
                typeValue.setText(null);
                gatewayMccLabel.setText(getResources().getString(R.string.gateway));
                gatewayMccValue.setText(localDevice.getIpAddresses().get(0));
                subnetMncLabel.setText(getResources().getString(R.string.subnet_mask));
                subnetMncValue.setText("255.255.255.0");
                lacLayout.setVisibility(View.GONE);
                cidLayout.setVisibility(View.GONE);
            }

            // An address kept from an earlier fetch is shown at once; a newly fetched one arrives
            // later through showExternalIp.
            if (networkDetails.getExternalIp() != null)
                externalIpValue.setText(networkDetails.getExternalIp());

        } catch (Exception e) {
            e.printStackTrace();
            AppLog.log("NetworkInfoActivity.networkStateChange ERROR:", e.getMessage());
        }
    }

    /**
     * Samples Wi-Fi RSSI or cellular dBm in a loop on an executor thread and hands each sample to
     * drawFrame on the UI thread, which also fills the detail rows. For cellular it starts an
     * extra thread that owns a Looper and a PhoneStateListener; the listener writes signalDbm and
     * the main loop reads it. When the loop ends the Looper is quit, which lets that thread
     * unregister the listener and finish.
     */
    @SuppressLint("StaticFieldLeak")
    class SignalStrengthGraphTask extends AsyncTask<Void, Void, Void> {

        /**
         * Receives the "N dBm" text for each frame.
         */
        private final TextView detailLabel;
        private final ImageView graphView;
        /**
         * Sizes are read once at construction, so a view that has not been laid out gives 0 and
         * the task returns at once with no graph.
         */
        private final Integer graphWidth;
        private final Integer graphHeight;
        private final Bitmap graphBitmap;
        private final Canvas graphCanvas;
        private final Paint linePaint;
        private final Paint baseLinePaint;
        private final Paint fillPaint;
        private final GraphType graphType;
        // The cell listener thread's Looper, quit when the task ends.
        private volatile Looper listenerLooper;

        SignalStrengthGraphTask(TextView detailLabel, ImageView graphView, Bitmap graphBitmap, Canvas graphCanvas, Paint linePaint, Paint baseLinePaint, Paint fillPaint, GraphType graphType) {

            this.detailLabel = detailLabel;
            this.graphView = graphView;
            this.graphWidth = graphView.getWidth();
            this.graphHeight = graphView.getHeight();
            this.graphBitmap = graphBitmap;
            this.graphCanvas = graphCanvas;
            this.linePaint = linePaint;
            this.baseLinePaint = baseLinePaint;
            this.fillPaint = fillPaint;
            this.graphType = graphType;
        }

        // map a dBm value to a y coordinate inside the graph
        private int signalToY(int signal, int height) {

            // With h = height, incY is h/8 and incdBm is h/80, and the last term h - incY*8 is 0,
            // so the result is (-signal - 20) * h / 80: -20 dBm maps to y 0 at the top and -100
            // dBm to y h. For h = 80, -60 dBm gives (60 - 20) * 1 = 40. Callers pass graphHeight -
            // 25, so y h is the zero level 5 px above the base line.
            double incY = ((double) height / 8);
            double incdBm = incY / 10;
            return (int) ((-signal - 20) * incdBm + (height - incY * 8));
        }

        /**
         * Runs on the UI thread for each sample: sets row visibility from the type flags, writes
         * every detail text, then clears the bitmap and redraws the base line and all segments
         * including the new one. A null argument leaves its TextView empty, except signalType,
         * where null keeps the previous text.
         */
        private void drawFrame(String signalType, String signalStrength, String cid, String phoneType, String latitude, String longitude,
                               String gatewayMcc, String subnetMnc, String preferredDnsLac, List<GraphSegment> segments, int x1, int y1, int x2, int y2) {

            if (isWifi || isGsm){
                lacLayout.setVisibility(View.VISIBLE);
                cidLayout.setVisibility(View.VISIBLE);
                latitudeLayout.setVisibility(View.GONE);
                longitudeLayout.setVisibility(View.GONE);
            }else if(isCdma){
                lacLayout.setVisibility(View.GONE);
                cidLayout.setVisibility(View.VISIBLE);
                latitudeLayout.setVisibility(View.VISIBLE);
                longitudeLayout.setVisibility(View.VISIBLE);
            }
            typeLabel.setText(networkDetails.getName());
            // A negative frequency hides the label; values below 5000 show "2.4 GHz" and anything
            // else "5 GHz", so 2437 gives "2.4 GHz" and 5180 gives "5 GHz".
            if(networkDetails.getFrequency() < 0){
                frequencyValue.setVisibility(View.INVISIBLE);
            }else{
                frequencyValue.setVisibility(View.VISIBLE);
                String frq;
                if(networkDetails.getFrequency() < 5000)
                    frq = "2.4 GHz";
                else
                    frq = "5 GHz";
                frequencyValue.setText(frq);
            }
            if(signalType != null) typeValue.setText(signalType);
            detailLabel.setText(signalStrength);
            alternateDnsCidValue.setText(cid);
            phoneTypeValue.setText(phoneType);
            latitudeValue.setText(latitude);
            longitudeValue.setText(longitude);
            gatewayMccValue.setText(gatewayMcc);
            subnetMncValue.setText(subnetMnc);
            preferredDnsLacValue.setText(preferredDnsLac);

            // The whole graph is repainted from the segment list on each frame, so the bitmap is
            // cleared first.
            graphBitmap.eraseColor(Color.TRANSPARENT);

            // draw base line
            graphCanvas.drawLine(graphView.getWidth(), graphView.getHeight() - 25 + 5, 0, graphView.getHeight() - 25 + 5, baseLinePaint);
            // The new segment covers the last 10 px at the right edge, from the previous sample's
            // y to this one's; it is drawn there and then shifted with the rest.
            segments.add(new GraphSegment(x1, y1, x2, y2));

            // Draw all the segments for the graph
            for (GraphSegment segment : segments) {

                // Each segment draws its line plus a filled four-sided path down to the base line
                // at height - 20, which gives the shaded area under the curve.
                graphCanvas.drawLine(segment.startX, segment.startY, segment.endX, segment.endY, linePaint);
                Path path = new Path();
                path.moveTo(segment.startX, segment.startY);
                path.lineTo(segment.startX, segment.startY);
                path.lineTo(segment.endX, segment.endY);
                path.lineTo(segment.endX, graphView.getHeight() - 25 + 5);
                path.lineTo(segment.startX, graphView.getHeight() - 25 + 5);
                graphCanvas.drawPath(path, fillPaint);

                // Move the segments to the left for next update
                segment.startX = segment.startX - 10;
                // Every segment moves 10 px left after being drawn. On a 300 px wide graph a
                // segment added at 290 to 300 is drawn at 280 to 290 on the next frame and has
                // passed x 0 after 30 frames; it stays in the list afterwards.
                segment.endX = segment.endX - 10;
                // update the canvas
                graphView.invalidate();
            }
        }

        /**
         * The segment list is created here but only read and changed inside drawFrame on the UI
         * thread. x1 and y1 carry the previous sample's end point into the next segment.
         */
        @Override
        protected Void doInBackground(Void... voids) {

            // Create all the segments for this graph
            ArrayList<GraphSegment> segments;
            // Set x1 point to two points for each read so we can make a
            // line with two x points
            int x1, y1;

            TelephonyManager telephonyManager;

            try {
                segments = new ArrayList<>();

                if (graphWidth == 0) return null;
                if (graphHeight == 0) return null;

                // The first segment starts 10 px left of the right edge at graphHeight - 25, the
                // zero level 5 px above the base line.
                x1 = graphWidth - 10;
                y1 = graphHeight - 25;

                telephonyManager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {

                    // Cellular readings come from a listener callback, not from polling, so a
                    // separate thread owns the Looper the listener needs; the loop below only
                    // reads the value that thread stores.
                    if (graphType == GraphType.CellStrength) {

                        final TelephonyManager finalTelephonyManager = telephonyManager;
                        Runnable listenPhoneStateUpdate = new Runnable() {

                            // The for body ends in an unconditional break, so it runs once; the
                            // 500 ms sleep delays registration, and an interrupt only cuts that
                            // sleep short.
                            public void run() {
                                // Looper.prepare gives this thread a Looper, so the listener
                                // created below delivers its callbacks here. Looper.loop then
                                // blocks the thread while callbacks arrive, until the task ends
                                // and quits the Looper; the listener is then removed and the
                                // thread ends.
                                for (; ; ) {
                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    Looper.prepare();
                                    // Published through the volatile field so the end of
                                    // doInBackground, on another thread, can quit this Looper.
                                    listenerLooper = Looper.myLooper();
                                    // Signal Strength stuff
                                    PhoneStateListener signalPhoneStateListener = new PhoneStateListener() {
                                        @Override
                                        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                                            super.onSignalStrengthsChanged(signalStrength);
                                            try {
                                                int signalStrengthValue;
                                                // On Android Q and later every entry in the list is
                                                // checked and whichever GSM, WCDMA, TD-SCDMA or LTE
                                                // entry comes last sets signalDbm; entries of other
                                                // kinds leave the previous value in place.
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                                    List<CellSignalStrength> cellSignalStrengths =
                                                            signalStrength.getCellSignalStrengths();
                                                    for (CellSignalStrength cellSignalStrength : cellSignalStrengths) {
                                                        if (cellSignalStrength instanceof CellSignalStrengthGsm) {
                                                            signalDbm = cellSignalStrength.getDbm();
                                                        }
                                                        if (cellSignalStrength instanceof CellSignalStrengthWcdma) {
                                                            signalDbm = cellSignalStrength.getDbm();
                                                        }
                                                        if (cellSignalStrength instanceof CellSignalStrengthTdscdma) {
                                                            signalDbm = cellSignalStrength.getDbm();
                                                        }
                                                        if (cellSignalStrength instanceof CellSignalStrengthLte) {
                                                            signalDbm = cellSignalStrength.getDbm();
                                                        }
                                                    }

                                                } else {
                                                    // Before Q, on LTE the value is read at a fixed
                                                    // position of the space-separated text form of
                                                    // SignalStrength and kept only when below -2.
                                                    // Otherwise the GSM ASU value is converted as 2 *
                                                    // asu - 113, so asu 20 gives -73 dBm, and a value of
                                                    // 99 is skipped.
                                                    String[] parts = signalStrength.toString().split(" ");
                                                    int dbmIndex;
                                                    if (finalTelephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE) {

                                                        dbmIndex = 9;
                                                        signalStrengthValue = Integer.parseInt(parts[dbmIndex]);
                                                        if(signalStrengthValue < -2) signalDbm = signalStrengthValue;

                                                    } else if (signalStrength.getGsmSignalStrength() != 99) {
                                                        signalStrengthValue = (2 * signalStrength.getGsmSignalStrength()) - 113;
                                                        signalDbm = signalStrengthValue;

                                                    }

                                                }

                                            } catch (Exception e) {
                                                // A parse or index failure is only printed, so
                                                // signalDbm keeps its last value for the next frame.
                                                e.printStackTrace();
                                            }
                                        }
                                    };
                                    finalTelephonyManager.listen(signalPhoneStateListener,
                                            PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
                                    // If the task was cancelled during the sleep the Looper is not
                                    // entered, so the listener is removed straight away.
                                    if (!isCancelled()) Looper.loop();
                                    finalTelephonyManager.listen(signalPhoneStateListener, PhoneStateListener.LISTEN_NONE);
                                    break;
                                }
                            }
                        };
                        // This thread is not taken from the executor; it ends once the Looper is
                        // quit and the listener removed.
                        Thread t = new Thread(listenPhoneStateUpdate);
                        t.start();
                    }
                }

                // Continue updating the graph as long as this task is active
                do {
                    // Reset on every pass so a failed lookup shows an empty field. action names
                    // the last step reached and is appended to the error logs; most labels are set
                    // after their call, so a log usually names the step completed just before the
                    // failing one.
                    String signalStrength = null, type = null, phoneType = null, latitude = null, longitude = null,
                            gatewayMcc = null, subnetMnc = null, preferredDnsLac = null, cid = null, action = "";
                    try {

                        // The zero level is the default, so a failed sample plots a point at the
                        // base line.
                        int y2 = graphHeight - 25;

                        if (graphType == GraphType.CellStrength) {
                            // Reset per sample; the switch below sets isGsm or isCdma, and any
                            // other phone type leaves all three false.
                            isWifi = isGsm = isCdma = false;
                            action = "create signalPhoneStateListener";
                            try {

                                // A null active network makes getSubtypeName throw; the catch
                                // below logs it and the frame is drawn with the default values.
                                NetworkInfo networkMobileInfo = ((ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                                action = "create networkMobileInfo";
                                CellLocation.requestLocationUpdate();
                                type = networkMobileInfo.getSubtypeName();
                                signalStrength = signalDbm + " dBm";
                                // The operator string starts with a three-digit MCC followed by
                                // the MNC, and parseInt drops leading zeros: "310026" gives MCC
                                // "310" and MNC "26". A string shorter than three characters
                                // throws and is caught below.
                                String networkOperator = telephonyManager.getNetworkOperator();
                                action = "network operator is " + networkOperator;
                                if (networkOperator != null) {
                                    gatewayMcc = String.valueOf(Integer.parseInt(networkOperator.substring(0, 3)));
                                    subnetMnc = String.valueOf(Integer.parseInt(networkOperator.substring(3)));
                                }
                                switch (telephonyManager.getPhoneType()) {

                                    // GSM fills the LAC and CID rows, and a value of -1 for either
                                    // is shown as the not-available text. A null cell location
                                    // throws and is caught below.
                                    case TelephonyManager.PHONE_TYPE_GSM:
                                        isGsm = true;
                                        phoneType = "GSM";
                                        action = "phone type " + phoneType;
                                        GsmCellLocation gsmLocation = (GsmCellLocation) telephonyManager.getCellLocation();
                                        int lac = gsmLocation.getLac();
                                        action = "get lac";
                                        int cellId = gsmLocation.getCid();
                                        action = "get cid";
                                        preferredDnsLac = String.valueOf(lac);
                                        cid = String.valueOf(cellId);
                                        if (lac == -1)
                                            preferredDnsLac = getResources().getString(R.string.not_available);
                                        if (cellId == -1)
                                            cid = getResources().getString(R.string.not_available);
                                        break;

                                    // CDMA fills latitude, longitude and base station id;
                                    // Integer.MAX_VALUE for a coordinate and -1 for the id are
                                    // shown as the not-available text.
                                    case TelephonyManager.PHONE_TYPE_CDMA:
                                        isCdma = true;
                                        phoneType = "CDMA";
                                        action = "phone type " + phoneType;
                                        CdmaCellLocation cdmaLocation = (CdmaCellLocation) telephonyManager.getCellLocation();
                                        int latit = cdmaLocation.getBaseStationLatitude();
                                        action = "get latitude";
                                        int longit = cdmaLocation.getBaseStationLongitude();
                                        action = "get longitude";
                                        int baseStationId = cdmaLocation.getBaseStationId();
                                        action = "get cell ID";
                                        latitude = String.valueOf(latit);
                                        longitude = String.valueOf(longit);
                                        cid = String.valueOf(baseStationId);
                                        if (latit == Integer.MAX_VALUE)
                                            latitude = getResources().getString(R.string.not_available);
                                        if (longit == Integer.MAX_VALUE)
                                            longitude = getResources().getString(R.string.not_available);
                                        if (baseStationId == -1)
                                            cid = getResources().getString(R.string.not_available);
                                        break;

                                }
                                // Adding 10 shifts the cellular scale by 10 dBm against Wi-Fi:
                                // with h = 80, -70 dBm is plotted as -60, giving y 40, the spot
                                // where Wi-Fi would plot -60.
                                y2 = signalToY(signalDbm + 10, graphHeight - 25);

                            } catch (Exception ex) {
                                ex.printStackTrace();
                                AppLog.log("NetworkInfoActivity.SignalStrengthGraphTask.doInBackground.enSignal.CellStrength ERROR:", ex.getMessage() + "/" + action);
                            }

                        }
                        // The 500 ms sleep here plus the one at the end of the loop gives Wi-Fi
                        // about one frame a second, against one per half second for cellular.
                        if (graphType == GraphType.WifiStrength) {
                            isWifi = true;
                            isGsm = isCdma = false;
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            action = "enSignal.WifiStrength";
                            try {

                                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                                action = "create wifiManager";
                                if (wifiManager != null) {

                                    WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                                    action = "create wifiInfo";
                                    int wifiStrength = connectionInfo.getRssi();
                                    action = "get wifi signal in dBm";
                                    type = connectionInfo.getLinkSpeed() + " Mbps";
                                    action = "get wifi speed";
                                    signalStrength = wifiStrength + " dBm";
                                    gatewayMcc = networkDetails.getGateway();
                                    action = "get gateway";
                                    subnetMnc = networkDetails.getNetmask();
                                    action = "get subnet";
                                    preferredDnsLac = networkDetails.getDns();
                                    action = "get preferred DNS";
                                    if (networkDetails.getAlternateDns() != null && !networkDetails.getAlternateDns().equals(""))
                                        cid = networkDetails.getAlternateDns();
                                    else cid = "0.0.0.0";
                                    // For example RSSI -50 with h = 80 gives y (50 - 20) * 1 = 30.
                                    y2 = signalToY(wifiStrength, graphHeight - 25);
                                    action = "get preferred DNS";
                                }

                            } catch (Exception ex) {
                                ex.printStackTrace();
                                AppLog.log("NetworkInfoActivity.SignalStrengthGraphTask.doInBackground.enSignal.WifiStrength ERROR:", ex.getMessage() + "/" + action);
                            }
                        }

                        // Draw on the GRAPHS
                        int xx1 = x1, yy1 = y1, xx2 = graphWidth, yy2 = y2;
                        // Copies into locals that are never reassigned, because the lambda can
                        // only capture effectively final variables and the loop variables are
                        // reassigned within the pass.
                        String drawType = type, drawSignal = signalStrength, drawCid = cid, drawPhoneType = phoneType,
                                drawLatitude = latitude, drawLongitude = longitude, drawGatewayMcc = gatewayMcc,
                                drawSubnetMnc = subnetMnc, drawPreferredDnsLac = preferredDnsLac;
                        // The drawing is queued, not awaited, so the loop may take its next sample
                        // before the UI thread has drawn this one.
                        NetworkInfoActivity.this.runOnUiThread(() -> drawFrame(drawType, drawSignal, drawCid, drawPhoneType, drawLatitude, drawLongitude, drawGatewayMcc, drawSubnetMnc,
                                drawPreferredDnsLac, segments, xx1, yy1, xx2, yy2));
                        // The next segment starts where this one ends; the x stays graphWidth - 10
                        // because drawFrame moves every segment left by 10 before the next is
                        // added.
                        x1 = graphWidth - 10;
                        y1 = y2;
                        try {
                            // .5 sec delay then repeat the Stats Grab/Draw
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppLog.log("NetworkInfoActivity.SignalStrengthGraphTask.doInBackground ERROR:", e.getMessage() + "/" + action);
                    }
                } while (!isCancelled());
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.log("NetworkInfoActivity.SignalStrengthGraphTask.doInBackground ERROR:", e.getMessage());

            }
            // Quitting makes Looper.loop return in the listener thread, which then unregisters the
            // listener and ends. It runs after a cancelled loop and after a caught exception
            // alike.
            if (listenerLooper != null) listenerLooper.quit();
            return null;
        }
    }

    /**
     * Measures the device's total received or sent bytes over a 500 ms window, writes the rate as
     * text and plots it on its own bitmap. Each pass queues a NetworkInfoRunnable on the UI thread
     * with the speed, the segment list and the new segment's points. Its drawFrame repeats the
     * signal graph's repaint without the detail rows.
     */
    @SuppressLint("StaticFieldLeak")
    class TrafficGraphTask extends AsyncTask<Void, Void, Void> {

        private final TextView speedLabel;
        private final ImageView graphView;
        private final Integer graphWidth;
        private final Integer graphHeight;
        private final Bitmap graphBitmap;
        private final Canvas graphCanvas;
        private final Paint linePaint;
        private final Paint baseLinePaint;
        private final Paint fillPaint;
        private final GraphType direction;

        TrafficGraphTask(TextView speedLabel, ImageView graphView, Bitmap graphBitmap, Canvas graphCanvas, Paint linePaint, Paint baseLinePaint, Paint fillPaint, GraphType direction) {

            this.speedLabel = speedLabel;
            this.graphView = graphView;
            this.graphWidth = graphView.getWidth();
            this.graphHeight = graphView.getHeight();
            this.graphBitmap = graphBitmap;
            this.graphCanvas = graphCanvas;
            this.linePaint = linePaint;
            this.baseLinePaint = baseLinePaint;
            this.fillPaint = fillPaint;
            this.direction = direction;
        }

        /**
         * Same repaint as the signal graph: refresh the name and frequency label, clear the
         * bitmap, draw the base line at height - 20, then draw each segment's line and fill and
         * shift it 10 px left.
         */
        void drawFrame(String speed, List<GraphSegment> segments, int x1, int y1, int x2, int y2) {

            typeLabel.setText(networkDetails.getName());
            if(networkDetails.getFrequency() < 0){
                frequencyValue.setVisibility(View.INVISIBLE);
            }else{
                frequencyValue.setVisibility(View.VISIBLE);
                String frq;
                if(networkDetails.getFrequency() < 5000)
                    frq = "2.4 GHz";
                else
                    frq = "5 GHz";
                frequencyValue.setText(frq);
            }
            speedLabel.setText(speed);

            graphBitmap.eraseColor(Color.TRANSPARENT);

            // draw base line
            graphCanvas.drawLine(graphView.getWidth(), graphView.getHeight() - 25 + 5, 0, graphView.getHeight() - 25 + 5, baseLinePaint);
            segments.add(new GraphSegment(x1, y1, x2, y2));

            // Draw all the segments for the graph
            for (GraphSegment segment : segments) {

                graphCanvas.drawLine(segment.startX, segment.startY, segment.endX, segment.endY, linePaint);
                Path path = new Path();
                path.moveTo(segment.startX, segment.startY);
                path.lineTo(segment.startX, segment.startY);
                path.lineTo(segment.endX, segment.endY);
                path.lineTo(segment.endX, graphView.getHeight() - 25 + 5);
                path.lineTo(segment.startX, graphView.getHeight() - 25 + 5);
                graphCanvas.drawPath(path, fillPaint);

                // Move the segments to the left for next update
                segment.startX = segment.startX - 10;
                segment.endX = segment.endX - 10;
                // update the canvas
                graphView.invalidate();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // Create all the segments for this graph
            ArrayList<GraphSegment> segments;
            // Set x1 point to two points for each read so we can make a
            // line with two x points
            int x1, y1;

            try {
                segments = new ArrayList<>();

                if (graphWidth == 0) return null;
                if (graphHeight == 0) return null;

                x1 = graphWidth - 10;
                y1 = graphHeight - 25;

                // Continue updating the graph as long as this task is active
                do {
                    String speed = null, action = "";
                    try {

                        // Capture the current Traffic Stats
                        int y2 = graphHeight - 25;
                        if (direction == GraphType.RX) {
                            // The start count is taken before the sleep, so the delta covers at
                            // least the 500 ms window.
                            long bytesStart = TrafficStats.getTotalRxBytes();
                            try {
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                action = "enSignal.RX";

                                // The height offset truncates kilobytesPerSec before doubling: a
                                // delta of 1024 bytes gives 1024 * 8 / 1024 = 8, and the point is
                                // drawn 16 px above the zero level. A delta of 64 KB gives 512,
                                // which places y far above the top of the bitmap.
                                float kilobytesPerSec = (float) (TrafficStats.getTotalRxBytes() - bytesStart) * 8 / 1024;
                                // formatSpeed gets the byte delta of this one 500 ms window, doubled
                                // to bytes per second.
                                speed = formatSpeed((TrafficStats.getTotalRxBytes() - bytesStart) * 2, true);
                                y2 = graphHeight - 25 - (int) kilobytesPerSec * 2;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                AppLog.log("NetworkInfoActivity.TrafficGraphTask.doInBackground.enSignal.RX ERROR:", ex.getMessage());
                            }
                        }

                        if (direction == GraphType.TX) {
                            // Same measurement as the RX branch, using the sent-byte counter.
                            long bytesStart = TrafficStats.getTotalTxBytes();
                            try {
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                action = "enSignal.TX";

                                float kilobytesPerSec = (float) (TrafficStats.getTotalTxBytes() - bytesStart) * 8 / 1024;
                                speed = formatSpeed((TrafficStats.getTotalTxBytes() - bytesStart) * 2, true);
                                y2 = graphHeight - 25 - (int) kilobytesPerSec * 2;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                AppLog.log("NetworkInfoActivity.TrafficGraphTask.doInBackground.enSignal.TX ERROR:", ex.getMessage());
                            }
                        }

                        // Draw on the GRAPHS
                        NetworkInfoActivity.this.runOnUiThread(
                                new NetworkInfoRunnable(this, speed, segments, x1, y1, graphWidth, y2));
                        // The next segment starts where this one ends, 10 px from the right edge
                        // after drawFrame's shift.
                        x1 = graphWidth - 10;
                        y1 = y2;
                        try {
                            // .5 sec delay then repeat the Stats Grab/Draw
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppLog.log("NetworkInfoActivity.TrafficGraphTask.doInBackground ERROR:", e.getMessage() + "/" + action);
                    }

                } while (!isCancelled());
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.log("NetworkInfoActivity.TrafficGraphTask.doInBackground ERROR:", e.getMessage());
            }
            return null;
        }

        /**
         * si chooses base 1000 with k, M, G prefixes or base 1024 with Ki, Mi, Gi; the prefix
         * index is the whole part of log base unit of bytes. With si true, 1500 gives exponent 1
         * and "1.5 kB", 2500000 gives exponent 2 and "2.5 MB", and anything below 1000, negatives
         * included, prints as "N B". Locale.ENGLISH keeps a dot as the decimal separator.
         */
        String formatSpeed(long bytes, boolean si) {
            int unit = si ? 1000 : 1024;
            if (bytes < unit) return bytes + " B";
            double exp = (Math.log(bytes) / Math.log(unit));
            int exponent = (int) exp;
            String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exponent - 1) + (si ? "" : "i");
            return String.format(Locale.ENGLISH, "%.1f %sB", bytes / Math.pow(unit, exponent), pre);
        }

    }

    /**
     * One line piece of a graph in bitmap pixels; the x values change as drawFrame shifts the
     * piece left, while the y values stay fixed from the sample that created it.
     */
    private static class GraphSegment {

        private int startX;
        private final int startY;
        private int endX;
        private final int endY;

        GraphSegment(int startingX, int startingY, int endingX, int endingY) {
            startX = startingX;
            startY = startingY;
            endX = endingX;
            endY = endingY;
        }
    }

    // receive a network change event and refresh the info on screen
    private class NetworkChangeReceiver extends BroadcastReceiver {

        /**
         * Queues the refresh on the main thread through the view's post, where updateNetworkState
         * touches the views; a failure to post is logged.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            try {
                rssiLayout.post(this::updateStateOnUi);

            } catch (Exception e) {
                e.printStackTrace();
                AppLog.log("NetworkInfoActivity.NetworkChangeReceiver.onReceive ERROR:", e.getMessage());
            }
        }

        private void updateStateOnUi() {
            try {

                updateNetworkState();

            } catch (Exception e) {
                e.printStackTrace();
                AppLog.log("NetworkInfoActivity.NetworkChangeReceiver.onReceive.run ERROR:", e.getMessage());
            }
        }
    }

    // check if this device connects to the internet and if possible
    // query a web service to retrieve the external ip address (that one
    // used to go out to internet)
    private class ExternalIpFetcher extends Thread {

        /**
         * Each pass opens a connection to the IP lookup service. A 200 response is read in full as
         * JSON, its "ip" value is stored, the view updates on the UI thread, and after a
         * one-second pause the loop ends. A non-200 response disconnects and the loop tries again
         * straight away; an exception marks the address unavailable, shows the not-available text
         * and also tries again. isDestroyed ends the loop once the screen is gone.
         */
        @Override
        public void run() {

            try {

                // Loops until an address is stored or the screen is destroyed. optString never
                // returns null, so any 200 response ends the loop after the sleep below.
                while (networkDetails.getExternalIp() == null && !isDestroyed()) {

                    String action = "";
                    try {

                        StringBuilder stringBuilder = new StringBuilder();
                        URL jsonUrl = new URL("https://reallyfreegeoip.org/json/");
                        HttpURLConnection urlConnection = (HttpURLConnection) jsonUrl.openConnection();
                        urlConnection.setConnectTimeout(1000); // 1 seconds timeout in milliseconds
                        action = "connection to determinate external IP address";
                        if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                            String line;

                            while ((line = bufferedReader.readLine()) != null)
                                stringBuilder.append(line);

                            action = "create buffer reader";
                            String externalIp = new JSONObject(stringBuilder.toString())

                                    .optString("ip");
                            // networkDetails is written from this thread and read on the UI thread
                            // by updateNetworkState and showExternalIp.
                            networkDetails.setExternalIp(externalIp);
                            networkDetails.setExternalIpAvailable(true);
                            action = "create json object";
                            // Posted to the UI thread because showExternalIp changes views.
                            NetworkInfoActivity.this.runOnUiThread(this::showExternalIp);

                            try {

                                Thread.sleep(1000);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        } // end if
                        urlConnection.disconnect();
                    } catch (Exception e) {
                        // Marking it unavailable leaves the address itself null, so the while
                        // condition still holds and another attempt follows.
                        networkDetails.setExternalIpAvailable(false);
                        NetworkInfoActivity.this.runOnUiThread(this::showExternalIpError);
                        e.printStackTrace();
                        AppLog.log("NetworkInfoActivity.ExternalIPRunnable.run ERROR:", e.getMessage() + "/" + action);

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.log("NetworkInfoActivity.ExternalIPRunnable.run ERROR:", e.getMessage());

            }
        }

        /**
         * Shows the address and the right-hand wire when the available flag is set; otherwise
         * hides the wire and shows the not-available text.
         */
        private void showExternalIp() {
            if (!networkDetails.isExternalIpAvailable()) {
                wireRight.setVisibility(View.INVISIBLE);
                externalIpValue.setText(getResources().getString(R.string.not_available));
            } else {
                wireRight.setVisibility(View.VISIBLE);
                externalIpValue.setText(networkDetails.getExternalIp());
            }
        }

        private void showExternalIpError() {
            wireRight.setVisibility(View.INVISIBLE);
            externalIpValue.setText(getResources().getString(R.string.not_available));
        }
    }

    /**
     * Order matters here: the views are bound before anything is posted, and the posted
     * updateNetworkState and startTrafficGraphs run only after onCreate returns and layout has
     * run, when the graph views have sizes and networkDetails, assigned last, is set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_info);
        // 60 core threads, up to 80, idle threads beyond the core end after 10 seconds, and up to
        // 80 tasks wait in the queue. Each graph task blocks a thread for its whole life.
        executor = new ThreadPoolExecutor(60, 80, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<>(80));
        findViewById(R.id.linearLayout).setBackgroundColor(theme.accentColor);
        ImageView imageViewBack = findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(this::onBackClick);
        imageViewBack.setVisibility(View.VISIBLE);
        findViewById(R.id.relativeLayoutMain).setBackgroundColor(theme.backgroundColor);
        noConnectionText = findViewById(R.id.textViewNoConnection);
        noConnectionText.setTextColor(theme.messageTextColor);
        scrollView = findViewById(R.id.scrollView);
        scrollView.setBackgroundColor(theme.backgroundColor);
        findViewById(R.id.linearLayoutNet).setBackgroundColor(theme.backgroundColor);
        findViewById(R.id.linearLayoutPhone).setBackgroundColor(theme.backgroundColor);
        findViewById(R.id.linearLayoutExternalP).setBackgroundResource(theme.panelBackground);
        ((TextView) findViewById(R.id.textViewNetworkInfo)).setText(getResources().getString(R.string.networkInfo));
        CardView cardView = findViewById(R.id.cardView);
        cardView.setCardBackgroundColor(theme.backgroundColor);
        rssiLayout = findViewById(R.id.linearLayoutRSSI);
        rssiLayout.setBackgroundColor(theme.backgroundColor);
        // Posted so the signal graph bitmap is sized from a laid-out view; updateNetworkState
        // needs the bound views and networkDetails.
        rssiLayout.post(this::updateNetworkState);
        LinearLayout linearLayoutUpDown = findViewById(R.id.linearLayoutUpDown);
        linearLayoutUpDown.setBackgroundColor(theme.backgroundColor);
        // Also posted, because the traffic bitmaps use the graph views' sizes and a zero size
        // makes Bitmap.createBitmap throw.
        linearLayoutUpDown.post(this::startTrafficGraphs);
        TextView downloadSpeedLabel = findViewById(R.id.textViewDownload);
        downloadSpeedLabel.setTextColor(theme.textColor);
        downloadSpeedLabel.setText(getResources().getString(R.string.downloadSpeed));
        downloadValue = findViewById(R.id.textViewDownloadValue);
        downloadValue.setTextColor(theme.textColor);
        downloadGraph = findViewById(R.id.imageViewDownloadGraph);
        downloadGraph.setBackgroundColor(theme.backgroundColor);
        ((ImageView) findViewById(R.id.imageViewUpload)).setColorFilter(theme.iconColor);
        ((ImageView) findViewById(R.id.imageViewDownload)).setColorFilter(theme.iconColor);
        TextView uploadSpeedLabel = findViewById(R.id.textViewUpload);
        uploadSpeedLabel.setTextColor(theme.textColor);
        uploadSpeedLabel.setText(getResources().getString(R.string.uploadSpeed));
        uploadValue = findViewById(R.id.textViewUploadValue);
        uploadValue.setTextColor(theme.textColor);
        uploadGraph = findViewById(R.id.imageViewUploadGraph);
        uploadGraph.setBackgroundColor(theme.backgroundColor);
        signalValue = findViewById(R.id.textViewSignalStrengthValue);
        signalValue.setTextColor(theme.textColor);
        signalGraph = findViewById(R.id.imageViewSignalStrengthGraph);
        signalGraph.setBackgroundColor(theme.backgroundColor);
        localIcon = findViewById(R.id.imageViewLocal);
        localDeviceNameView = findViewById(R.id.textViewLocalDeviceName);
        localDeviceNameView.setTextColor(theme.accentColor);
        TextView localLabel = findViewById(R.id.textViewLocalIP);
        localLabel.setText(getResources().getString(R.string.localIP));
        localLabel.setTextColor(theme.labelTextColor);
        localIpValue = findViewById(R.id.textViewLocalIPv4Value);
        localIpValue.setTextColor(theme.textColor);
        blankText = findViewById(R.id.textView);
        blankText.setTextColor(theme.backgroundColor);
        typeIcon = findViewById(R.id.imageViewType);
        typeLabel = findViewById(R.id.textViewType);
        typeLabel.setTextColor(theme.accentColor);
        typeValue = findViewById(R.id.textViewTypeValue);
        typeValue.setTextColor(theme.textColor);
        frequencyValue = findViewById(R.id.textViewFrequency);
        frequencyValue.setTextColor(theme.textColor);
        phoneTypeLayout = findViewById(R.id.linearLayoutPhoneType);
        latitudeLayout = findViewById(R.id.linearLayoutLatitude);
        longitudeLayout = findViewById(R.id.linearLayoutLongitude);
        lacLayout = findViewById(R.id.linearLayoutLAC);
        cidLayout = findViewById(R.id.linearLayoutCID);
        phoneTypeLabel = findViewById(R.id.textViewPhoneType);
        phoneTypeLabel.setTextColor(theme.labelTextColor);
        phoneTypeValue = findViewById(R.id.textViewPhoneTypeValue);
        phoneTypeValue.setTextColor(theme.textColor);
        gatewayMccLabel = findViewById(R.id.textViewGatewayMCC);
        gatewayMccLabel.setTextColor(theme.labelTextColor);
        gatewayMccValue = findViewById(R.id.textViewGatewayMCCValue);
        gatewayMccValue.setTextColor(theme.textColor);
        subnetMncLabel = findViewById(R.id.textViewSubnetMaskMNC);
        subnetMncLabel.setTextColor(theme.labelTextColor);
        subnetMncValue = findViewById(R.id.textViewSubnetMaskMNCValue);
        subnetMncValue.setTextColor(theme.textColor);
        preferredDnsLacLabel = findViewById(R.id.textViewPreferredDNSLAC);
        preferredDnsLacLabel.setTextColor(theme.labelTextColor);
        preferredDnsLacValue = findViewById(R.id.textViewPreferredDNSLACValue);
        preferredDnsLacValue.setTextColor(theme.textColor);
        latitudeLabel = findViewById(R.id.textViewLatitude);
        latitudeLabel.setTextColor(theme.labelTextColor);
        latitudeValue = findViewById(R.id.textViewLatitudeValue);
        latitudeValue.setTextColor(theme.textColor);
        longitudeLabel = findViewById(R.id.textViewLongitude);
        longitudeLabel.setTextColor(theme.labelTextColor);
        longitudeValue = findViewById(R.id.textViewLongitudeValue);
        longitudeValue.setTextColor(theme.textColor);
        alternateDnsCidLabel = findViewById(R.id.textViewAlternateDNSCID);
        alternateDnsCidLabel.setTextColor(theme.labelTextColor);
        alternateDnsCidValue = findViewById(R.id.textViewAlternateDNSCIDValue);
        alternateDnsCidValue.setTextColor(theme.textColor);
        ImageView wireLeft = findViewById(R.id.imageViewWireSx);
        wireLeft.setColorFilter(theme.accentColor);
        wireRight = findViewById(R.id.imageViewWireDx);
        wireRight.setColorFilter(theme.accentColor);
        findViewById(R.id.linearLayoutModem).setBackgroundColor(theme.modemBackgroundColor);
        findViewById(R.id.linearLayoutM).setBackgroundColor(theme.modemBackgroundColor);
        TextView externalIpLabel = findViewById(R.id.textViewExternalIP);
        externalIpLabel.setText(getResources().getString(R.string.externalIP));
        externalIpLabel.setTextColor(theme.labelTextColor);
        externalIpValue = findViewById(R.id.textViewExternalIPValue);
        externalIpValue.setTextColor(theme.textColor);
        networkReceiver = new NetworkChangeReceiver();
        // Registered here, so the onResume that follows onCreate sees the flag and skips a second
        // registration.
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        receiverRegistered = true;
        ConnectionType connType = settings.getConnectionType();
        AppLog.log("MainActivity.networkScan", connType.toString());
        // Assigned after the posts above, which is fine because posted runnables only run once
        // onCreate has returned.
        networkDetails = settings.createNetwork(connType, 24);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent key) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                stopAndFinish();
                return true;
            case KeyEvent.KEYCODE_MENU:
                return true;
        }
        return super.onKeyDown(keyCode, key);
    }

    @Override
    protected void onPause() {
        // The receiver is dropped while paused, so connectivity changes are not shown until the
        // next broadcast after resuming; the graph tasks keep running.
        super.onPause();

        if (receiverRegistered) {
            unregisterReceiver(networkReceiver);
            receiverRegistered = false;
        }
    }

    @Override
    protected void onResume() {
        // A fresh receiver is registered after a pause; no refresh runs here, so the display
        // catches up on the next connectivity broadcast.
        super.onResume();

        if (!receiverRegistered) {
            networkReceiver = new NetworkChangeReceiver();
            registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            receiverRegistered = true;
        }
    }

    // Rotation or the system can end the screen without stopAndFinish, so the endless graph tasks
    // are cancelled here as well, and the executor's threads are let go.
    @Override
    protected void onDestroy() {
        // cancel(true) interrupts the workers' sleeps; each catches the interruption, its loop
        // sees isCancelled and exits, and shutdown then lets the pool's threads end.
        cancelGraphTasks();
        ((ThreadPoolExecutor) executor).shutdown();
        super.onDestroy();
    }

    /**
     * Safe to call more than once, since cancelling an AsyncTask that has finished or been
     * cancelled just returns false.
     */
    private void cancelGraphTasks() {
        if (signalGraphTask != null)
            signalGraphTask.cancel(true);
        if (txGraphTask != null)
            txGraphTask.cancel(true);
        if (rxGraphTask != null)
            rxGraphTask.cancel(true);
    }

    /**
     * Builds a bitmap, canvas and three paints for each traffic graph, upload in the text colour
     * and download in the accent colour, then starts both tasks. Upload is sized from measured
     * dimensions and download from laid-out ones; if the first bitmap creation throws, the
     * download graph is not started either.
     */
    private void startTrafficGraphs() {

        try {
            // Create bitmap and canvas to draw on
            Bitmap upBitmap = Bitmap.createBitmap(uploadGraph.getMeasuredWidth(),
                    uploadGraph.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas upCanvas = new Canvas(upBitmap);
            // Set the graph image to the bitmap
            uploadGraph.setImageBitmap(upBitmap);
            // Create the paint for drawing the line of the graph;
            Paint upLinePaint = new Paint();
            upLinePaint.setColor(theme.textColor);
            upLinePaint.setStrokeWidth(1f);
            // Create the paint for drawing the base line for the graph
            Paint upBaseLinePaint = new Paint();
            upBaseLinePaint.setColor(theme.textColor);
            upBaseLinePaint.setStrokeWidth(1f);
            // Create the paint for drawing the background behind the graph
            Paint upFillPaint = new Paint();
            upFillPaint.setColor(theme.textColor);
            upFillPaint.setStrokeWidth(5f);
            // Fill alpha 150 of 255 makes the shaded area partly see-through.
            upFillPaint.setAlpha(150);

            // Start the task for the upload graph
            txGraphTask = new TrafficGraphTask(uploadValue, uploadGraph, upBitmap,
                    upCanvas, upLinePaint, upBaseLinePaint, upFillPaint,
                    GraphType.TX);
            // Run on the activity's pool and not AsyncTask's default serial executor, so the
            // endless loops run side by side instead of the first blocking the others.
            txGraphTask.executeOnExecutor(executor);

            //  Graph for measure download speed

            // Create bitmap and canvas to draw on
            Bitmap downBitmap = Bitmap.createBitmap(downloadGraph.getWidth(),
                    downloadGraph.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas downCanvas = new Canvas(downBitmap);
            // Set the graph image to the bitmap
            downloadGraph.setImageBitmap(downBitmap);
            // Create the paint for drawing the line of the graph;
            Paint downLinePaint = new Paint();
            downLinePaint.setColor(theme.accentColor);
            downLinePaint.setStrokeWidth(1f);
            // Create the paint for drawing the base line for the graph
            Paint baseLinePaint = new Paint();
            baseLinePaint.setColor(theme.textColor);
            baseLinePaint.setStrokeWidth(1f);
            // Create the paint for drawing the background behind the graph
            Paint downBgPaint = new Paint();
            downBgPaint.setColor(theme.accentColor);
            downBgPaint.setStrokeWidth(5f);
            downBgPaint.setAlpha(150);

            // Start the task for the download graph
            rxGraphTask = new TrafficGraphTask(downloadValue, downloadGraph, downBitmap,
                    downCanvas, downLinePaint, baseLinePaint, downBgPaint,
                    GraphType.RX);
            rxGraphTask.executeOnExecutor(executor);

        } catch (Exception e) {
            e.printStackTrace();
            AppLog.log("NetworkInfoActivity.startTrafficGraph ERROR:", e.getMessage());
        }
    }

    /**
     * Called from updateNetworkState for each Wi-Fi or mobile state. A new bitmap replaces the
     * previous image, so the new task's graph starts empty while the cancelled task keeps its own
     * bitmap. The lighter fill alpha of 50 keeps the signal area fainter than the traffic graphs.
     */
    private void startSignalGraph(GraphType type) {

        try {
            // Create bitmap and canvas to draw on
            Bitmap cellBitmap = Bitmap.createBitmap(signalGraph.getMeasuredWidth(),
                    signalGraph.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas cellCanvas = new Canvas(cellBitmap);

            // Set the graph image to the bitmap
            signalGraph.setImageBitmap(cellBitmap);

            // Create the paint for drawing the line of the graph;
            Paint linePaint = new Paint();
            linePaint.setColor(theme.accentColor);
            linePaint.setStrokeWidth(1f);

            // Create the paint for drawing the base line for the graph
            Paint baseLinePaint = new Paint();
            baseLinePaint.setColor(theme.textColor);
            baseLinePaint.setStrokeWidth(1f);

            // Create the paint for drawing the background behind the graph
            Paint fillPaint = new Paint();
            fillPaint.setColor(theme.accentColor);
            fillPaint.setStrokeWidth(5f);
            fillPaint.setAlpha(50);

            // Now start the task and pass in all of the objects it'll need
            signalGraphTask = new SignalStrengthGraphTask(signalValue, signalGraph, cellBitmap,
                    cellCanvas, linePaint, baseLinePaint, fillPaint, type);
            // Uses the same pool as the traffic tasks; a failure here is only logged and leaves
            // the signal graph empty until the next state change.
            signalGraphTask.executeOnExecutor(executor);

        } catch (Exception e) {
            e.printStackTrace();
            AppLog.log("NetworkInfoActivity.startSignalStrengthGraph ERROR:", e.getMessage());
        }
    }

}
