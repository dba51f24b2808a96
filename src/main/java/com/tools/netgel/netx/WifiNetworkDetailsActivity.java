/*
 * Shows the details of one scanned Wi-Fi network in a title-less activity with a transparent
 * window, coloured with the app's theme. onCreate reads a ScanEntry parcel from the intent and
 * fills text views with its SSID, BSSID, vendor, Wi-Fi standard, band and capabilities. It then
 * prepares the channel graph: a one-shot global-layout listener builds the three static paints,
 * and a posted call to drawChannelGraph draws the channel as a shaded trapezoid on a bitmap.
 * drawChannelGraph uses frequencyToX to place frequencies across the graph view's width.
 */
package com.tools.netgel.netx;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.tools.netgel.netx.utils.components.ImageViewWithZoom;

import app.netx.AppComponent;

import models.ScanEntry;

import enums.FrequencyBand;

public class WifiNetworkDetailsActivity extends BaseFragmentActivity {

    /**
     * Read by frequencyToX for its width, so it must be assigned before any drawing.
     */
    private ImageViewWithZoom graphView;
    /**
     * Static, so they are shared by all instances and replaced whenever a layout listener runs;
     * drawChannelGraph uses them unchecked, so they must exist before it runs.
     */
    private static Paint fillPaint;
    private static Paint gridPaint;
    private static Paint labelPaint;

    // --- Utility ---
    private int frequencyToX(int frequency, int startFreq, int endFreq) {
        // Leave a 40 MHz margin on both sides of the drawn range
        int shiftedStartFreq = startFreq - 40;
        int shiftedEndFreq = endFreq + 40;
        // Integer arithmetic that multiplies before dividing. Example: start 2402, end 2422 and
        // width 1000 give a mapped range of 2362 to 2462 (100 MHz), so 2412 maps to 1000*50/100 =
        // 500, start to 400 and end to 600. With end at or above start the divisor is at least 80.
        return (graphView.getWidth() * (frequency - shiftedStartFreq)) / (shiftedEndFreq - shiftedStartFreq);
    }

    /**
     * Click handler for the close icon; finishing the activity dismisses the window.
     */
    private void onCloseClicked(View view) {
        finish();
    }

    /**
     * Redraws the whole graph into a fresh bitmap sized to the view's measured size, so it must
     * run after layout, because Bitmap.createBitmap rejects a zero width or height.
     */
    private void drawChannelGraph(ScanEntry scanEntry, TextView channelWidth) {
        int width = graphView.getMeasuredWidth();
        Bitmap fillBitmap = Bitmap.createBitmap(width, graphView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        // The axis sits 85 pixels above the bottom edge; startY and endY are equal, so both the
        // axis and the width line are horizontal.
        int fftTop = graphView.getHeight() - 90;
        int startY = fftTop + 5;
        int endY = fftTop + 5;

        Canvas fillCanvas = new Canvas(fillBitmap);
        // The bitmap is attached before anything is drawn on it; the invalidate at the end makes
        // the view show the later strokes.
        graphView.setImageBitmap(fillBitmap);
        fillBitmap.eraseColor(Color.TRANSPARENT);

        graphView.setVisibility(View.VISIBLE);

        int x = width - 70;
        // The axis runs from x = 100 to 100 pixels short of the right edge, and the unit label
        // starts just past its right end.
        fillCanvas.drawLine(x - 30, startY, 100, endY, gridPaint);
        fillCanvas.drawText("MHz", x - 10, startY + 22.5F - 70 / 2.0F + 20.0F, labelPaint);

        final var startFrequency = scanEntry.getStartFrequency();
        final var measuredFrequency = scanEntry.getCenterFrequency();
        final var endFrequency = scanEntry.getEndFrequency();
        
        // Draw start frequency
        float textWidth = labelPaint.measureText(String.valueOf(startFrequency));
        // Each label is right-aligned to its frequency's x by subtracting its measured text width,
        // and placed 42.5 pixels below the axis.
        fillCanvas.drawText(String.valueOf(startFrequency), frequencyToX(startFrequency, scanEntry.getStartFrequency(),
                scanEntry.getEndFrequency()) - textWidth, startY + 22.5F + 20.0F, labelPaint);

        // Draw (center) frequency
        textWidth = labelPaint.measureText(String.valueOf(measuredFrequency));
        fillCanvas.drawText(String.valueOf(measuredFrequency), frequencyToX(measuredFrequency, scanEntry.getStartFrequency(),
                scanEntry.getEndFrequency()) - textWidth, startY + 22.5F + 20.0F, labelPaint);

        // Draw end frequency
        textWidth = labelPaint.measureText(String.valueOf(endFrequency));
        fillCanvas.drawText(String.valueOf(endFrequency), frequencyToX(endFrequency, scanEntry.getStartFrequency(),
                scanEntry.getEndFrequency()) - textWidth, startY + 22.5F + 20.0F, labelPaint);

        // Draw occupied channel width lines
        int startX = frequencyToX(scanEntry.getStartFrequency(), scanEntry.getStartFrequency(), scanEntry.getEndFrequency());
        int endX = frequencyToX(scanEntry.getEndFrequency(), scanEntry.getStartFrequency(), scanEntry.getEndFrequency());

        fillCanvas.drawLine(startX, startY + 80, endX, endY + 80, gridPaint);
        // Example: 2402 to 2422 gives "20 MHz". This overwrites the text of the channel-width
        // label view passed in.
        channelWidth.setText((scanEntry.getEndFrequency() - scanEntry.getStartFrequency()) + " MHz");

        // Each sloped side of the trapezoid takes an eighth of the width, with integer division.
        // Example: startX 400 and endX 600 give a step of 25, so the flat top runs from 425 to 575
        // at y = 70.
        int step = (endX-startX)/8;

        // Draw start section
        fillCanvas.drawLine(startX, startY, startX + step, 70, labelPaint);
        // Triangle under the rising slope: from the axis at startX up to the top at startX + step,
        // then straight down. The repeated first point adds no area.
        Path startRectangle = new Path();
        startRectangle.moveTo(startX, startY);
        startRectangle.lineTo(startX, startY);
        startRectangle.lineTo(startX + step, 70);
        startRectangle.lineTo(startX + step, startY);
        startRectangle.lineTo(startX, startY);

        // Draw center section
        fillCanvas.drawLine(startX + step, 70, endX - step, 70, labelPaint);
        // Rectangle under the flat top, between the two slope ends and down to the axis.
        Path middleRectangle = new Path();
        middleRectangle.moveTo(startX + step, 70);
        middleRectangle.lineTo(startX + step, 70);
        middleRectangle.lineTo(endX - step, 70);
        middleRectangle.lineTo(endX - step, startY);
        middleRectangle.lineTo(startX + step, startY);

        // Draw ending section
        fillCanvas.drawLine(endX - step, 70, endX, startY, labelPaint);
        // Mirror of the start triangle under the falling slope.
        Path endRectangle = new Path();
        endRectangle.moveTo(endX - step, 70);
        endRectangle.lineTo(endX - step, 70);
        endRectangle.lineTo(endX, startY);
        endRectangle.lineTo(endX, startY);
        endRectangle.lineTo(endX - step, startY);

        // Draw rectangles
        fillCanvas.drawPath(startRectangle, fillPaint);
        fillCanvas.drawPath(middleRectangle, fillPaint);
        fillCanvas.drawPath(endRectangle, fillPaint);

        graphView.invalidate();
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // settings and theme are inherited fields. Theme and locale are applied before the layout
        // is inflated.
        settings = AppComponent.getInstance(WifiNetworkDetailsActivity.this);
        theme = settings.getThemeColors();
        final var language = settings.getLanguage();

        applyThemeAndLocale(theme, language);

        // Android requires requestWindowFeature to come before setContentView; the window
        // background is then made transparent.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(R.layout.activity_wifi_network_details);

        final var bundle = getIntent().getExtras();
        // The caller must put the ScanEntry under the "wifiNetwork" key; missing extras end in a
        // NullPointerException here or at the first use of scanEntry.
        final var scanEntry = (ScanEntry) bundle.getParcelable("wifiNetwork");

        var cardView = (CardView) findViewById(R.id.cardView);
        cardView.setCardBackgroundColor(theme.backgroundColor);
        cardView = (CardView) findViewById(R.id.speedTestResultDetailsCardView);
        cardView.setCardBackgroundColor(theme.backgroundColor);

        final var layoutTitle = (LinearLayout) findViewById(R.id.linearLayoutTitle);
        layoutTitle.setBackgroundColor(theme.primaryColor);
        final var layout = (LinearLayout) findViewById(R.id.linearLayoutMain);
        layout.setBackgroundColor(theme.backgroundColor);

        var textView = (TextView) findViewById(R.id.textViewTitle);
        textView.setTextColor(theme.titleTextColor);
        textView.setText(scanEntry.getScanResult().SSID);

        textView = (TextView) findViewById(R.id.textViewVendor);
        textView.setTextColor(theme.labelTextColor);
        textView = (TextView) findViewById(R.id.textViewVendorValue);
        textView.setTextColor(theme.valueTextColor);
        textView.setText(settings.findVendor(scanEntry.getScanResult().BSSID.toUpperCase()));

        textView = (TextView) findViewById(R.id.textViewMACAddressValue);
        textView.setTextColor(theme.valueTextColor);
        textView.setText(scanEntry.getScanResult().BSSID.toUpperCase());

        textView = (TextView) findViewById(R.id.textViewStandard);
        textView.setTextColor(theme.labelTextColor);
        textView = (TextView) findViewById(R.id.textViewStandardValue);
        textView.setTextColor(theme.valueTextColor);
        // getWifiStandard exists only from API 30 (R); older devices, and any standard not listed,
        // show "-".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (scanEntry.getScanResult().getWifiStandard() == ScanResult.WIFI_STANDARD_11AC) {
                textView.setText("802.11ac");
            } else if (scanEntry.getScanResult().getWifiStandard() == ScanResult.WIFI_STANDARD_11AD) {
                textView.setText("802.11ad");
            } else if (scanEntry.getScanResult().getWifiStandard() == ScanResult.WIFI_STANDARD_11AX) {
                textView.setText("802.11ax");
            } else if (scanEntry.getScanResult().getWifiStandard() == ScanResult.WIFI_STANDARD_11BE) {
                textView.setText("802.11be");
            } else if (scanEntry.getScanResult().getWifiStandard() == ScanResult.WIFI_STANDARD_11N) {
                textView.setText("802.11n");
            } else if (scanEntry.getScanResult().getWifiStandard() == ScanResult.WIFI_STANDARD_LEGACY) {
                textView.setText("802.11 legacy");
            } else if (scanEntry.getScanResult().getWifiStandard() == ScanResult.WIFI_STANDARD_UNKNOWN) {
                textView.setText("-");
            } else {
                textView.setText("-");
            }
        } else {
            textView.setText("-");
        }

        textView = (TextView) findViewById(R.id.textViewBandValue);
        textView.setTextColor(theme.valueTextColor);
        // If the band matches none of the three values, the text view keeps the text the layout
        // gives it.
        if (scanEntry.getBand() == FrequencyBand.GHz24) {
            textView.setText("2.4 GHz");
        } else if (scanEntry.getBand() == FrequencyBand.GHz5) {
            textView.setText("5 GHz");
        } else if (scanEntry.getBand() == FrequencyBand.GHz6) {
            textView.setText("6 GHz");
        }

        textView = (TextView) findViewById(R.id.textViewSecurity);
        textView.setTextColor(theme.labelTextColor);
        textView = (TextView) findViewById(R.id.textViewSecurityValue);
        textView.setTextColor(theme.valueTextColor);
        // The raw capabilities string of the scan result is shown as the security value.
        textView.setText(scanEntry.getScanResult().capabilities);

        textView = (TextView) findViewById(R.id.textViewChannelWidth);
        textView.setTextColor(theme.labelTextColor);
        final var imageView = (ImageView) findViewById(R.id.imageViewClose);
        imageView.setColorFilter(theme.titleTextColor);
        imageView.setOnClickListener(this::onCloseClicked);

        graphView = (ImageViewWithZoom) findViewById(R.id.imageViewWifiGraph);
        graphView.setBackgroundColor(theme.backgroundColor);
        graphView.initialize();

        // textView now holds the channel-width label, whose text drawChannelGraph replaces with
        // the width in MHz.
        final var channelWidth = textView;
            graphView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                            // Removing the listener first means the paints are built on the first
                            // layout pass only, not on every later one.
                            graphView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        fillPaint = new Paint();
                        fillPaint.setColor(theme.primaryColor);
                        fillPaint.setStrokeWidth(5); // Line thickness for fill
                        fillPaint.setAlpha(50);

                        gridPaint = new Paint();
                        gridPaint.setColor(theme.valueTextColor);
                        gridPaint.setStrokeWidth(1);

                        labelPaint = new Paint();
                        labelPaint.setColor(theme.primaryColor);
                        // A 10 sp text size, converted to pixels so labels scale with the user's
                        // font setting.
                        labelPaint.setTextSize(AppComponent.toPixels(TypedValue.COMPLEX_UNIT_SP, 10f));
                        labelPaint.setFakeBoldText(true);
                    }
                }
            );

        // post queues the draw on the UI thread after onCreate returns, when the view can have a
        // measured size. The draw uses the static paints, so it relies on the layout listener
        // having already run.
        if (graphView != null) graphView.post(() -> drawChannelGraph(scanEntry, channelWidth) );
    }

}
