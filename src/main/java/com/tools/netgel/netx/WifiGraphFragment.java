/*
 * Renders a Wi-Fi channel graph into a bitmap shown by a zoomable image view. It draws channel
 * labels along an x axis, a dBm scale on the right, and one translucent trapezoid per scan entry,
 * spanning that entry's start and end frequencies with its SSID above. onCreate fetches the theme
 * colors and builds the four frequency-to-channel maps, onCreateView binds the views, and a
 * one-shot layout listener creates the shared paints. Until those paints exist, drawGraph shows
 * the empty text instead of a graph. The low, middle and upper buttons only record selectedBand,
 * which the next drawGraph call reads to pick the 5 GHz map and frequency range.
 */
package com.tools.netgel.netx;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.tools.netgel.netx.utils.components.ImageViewWithZoom;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import models.ScanEntry;
import theme.ThemeColors;
import app.netx.AppComponent;
import enums.ChannelBand;
import enums.FrequencyBand;

public class WifiGraphFragment extends Fragment {
    private TextView emptyText;
    private ThemeColors colorTheme;
private Map<Integer, Integer> channel5LowMap;

/**
 * Static, so shared by every instance of this fragment; all four stay null until a graph view's
 * first layout pass, and drawGraph treats a null axisPaint as the signal to show the empty text.
 */
private static Paint axisPaint;
private static Paint barPaint;
private static Paint labelPaint;
private static Paint scalePaint;
private ImageViewWithZoom graphView;
private RadioButton band24Button;
private RadioButton lowBandButton;
private RadioButton midBandButton;
private RadioButton upperBandButton;

private Map<Integer, Integer> channel5MidMap;
private Map<Integer, Integer> channel5UpperMap;
private Map<Integer, Integer> channel24Map;
/**
 * Read only by drawGraph when the band is GHz5; the default matches lowBandButton starting with
 * the active text color in onCreateView.
 */
private ChannelBand selectedBand = ChannelBand.Low1;   // Start with 5GHz low band

// ---- Channel map builders ----
private Map<Integer, Integer> build24GhzChannelMap() {
    // Keys are center frequencies in MHz and values are the channel numbers drawn under the axis;
    // TreeMap makes drawGraph iterate them in ascending frequency order.
    Map<Integer,Integer> map = new TreeMap<>();
    map.put(2412, 1);
    map.put(2417, 2);
    map.put(2422, 3);
    map.put(2427, 4);
    map.put(2432, 5);
    map.put(2437, 6);
    map.put(2442, 7);
    map.put(2447, 8);
    map.put(2452, 9);
    map.put(2457, 10);
    map.put(2462, 11);
    map.put(2467, 12);
    map.put(2472, 13);
    return map;
}

/**
 * The first and last keys here, 5180 and 5320, are the same bounds drawGraph sets as minFreq and
 * maxFreq for Low1; the middle and upper maps pair in the same way with 5500 to 5720 and 5745 to
 * 5885.
 */
private Map<Integer, Integer> build5GhzLowChannelMap() {
    Map<Integer,Integer> map = new TreeMap<>();
    map.put(5180, 36);   // Channel 36
    map.put(5200, 40);   // Channel 40
    map.put(5220, 44);   // Channel 44
    map.put(5240, 48);   // Channel 48
    map.put(5260, 52);   // Channel 52
    map.put(5280, 56);   // Channel 56
    map.put(5300, 60);   // Channel 60
    map.put(5320, 64);   // Channel 64
    return map;
}

private Map<Integer, Integer> build5GhzMidChannelMap() {
    Map<Integer,Integer> map = new TreeMap<>();
    map.put(5500, 100);  // Channel 100
    map.put(5520, 104);  // Channel 104
    map.put(5540, 108);  // Channel 108
    map.put(5560, 112);  // Channel 112
    map.put(5580, 116);  // Channel 116
    map.put(5600, 120);  // Channel 120
    map.put(5620, 124);  // Channel 124
    map.put(5640, 128);  // Channel 128
    map.put(5660, 132);  // Channel 132
    map.put(5680, 136);  // Channel 136
    map.put(5700, 140);  // Channel 140
    map.put(5720, 144);  // Channel 144
    return map;
}

private Map<Integer, Integer> build5GhzUpperChannelMap() {
    Map<Integer,Integer> map = new TreeMap<>();
    map.put(5745, 149);  // Channel 149
    map.put(5765, 153);  // Channel 153
    map.put(5785, 157);  // Channel 157
    map.put(5805, 161);  // Channel 161
    map.put(5825, 165);  // Channel 165
    map.put(5845, 169);  // Channel 169
    map.put(5865, 173);  // Channel 173
    map.put(5885, 177);  // Channel 177
    return map;
}

// Maps a frequency to an x position on the graph, with a 10 MHz border on both sides
private int xFromFrequency(int freq, int minFreq, int maxFreq) {
    // Scales the range minFreq-10 to maxFreq+10 linearly onto 0 to the view's current width,
    // multiplying before the integer division to keep precision. For example, with width 1000, min
    // 5180 and max 5320, frequency 5180 gives 10*1000/160 = 62 and 5320 gives 150*1000/160 = 937.
    // Frequencies outside the range map below 0 or past the width.
    return (freq - (minFreq - 10)) * graphView.getWidth() / (maxFreq + 10 - (minFreq - 10));
}

@Override
public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onCreateView, which colors every view from colorTheme; the Fragment
        // lifecycle calls onCreate first.
        colorTheme = AppComponent.getInstance(requireContext()).getThemeColors();
    channel24Map = build24GhzChannelMap();
    channel5LowMap = build5GhzLowChannelMap();
    channel5MidMap = build5GhzMidChannelMap();
    channel5UpperMap = build5GhzUpperChannelMap();
}

/**
 * The band click handlers only change the stored band and the button text colors; nothing is
 * redrawn here, so the new range appears on the next drawGraph call.
 */
private void selectLowBand(View view) {
    selectedBand = ChannelBand.Low1;
    lowBandButton.setTextColor(colorTheme.activeTextColor);
    midBandButton.setTextColor(colorTheme.inactiveTextColor);
    upperBandButton.setTextColor(colorTheme.inactiveTextColor);
}

private void selectMiddleBand(View view) {
    selectedBand = ChannelBand.Middle;
    lowBandButton.setTextColor(colorTheme.inactiveTextColor);
    midBandButton.setTextColor(colorTheme.activeTextColor);
    upperBandButton.setTextColor(colorTheme.inactiveTextColor);
}

private void selectUpperBand(View view) {
    selectedBand = ChannelBand.Upper3;
    lowBandButton.setTextColor(colorTheme.inactiveTextColor);
    midBandButton.setTextColor(colorTheme.inactiveTextColor);
    upperBandButton.setTextColor(colorTheme.activeTextColor);
}

@Override
public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_wifi_graph, container, false);

        LinearLayout linearLayout = rootView.findViewById(R.id.linearLayoutMain);
        linearLayout.setBackgroundColor(colorTheme.backgroundColor);

    CardView cardView = rootView.findViewById(R.id.cardViewButtons);
    cardView.setCardBackgroundColor(colorTheme.cardColor);
    // All four band buttons start hidden; drawGraph later shows either band24Button alone or the
    // three 5 GHz buttons, depending on the band it is given.
    band24Button = rootView.findViewById(R.id.radioButton113);
    band24Button.setTextColor(colorTheme.activeTextColor);
    band24Button.setVisibility(View.GONE);
    lowBandButton = rootView.findViewById(R.id.radioButton3664);
    lowBandButton.setTextColor(colorTheme.activeTextColor);
    lowBandButton.setVisibility(View.GONE);
    midBandButton = rootView.findViewById(R.id.radioButton100144);
    midBandButton.setTextColor(colorTheme.inactiveTextColor);
    midBandButton.setVisibility(View.GONE);
    upperBandButton = rootView.findViewById(R.id.radioButton149177);
    upperBandButton.setTextColor(colorTheme.inactiveTextColor);
    upperBandButton.setVisibility(View.GONE);

    // band24Button gets no listener; in the 2.4 GHz case drawGraph uses the caller's frequency
    // range directly.
    lowBandButton.setOnClickListener(this::selectLowBand);
    midBandButton.setOnClickListener(this::selectMiddleBand);
    upperBandButton.setOnClickListener(this::selectUpperBand);

    emptyText = rootView.findViewById(R.id.textViewWifiEnable);
    emptyText.setBackgroundColor(colorTheme.backgroundColor);
    emptyText.setTextColor(colorTheme.textColor);
    graphView = rootView.findViewById(R.id.imageViewWifiGraph);
    graphView.setBackgroundColor(colorTheme.backgroundColor);
    graphView.initialize();

    graphView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Removing the listener first makes the paint setup run once per view, on its first
            // layout.
            graphView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            barPaint = new Paint();
            barPaint.setColor(colorTheme.cardColor);
            barPaint.setStrokeWidth(5);
            // setAlpha must follow setColor, because setColor replaces the alpha with the color's
            // own; alpha 50 of 255 keeps overlapping networks visible through each other.
            barPaint.setAlpha(50);
            axisPaint = new Paint();
            axisPaint.setColor(colorTheme.lineColor);
            axisPaint.setStrokeWidth(1);
            labelPaint = new Paint();
            labelPaint.setColor(colorTheme.cardColor);
            labelPaint.setTextSize(AppComponent.toPixels(TypedValue.COMPLEX_UNIT_SP, 10));
            labelPaint.setFakeBoldText(true);
            scalePaint = new Paint();
            scalePaint.setColor(colorTheme.lineColor);
            scalePaint.setTextSize(AppComponent.toPixels(TypedValue.COMPLEX_UNIT_SP, 8));
            scalePaint.setFakeBoldText(true);
        }
    });

    return rootView;
}

/**
 * Draws into a new width by height bitmap on each call. minFreq and maxFreq are used as given for
 * GHz24 and any other band value, but are overwritten with the selected sub-band's bounds for
 * GHz5. Nothing happens while graphView is null, that is, before onCreateView.
 */
void drawGraph(
        FrequencyBand band,
        ArrayList<ScanEntry> scanResults,
            int width, int height,
            int minFreq, int maxFreq) {
    try {
        if (graphView != null) {
            // Bitmap.createBitmap throws when width or height is 0 or less; the catch below prints
            // that, and the view keeps its previous image.
            Bitmap bmpImg = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // baseline of the x axis, leaving room below for the channel labels
            int y0 = height - 50 + 5;
            // y0 is height minus 45; with a height of 500 the axis sits at y 455 and the channel
            // labels at 492.5.
            Canvas cv = new Canvas(bmpImg);
            // The bitmap is attached before anything is drawn on it; the invalidate at the end
            // makes the view show the finished pixels.
            graphView.setImageBitmap(bmpImg);
            bmpImg.eraseColor(Color.TRANSPARENT);
            // x axis
            if (axisPaint != null) {
                emptyText.setVisibility(View.INVISIBLE);
                graphView.setVisibility(View.VISIBLE);
                cv.drawLine(width, y0, 0, y0, axisPaint);
                // Select band map
                Map<Integer, Integer> bandMap = channel24Map;
                // bandMap stays the 2.4 GHz map unless the band is GHz5 and selectedBand is one of
                // the three values tested below.
                if (band == FrequencyBand.GHz24) {
                    band24Button.setVisibility(View.VISIBLE);
                    lowBandButton.setVisibility(View.GONE);
                    midBandButton.setVisibility(View.GONE);
                    upperBandButton.setVisibility(View.GONE);
                } else if (band == FrequencyBand.GHz5) {
                    band24Button.setVisibility(View.GONE);
                    lowBandButton.setVisibility(View.VISIBLE);
                    midBandButton.setVisibility(View.VISIBLE);
                    upperBandButton.setVisibility(View.VISIBLE);
                    if (selectedBand == ChannelBand.Low1) {
                        bandMap = channel5LowMap;
                        minFreq = 5180;
                        maxFreq = 5320;
                        lowBandButton.setTextColor(colorTheme.activeTextColor);
                        midBandButton.setTextColor(colorTheme.inactiveTextColor);
                        upperBandButton.setTextColor(colorTheme.inactiveTextColor);
                    } else if (selectedBand == ChannelBand.Middle) {
                        bandMap = channel5MidMap;
                        minFreq = 5500;
                        maxFreq = 5720;
                        lowBandButton.setTextColor(colorTheme.inactiveTextColor);
                        midBandButton.setTextColor(colorTheme.activeTextColor);
                        upperBandButton.setTextColor(colorTheme.inactiveTextColor);
                    } else if (selectedBand == ChannelBand.Upper3) {
                        bandMap = channel5UpperMap;
                        minFreq = 5745;
                        maxFreq = 5885;
                        lowBandButton.setTextColor(colorTheme.inactiveTextColor);
                        midBandButton.setTextColor(colorTheme.inactiveTextColor);
                        upperBandButton.setTextColor(colorTheme.activeTextColor);
                    }
                }
                // Each channel number is centered under its frequency by shifting it left by half
                // its measured text width, and placed 37.5 px below the axis.
                for (Integer freq : bandMap.keySet()) {
                    Integer channel = bandMap.get(freq);
                    float labelWidth = labelPaint.measureText(String.valueOf(channel));
                    float labelX = xFromFrequency(freq, minFreq, maxFreq);
                    cv.drawText(
                            String.valueOf(channel),
                            labelX - labelWidth / 2.0F, y0 + 37.5F, labelPaint
                    );
                }
                // Splits the height above the axis into nine steps and labels eight of them, from
                // -90 to -20 in 10 dB steps, 50 px from the right edge. With y0 at 455, yGrad is
                // 50, so -90 sits at y 405 and -20 at y 55.
                int yGrad = y0 / 9;
                int xPos = width - 50;
                cv.drawText("-90", xPos, y0 - yGrad, scalePaint);
                cv.drawText("-80", xPos, y0 - yGrad * 2, scalePaint);
                cv.drawText("-70", xPos, y0 - yGrad * 3, scalePaint);
                cv.drawText("-60", xPos, y0 - yGrad * 4, scalePaint);
                cv.drawText("-50", xPos, y0 - yGrad * 5, scalePaint);
                cv.drawText("-40", xPos, y0 - yGrad * 6, scalePaint);
                cv.drawText("-30", xPos, y0 - yGrad * 7, scalePaint);
                cv.drawText("-20", xPos, y0 - yGrad * 8, scalePaint);
                // Entries are kept by center frequency alone, inclusive at both ends, so a wide
                // channel near the edge can extend past the drawn range.
                for (ScanEntry entry : scanResults) {
                    if(entry.getCenterFrequency() >= minFreq && entry.getCenterFrequency() <= maxFreq) {
                        ScanResult scanResult = entry.getScanResult();
                        int xs = xFromFrequency(entry.getStartFrequency(), minFreq, maxFreq);
                        int xe = xFromFrequency(entry.getEndFrequency(), minFreq, maxFreq);
                        // rc is the top y of the entry's shape, which AppComponent.levelToY
                        // derives from the scan level and the baseline.
                        int rc = AppComponent.levelToY(scanResult.level, y0);
                        // Each sloped side takes an eighth of the span; for example, xs 100 and xe
                        // 260 give xp 120 and xn 240, a flat top 120 px wide.
                        int xp = xs + (xe - xs) / 8;
                        int xn = xe - (xe - xs) / 8;
                        cv.drawLine(xs, y0, xp, rc, labelPaint);
                        Path path0 = new Path();
                        path0.moveTo(xs, y0);
                        path0.lineTo(xs, y0);
                        path0.lineTo(xp, rc);
                        path0.lineTo(xp, y0);
                        path0.lineTo(xs, y0);
                        float ssidWidth = labelPaint.measureText(String.valueOf(scanResult.SSID));
                        // The SSID is centered over the flat top and drawn 5 px above it.
                        cv.drawText(scanResult.SSID, xp + (xn - xp) / 2.0F - ssidWidth / 2.0F, rc - 5, labelPaint);
                        //top
                        cv.drawLine(xp, rc, xn, rc, labelPaint);
                        Path path1 = new Path();
                        path1.moveTo(xp, rc);
                        path1.lineTo(xp, rc);
                        path1.lineTo(xn, rc);
                        path1.lineTo(xn, y0);
                        path1.lineTo(xp, y0);
                        //right
                        cv.drawLine(xn, rc, xe, y0, labelPaint);
                        Path path2 = new Path();
                        path2.moveTo(xn, rc);
                        path2.lineTo(xn, rc);
                        path2.lineTo(xe, y0);
                        path2.lineTo(xe, y0);
                        path2.lineTo(xn, y0);
                        // The outlines above use labelPaint. The three pieces (left triangle,
                        // middle rectangle, right triangle) are then filled with the translucent
                        // barPaint, since a new Paint defaults to fill style, and filling closes
                        // path1 and path2, which are not closed explicitly.
                        cv.drawPath(path0, barPaint);
                        cv.drawPath(path1, barPaint);
                        cv.drawPath(path2, barPaint);
                    }
                }
                graphView.invalidate();
            } else {
                // Reached only while the shared paints are still null, that is, before any graph
                // view has had its first layout pass.
                emptyText.setVisibility(View.VISIBLE);
                graphView.setVisibility(View.INVISIBLE);
            }
        }
    } catch (Exception e) {
        // Any exception during drawing is printed and swallowed, so the caller is never told the
        // graph failed.
        e.printStackTrace();
    }
}
}
