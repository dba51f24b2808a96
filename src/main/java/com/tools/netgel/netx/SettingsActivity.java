/*
 * Presents the app's settings screen and saves what the user changes. Language, theme and style
 * choices are held in fields until the user leaves, and only a confirmed restart writes them. The
 * scan interval is saved on every exit, and it also starts or stops NetworkMonitorService. Each of
 * the three spinners is driven by its own BaseAdapter, whose row clicks update the matching
 * pending field. A confirmed restart writes the pending choices, finishes the activity and sends
 * actionRestart through LocalBroadcastManager, and this activity's own SettingsReceiver answers
 * that action by calling restartApp().
 */
package com.tools.netgel.netx;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.netx.AppComponent;
import app.netx.AppLog;

import model.ThemeType;

import com.tools.netgel.netx.services.NetworkMonitorService;
import com.tools.netgel.netx.utils.components.SpinnerWithClick;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SettingsActivity extends BaseFragmentActivity {

    /**
     * Action string shared by the broadcast sent in onRestartConfirmed and the filter that
     * onCreate registers for SettingsReceiver, so both must use this same value.
     */
    public static String actionRestart = "com.tools.netgel.netx.ACTION_RESTART";

    private LocalBroadcastManager localBroadcastManager;
    private SettingsReceiver settingsReceiver;

    /**
     * Pending language code. setupLanguages loads it from settings, a row click in LanguageAdapter
     * replaces it, and saveSettings compares it with the stored value to decide whether a restart
     * is needed.
     */
    private String languageCode;
    /**
     * Pending theme position, read from settings in setupThemes and replaced by ThemeAdapter
     * clicks. It is boxed, so saveSettings compares it with equals, and it stays null if
     * setupThemes fails before assigning it.
     */
    private Integer themeIndex;
    /**
     * Pending style position (0 for the "Light" entry, 1 for "Dark"), read from settings in
     * setupStyles and replaced by StyleAdapter clicks.
     */
    private Integer styleIndex;

    /**
     * Each adapter reaches its spinner through these fields to open or close the dropdown, so they
     * must be set before any row can be clicked.
     */
    private SpinnerWithClick languageSpinner;
    private SpinnerWithClick themeSpinner;
    private SpinnerWithClick styleSpinner;

    /**
     * Holds the scan interval as free text; it is parsed only when saveSettings runs.
     */
    private EditText wifiScanInput;

    /**
     * One language row. The code is what gets stored, and the name is the localized label shown to
     * the user.
     */
    private static class LanguageItem {

        String languageName;
        String languageCode;

        /**
         * Note the argument order: the code comes first and the display name second.
         */
        LanguageItem (String languageCode, String languageName) {
            this.languageCode = languageCode;
            this.languageName = languageName;
        }
    }

    /**
     * The four swatch colours shown for one theme in the theme dropdown, together with the theme
     * they belong to.
     */
    private static class ThemePreviewColors {

        int primaryColor;
        int darkColor;
        int darkerColor;
        int translucentColor;
        ThemeType themeType;

        ThemePreviewColors (int primaryColor, int darkColor, int darkerColor, int translucentColor, ThemeType themeType) {
            this.primaryColor = primaryColor;
            this.darkColor = darkColor;
            this.darkerColor = darkerColor;
            this.translucentColor = translucentColor;
            this.themeType = themeType;
        }
    }

    /**
     * One style row. The label is matched literally against "Light" in StyleAdapter.getView to
     * pick the preview colours.
     */
    private static class StyleItem {

        String label;

        StyleItem (String label) {
            this.label = label;
        }
    }

    /**
     * Builds the language list, attaches it to the language spinner, then selects the row for the
     * stored language. Setup failures are logged and swallowed, but the selection step still runs
     * after the try block.
     */
    private void setupLanguages() {

        // A TreeMap iterates in ascending key order, so adapter position n is the entry with key
        // n. For example, "it-IT" ends up at position 9 no matter what order the puts run in.
        Map<Integer, LanguageItem> languageMap = new TreeMap<>();
        languageMap.put(0, new LanguageItem("ar", this.getResources().getString(R.string.arabic)));
        languageMap.put(1, new LanguageItem("cs-CZ", this.getResources().getString(R.string.czech)));
        languageMap.put(2, new LanguageItem("de-DE", this.getResources().getString(R.string.german)));
        languageMap.put(3, new LanguageItem("el-GR", this.getResources().getString(R.string.greek)));
        languageMap.put(4, new LanguageItem("en-GB", this.getResources().getString(R.string.english_gb)));
        languageMap.put(5, new LanguageItem("en-US", this.getResources().getString(R.string.english_us)));
        languageMap.put(6, new LanguageItem("es-ES", this.getResources().getString(R.string.spanish)));
        languageMap.put(7, new LanguageItem("fr-FR", this.getResources().getString(R.string.french)));
        languageMap.put(8, new LanguageItem("hu-HU", this.getResources().getString(R.string.hungarian)));
        languageMap.put(9, new LanguageItem("it-IT", this.getResources().getString(R.string.italian)));
        languageMap.put(10, new LanguageItem("nl-NL", this.getResources().getString(R.string.dutch)));
        languageMap.put(11, new LanguageItem("pl-PL", this.getResources().getString(R.string.polish)));
        languageMap.put(12, new LanguageItem("pt-BR", this.getResources().getString(R.string.portuguese)));
        languageMap.put(13, new LanguageItem("ru-RU", this.getResources().getString(R.string.russian)));
        languageMap.put(14, new LanguageItem("sk-SK", this.getResources().getString(R.string.slovak)));
        languageMap.put(15, new LanguageItem("tr-TR", this.getResources().getString(R.string.turkish)));
        languageMap.put(16, new LanguageItem("uk-UA", this.getResources().getString(R.string.ukrainian)));
        languageMap.put(17, new LanguageItem("vi-VN", this.getResources().getString(R.string.vietnamese)));
        languageMap.put(18, new LanguageItem("zh-CN", this.getResources().getString(R.string.chinese_simplified)));
        languageMap.put(19, new LanguageItem("zh-TW", this.getResources().getString(R.string.chinese_traditional)));

        try {

            LanguageAdapter languageAdapter = new LanguageAdapter(this, R.layout.language, languageMap);

            languageSpinner = findViewById(R.id.spinnerLanguage);
            languageSpinner.setAdapter(languageAdapter);
            languageSpinner.getBackground().setColorFilter(theme.textColor, PorterDuff.Mode.SRC_ATOP);

            // The constructor has already copied the map's entries, so the list is cleared before
            // they are added again. Without the clear, each language would appear twice and the
            // list would grow to 40 rows.
            languageAdapter.clearItems();
            languageAdapter.addItems(languageMap);
            languageAdapter.notifyDataSetChanged();
        }
        catch (Exception e) {
            e.printStackTrace();
            AppLog.log("SettingsActivity.languages", e.getMessage());
        }

        // The stored code becomes the starting pending value, so leaving without a change compares
        // equal in saveSettings.
        languageCode = settings.getLanguage();

        // Each case must give the same number as that language's key in the map above. Adding or
        // reordering a language means changing both places, or the spinner will open on the wrong
        // row.
        int position;

        // Unknown language codes fall back to English (GB)
        switch (languageCode) {

            case "ar":
                position = 0;
                break;
            case "cs-CZ":
                position = 1;
                break;
            case "de-DE":
                position = 2;
                break;
            case "el-GR":
                position = 3;
                break;
            case "en-GB":
                position = 4;
                break;
            case "en-US":
                position = 5;
                break;
            case "es-ES":
                position = 6;
                break;
            case "fr-FR":
                position = 7;
                break;
            case "hu-HU":
                position = 8;
                break;
            case "it-IT":
                position = 9;
                break;
            case "nl-NL":
                position = 10;
                break;
            case "pl-PL":
                position = 11;
                break;
            case "pt-BR":
                position = 12;
                break;
            case "ru-RU":
                position = 13;
                break;
            case "sk-SK":
                position = 14;
                break;
            case "tr-TR":
                position = 15;
                break;
            case "uk-UA":
                position = 16;
                break;
            case "vi-VN":
                position = 17;
                break;
            case "zh-CN":
                position = 18;
                break;
            case "zh-TW":
                position = 19;
                break;
            default:
                position = 4;
                break;
        }

        // For example, a stored "fr-FR" selects position 7, and an unrecognised code such as "xx"
        // selects position 4.
        languageSpinner.setSelection(position);
    }

    /**
     * Supplies the language rows from a list of map entries. BaseAdapter's default dropdown view
     * reuses getView, so the closed spinner and the open list share the same layout and the same
     * click handling.
     */
    private class LanguageAdapter extends BaseAdapter {

        private class LanguageViewHolder {

            TextView nameView;
            TextView codeView;
            TextView positionView;

            LinearLayout container;
        }

        private final Context context;
        private final int layoutResId;

        /**
         * Entries are held in a list so they can be reached by position, in the TreeMap's key
         * order.
         */
        private final ArrayList<Map.Entry<Integer, LanguageItem>> items;

        LanguageAdapter(final Context context, final int layoutResId, final Map<Integer, LanguageItem> items) {

            this.context = context;
            this.layoutResId = layoutResId;

            this.items = new ArrayList<>();
            this.items.addAll(items.entrySet());
        }

        /**
         * Opens the dropdown when SpinnerWithClick reports it closed, and closes it otherwise. A
         * click on a row in the open list therefore closes the list, and a click on the closed
         * spinner opens it.
         */
        private void toggleDropdown() {

            if (!languageSpinner.isDropDownOpen())
                languageSpinner.performClick();
            else {
                languageSpinner.closeDropDown();
            }
        }

        /**
         * Records the new pending language and moves the spinner to it. Nothing is saved here; the
         * value waits for saveSettings and the restart dialog.
         */
        private void selectLanguage(Map.Entry<Integer, LanguageItem> languageItem, int position, View view) {

            languageCode = languageItem.getValue().languageCode;
            languageSpinner.setSelection(position);

            // Posted to the UI thread so the dropdown is toggled after the current click has been
            // handled.
            runOnUiThread(this::toggleDropdown);
        }

        /**
         * Appends entries without removing any already present, which is why callers run
         * clearItems first.
         */
        void addItems(final Map<Integer, LanguageItem> items) {
            this.items.addAll(items.entrySet());
        }

        void clearItems() {
            this.items.clear();
        }

        @Override
        public Map.Entry<Integer, LanguageItem> getItem(int position) {
            return this.items.get(position);
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        /**
         * Every row returns id 0, so rows are identified only by position.
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses a recycled row together with the holder stored in its tag, so the findViewById
         * lookups run only when a row is first inflated. The row's contents and its click target
         * are then refreshed for the current position.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {

            LanguageViewHolder holder;

            if (view == null) {

                LayoutInflater inflater = ((Activity) this.context).getLayoutInflater();
                view = inflater.inflate(layoutResId, parent, false);

                holder = new LanguageViewHolder();

                holder.nameView = view.findViewById(R.id.textViewLanguageName);
                holder.codeView = view.findViewById(R.id.textViewLanguageCode);
                holder.positionView = view.findViewById(R.id.textViewLanguagePosition);

                holder.container = view.findViewById(R.id.linearLayoutLanguage);

                view.setTag(holder);
            } else {
                holder = (LanguageViewHolder) view.getTag();
            }

            // The listener below captures this entry and position, so each click acts on the row
            // that was bound, even after the view is recycled.
            final Map.Entry<Integer, LanguageItem> item = getItem(position);

            holder.nameView.setText(item.getValue().languageName);
            holder.nameView.setTextColor(theme.textColor);

            holder.codeView.setText(item.getValue().languageCode);

            // Shows the row's zero-based position, which is also the map key.
            holder.positionView.setText(String.valueOf(position));

            holder.container.setBackgroundColor(theme.backgroundColor);
            // The click is taken on the row's container, which sets the pending value instead of
            // relying on the spinner's own item selection.
            holder.container.setOnClickListener (v -> selectLanguage (item, position, v));

            return view;
        }
    }

    /**
     * Labels the theme section, builds the swatch map for four themes, attaches it to the theme
     * spinner and selects the stored theme. Unlike the language and style setup, the stored index
     * is read and applied inside the try block, so a failure leaves themeIndex null.
     */
    private void setupThemes() {

        final TextView textViewTheme = findViewById(R.id.textViewTheme);
        textViewTheme.setText(this.getResources().getString(R.string.theme));
        textViewTheme.setTextColor(theme.textColor);

        final TextView textViewThemeDetails = findViewById(R.id.textViewThemeDetails);
        textViewThemeDetails.setTextColor(theme.textColor);

        // The TreeMap orders entries by ThemeType's natural ordering. The stored theme index is
        // used directly as a spinner position, so it has to match that order rather than the order
        // of the puts.
        Map<ThemeType, ThemePreviewColors> themeColorsMap = new TreeMap<>();
        themeColorsMap.put(ThemeType.Orange, new ThemePreviewColors(this.getResources().getColor(R.color.cffFF9800, null), this.getResources().getColor(R.color.cffF57C00, null), this.getResources().getColor(R.color.cffE65100, null), this.getResources().getColor(R.color.c66F57C00, null), ThemeType.Orange));
        themeColorsMap.put(ThemeType.Pink, new ThemePreviewColors(this.getResources().getColor(R.color.cffE91E63, null), this.getResources().getColor(R.color.cffC2185B, null), this.getResources().getColor(R.color.cff880E4F, null), this.getResources().getColor(R.color.c66C2185B, null), ThemeType.Pink));
        themeColorsMap.put(ThemeType.Blue, new ThemePreviewColors(this.getResources().getColor(R.color.cff2196F3, null), this.getResources().getColor(R.color.cff1976D2, null), this.getResources().getColor(R.color.cff0D47A1, null), this.getResources().getColor(R.color.c661976D2, null), ThemeType.Blue));
        themeColorsMap.put(ThemeType.Teal, new ThemePreviewColors(this.getResources().getColor(R.color.cff009688, null), this.getResources().getColor(R.color.cff00796B, null), this.getResources().getColor(R.color.cff004d40, null), this.getResources().getColor(R.color.c6600796B, null), ThemeType.Teal));

        try {

            // As with languages, the constructor copies the entries, and the clear-then-add below
            // keeps exactly one row per theme.
            ThemeAdapter themeAdapter = new ThemeAdapter(this, R.layout.theme, themeColorsMap);
            themeSpinner = findViewById(R.id.spinnerTheme);
            themeSpinner.setAdapter(themeAdapter);
            themeSpinner.getBackground().setColorFilter(theme.textColor, PorterDuff.Mode.SRC_ATOP);

            themeAdapter.clearItems();
            themeAdapter.addItems(themeColorsMap);
            themeAdapter.notifyDataSetChanged();

            // The stored index is passed straight to setSelection. An index outside 0 to 3 does
            // not match any of the four rows.
            themeIndex = settings.getThemeIndex();

            themeSpinner.setSelection(themeIndex);
        }
        catch (Exception e) {
            e.printStackTrace();
            AppLog.log("SettingsActivity.themes", e.getMessage());
        }
    }

    /**
     * Supplies one row per theme, showing four colour swatches. It keeps no label, so each theme
     * is told apart only by its colours and its position.
     */
    private class ThemeAdapter extends BaseAdapter {

        private class ThemeViewHolder {

            ImageView darkDarkView;
            ImageView darkView;
            ImageView lightView;
            ImageView lightLightView;

            LinearLayout container;
        }

        private final Context context;
        private final int layoutResId;

        private final ArrayList<Map.Entry<ThemeType, ThemePreviewColors>> items;

        ThemeAdapter(final Context context, final int layoutResId, final Map<ThemeType, ThemePreviewColors> items) {

            this.context = context;
            this.layoutResId = layoutResId;

            this.items = new ArrayList<>();
            this.items.addAll(items.entrySet());
        }

        private void toggleDropdown() {

            if (!themeSpinner.isDropDownOpen())
                themeSpinner.performClick();
            else {
                themeSpinner.closeDropDown();
            }
        }

        /**
         * Records the pending theme as a position, which is the same form settings.getThemeIndex
         * returns and the form that saveSettings compares.
         */
        private void selectTheme(int position, View view) {

            themeIndex = position;
            themeSpinner.setSelection(position);

            runOnUiThread(this::toggleDropdown);
        }

        void addItems(final Map<ThemeType, ThemePreviewColors> items) {
            this.items.addAll(items.entrySet());
        }

        void clearItems() {
            this.items.clear();
        }

        @Override
        public Map.Entry<ThemeType, ThemePreviewColors> getItem(int position) {
            return this.items.get(position);
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            ThemeViewHolder holder;

            if (view == null) {

                LayoutInflater inflater = ((Activity) this.context).getLayoutInflater();
                view = inflater.inflate(layoutResId, parent, false);

                holder = new ThemeViewHolder();

                holder.darkDarkView = view.findViewById(R.id.imageViewDarkDark);
                holder.darkView = view.findViewById(R.id.imageViewDark);
                holder.lightView = view.findViewById(R.id.imageViewLight);
                holder.lightLightView = view.findViewById(R.id.imageViewLightLight);

                holder.container = view.findViewById(R.id.linearLayoutTheme);

                view.setTag(holder);
            } else {
                holder = (ThemeViewHolder) view.getTag();
            }

            final Map.Entry<ThemeType, ThemePreviewColors> item = getItem(position);

            // Swatches from first to last show the translucent, darker, dark and primary colour,
            // in that order.
            holder.darkDarkView.setBackgroundColor(item.getValue().translucentColor);
            holder.darkView.setBackgroundColor(item.getValue().darkerColor);
            holder.lightView.setBackgroundColor(item.getValue().darkColor);
            holder.lightLightView.setBackgroundColor(item.getValue().primaryColor);

            holder.container.setBackgroundColor(theme.backgroundColor);
            holder.container.setOnClickListener (v -> selectTheme (position, v));

            return view;
        }
    }

    /**
     * Labels the style section, fills the style spinner with two entries and selects the stored
     * style. As in setupLanguages, the selection runs after the try block.
     */
    private void setupStyles() {

        final TextView textViewStyle = findViewById(R.id.textViewStyle);
        textViewStyle.setTextColor(theme.textColor);

        final TextView textViewStyleDetails = findViewById(R.id.textViewStyleDetails);
        textViewStyleDetails.setTextColor(theme.textColor);

        // The keys 0 and 1 become positions 0 and 1, which are the values stored as styleIndex.
        Map<Integer, StyleItem> styleMap = new TreeMap<>();
        styleMap.put(0, new StyleItem("Light"));
        styleMap.put(1, new StyleItem("Dark"));

        try {

            StyleAdapter styleAdapter = new StyleAdapter(this, R.layout.style, styleMap);

            styleSpinner = findViewById(R.id.spinnerStyle);
            styleSpinner.setAdapter(styleAdapter);
            styleSpinner.getBackground().setColorFilter(theme.textColor, PorterDuff.Mode.SRC_ATOP);

            styleAdapter.clearItems();
            styleAdapter.addItems(styleMap);
            styleAdapter.notifyDataSetChanged();
        }
        catch (Exception e) {
            e.printStackTrace();
            AppLog.log("SettingsActivity.styles", e.getMessage());
        }

        // The stored style index is used directly as the spinner position, so valid values are 0
        // and 1.
        styleIndex = settings.getStyleIndex();

        styleSpinner.setSelection(styleIndex);
    }

    /**
     * Supplies the two style rows. Each row previews its style with a pair of background colours.
     */
    private class StyleAdapter extends BaseAdapter {

        private class StyleViewHolder {

            LinearLayout container;
            LinearLayout preview;
            ImageView icon;
        }

        private final Context context;
        private final int layoutResId;

        private final ArrayList<Map.Entry<Integer, StyleItem>> items;

        StyleAdapter(final Context context, final int layoutResId, final Map<Integer, StyleItem> items) {

            this.context = context;
            this.layoutResId = layoutResId;

            this.items = new ArrayList<>();
            this.items.addAll(items.entrySet());
        }

        private void toggleDropdown() {

            if (!styleSpinner.isDropDownOpen())
                styleSpinner.performClick();
            else {
                styleSpinner.closeDropDown();
            }
        }

        /**
         * Records the pending style position without saving it, in the same way as the other two
         * adapters.
         */
        private void selectStyle(int position, View view) {

            styleIndex = position;
            styleSpinner.setSelection(position);

            runOnUiThread(this::toggleDropdown);
        }

        void addItems(final Map<Integer, StyleItem> items) {
            this.items.addAll(items.entrySet());
        }

        void clearItems() {
            this.items.clear();
        }

        @Override
        public Map.Entry<Integer, StyleItem> getItem(int position) {
            return this.items.get(position);
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            StyleViewHolder holder;

            if (view == null) {

                LayoutInflater inflater = ((Activity) this.context).getLayoutInflater();
                view = inflater.inflate(layoutResId, parent, false);

                holder = new StyleViewHolder();

                holder.container = view.findViewById(R.id.linearLayoutStyle);
                holder.preview = view.findViewById(R.id.linearLayoutSty);
                holder.icon = view.findViewById(R.id.imageView);

                view.setTag(holder);
            } else {
                holder = (StyleViewHolder) view.getTag();
            }

            // The label decides the colours: the "Light" row has a dark preview with a light icon
            // background, and any other label gets the reverse.
            if (getItem(position).getValue().label.equals("Light")) {

                holder.preview.setBackgroundColor(getResources().getColor(R.color.backgroundDark, null));
                holder.icon.setBackgroundColor(getResources().getColor(R.color.backgroundLight, null));
            }
            else {

                holder.preview.setBackgroundColor(getResources().getColor(R.color.backgroundLight, null));
                holder.icon.setBackgroundColor(getResources().getColor(R.color.backgroundDark, null));
            }

            holder.container.setBackgroundColor(theme.backgroundColor);
            holder.container.setOnClickListener (v -> selectStyle (position, v));

            return view;
        }
    }

    /**
     * Labels the scan interval section and puts the stored interval into the input as text, which
     * saveSettings parses again on exit.
     */
    private void setupWifiScan(Integer wifiScan) {

        final TextView textViewTitleWifi = findViewById(R.id.textViewWifiScan);
        textViewTitleWifi.setTextColor(theme.textColor);

        final TextView textViewWifiScanDetails = findViewById(R.id.textViewWifiScanDetails);
        textViewWifiScanDetails.setTextColor(theme.textColor);

        wifiScanInput = findViewById(R.id.editTextWifiScan);
        wifiScanInput.setBackgroundColor(theme.backgroundColor);
        // String.valueOf turns the boxed number into its decimal text; for example, 30 shows as
        // "30".
        wifiScanInput.setText(String.valueOf(wifiScan));
        wifiScanInput.setTextColor(theme.textColor);
    }

    /**
     * The public method taking a View matches the android:onClick handler form; it opens
     * PortSettingsActivity.
     */
    public void EditPorts(View view) {

        Intent editPortsIntent = new Intent(getBaseContext(), PortSettingsActivity.class);
        this.startActivity(editPortsIntent);
    }

    /**
     * Stores the policy address in WebActivity.startUrl, a static field, then runs a UrlCheckTask
     * for it on a pool built just for this call.
     */
    public void PrivacyPolicy (View view){

        WebActivity.startUrl = "https://privacy-policy.example/";

        UrlCheckTask urlCheckTask = new UrlCheckTask(WebActivity.startUrl, false);
        // A new pool (60 core and 80 maximum threads, a queue of 80, 10 s idle timeout) is built
        // on every tap. With fewer threads than the core size, this one task gets a newly started
        // thread. The pool is shut down once the task is submitted, so that thread ends after it.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(60, 80, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<>(80));
        urlCheckTask.executeOnExecutor(executor);
        executor.shutdown();
    }

    /**
     * Stored as 1 or 0 in both settings and networkDatabase at once, unlike the pending language,
     * theme and style.
     */
    private void onHideMacChanged(CompoundButton checkBoxHideMACAddress, boolean isChecked) {

        int hideMacAddress = isChecked ? 1 : 0;

        settings.setHideMacAddress(hideMacAddress);
        networkDatabase.setHideMacAddress(hideMacAddress);
    }

    /**
     * Saved as soon as it is toggled, like the MAC option: 1 when checked and 0 when not, written
     * to both settings and networkDatabase.
     */
    private void onHideLogChanged(CompoundButton checkBoxHideLog, boolean isChecked) {

        int hideLog = isChecked ? 1 : 0;

        settings.setHideLog(hideLog);
        networkDatabase.setHideLog(hideLog);
    }

    /**
     * Only here are the pending language, theme and style written, and only to networkDatabase;
     * settings is not updated in this method.
     */
    private void onRestartConfirmed(DialogInterface dialog, int which) {

        // These writes come before finish and before the broadcast, so the new choices are already
        // stored when the restart action is sent.
        networkDatabase.setLanguage(languageCode);
        networkDatabase.setThemeIndex(themeIndex);
        networkDatabase.setStyleIndex(styleIndex);

        // The dialog is dismissed before finish so it is not left attached to a closing activity.
        dialog.dismiss();
        finish();

        // The action goes only to receivers in this app through LocalBroadcastManager; here that
        // includes SettingsReceiver, which calls restartApp().
        Intent restartIntent = new Intent(actionRestart);

        localBroadcastManager.sendBroadcast(restartIntent);
    }

    /**
     * Cancelling drops the pending language, theme and style, since they live only in fields. The
     * scan interval saved earlier by saveSettings remains saved.
     */
    private void onRestartCancelled(DialogInterface dialog, int which) {
        dialog.dismiss();

        this.finish();
    }

    /**
     * Asks whether to restart with the new language, theme or style, then styles the dialog. Any
     * failure is logged, and the activity then stays open with no dialog.
     */
    private void showRestartDialog() {

        try
        {
            // The builder uses the app's dialog theme. Confirm and cancel both end the activity;
            // they differ only in whether the pending choices are written and the restart is sent.
            AlertDialog.Builder confirmRestart = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
            confirmRestart.setTitle(R.string.restart);
            confirmRestart.setMessage(R.string.restart_app_message);
            confirmRestart.setIcon(R.drawable.reset);

            confirmRestart.setPositiveButton(R.string.restart,(dialog, which) -> onRestartConfirmed(dialog, which));
            confirmRestart.setNegativeButton(android.R.string.cancel, (dialog, which) -> onRestartCancelled(dialog, which));

            AlertDialog restartDialog = confirmRestart.create();

            // getWindow can return null, so the themed background is applied only when a window
            // exists.
            if (restartDialog.getWindow() != null) {
                restartDialog.getWindow().setBackgroundDrawableResource(theme.dialogBackgroundResource);
            }

            // The icon and the buttons are looked up after show(), because the AlertDialog creates
            // its views only when it is shown; each lookup still checks for null.
            restartDialog.show();

            ImageView alertImage = restartDialog.findViewById(android.R.id.icon);

            if (alertImage != null) {

                // LayoutParams sizes are in pixels, so the icon becomes 60 by 60 pixels with a
                // 30-pixel gap on its right. It is tinted white with SRC_IN so only its shape
                // keeps its colour.
                LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(60, 60);
                imageParams.setMargins(0,0,30,0);
                alertImage.setLayoutParams(imageParams);
                alertImage.setColorFilter(getResources().getColor(R.color.white, null), PorterDuff.Mode.SRC_IN);
            }

            // Both buttons get the theme's button text colour so they stay readable on the themed
            // background.
            TextView cancel = restartDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (cancel != null) {
                cancel.setTextColor(theme.buttonTextColor);
            }

            TextView ok = restartDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (ok != null) {
                ok.setTextColor(theme.buttonTextColor);
            }

        }
        catch (Exception e) {
            e.printStackTrace();
            AppLog.log("SettingsActivity.restartDialog", e.getMessage());
        }
    }

    /**
     * Runs when the user leaves with Back or the back icon. It always saves the scan interval and
     * starts or stops the monitor service. It then either finishes directly, when the language,
     * theme and style are all unchanged, or asks for a restart.
     */
    private void saveSettings () {

        try {

            int wifiScan;

            // Text that does not parse as an int becomes 0, which stops the service. For example,
            // "" or "abc" saves 0; "99999999999" overflows int, throws, and also saves 0; "-5"
            // parses and saves -5, which starts the service.
            try {
                wifiScan = Integer.parseInt(String.valueOf(wifiScanInput.getText()));
            }
            catch (NumberFormatException ignored) {
                wifiScan = 0;
            }

            // The same interval is written to both the database and settings so the two stay in
            // agreement.
            networkDatabase.setWifiScan(wifiScan);
            settings.setWifiScan(wifiScan);

            // A scan interval of 0 turns the background network monitor off
            if (wifiScan == 0)
            {
                Intent serviceIntent = new Intent(this, NetworkMonitorService.class);
                stopService(serviceIntent);
            }
            else
            {
                Intent serviceIntent = new Intent(this, NetworkMonitorService.class);

                // From Android 8.0 (API 26) a background start must go through
                // startForegroundService, and the service must then call startForeground in time.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(serviceIntent);
                }
                else {
                    startService(serviceIntent);
                }
            }

            // A failure during the comparison shows the restart dialog anyway. For example, a null
            // themeIndex makes equals throw a NullPointerException, which lands in the catch
            // below.
            try {

                // Integer.equals compares values, so a pending 2 equals a stored 2 even when they
                // are separate boxed objects. For example, en-GB with theme 1 and style 0 left
                // unchanged finishes with no dialog.
                if (languageCode.equals(settings.getLanguage()) && themeIndex.equals(settings.getThemeIndex()) && styleIndex.equals(settings.getStyleIndex())) {
                    finish();
                }
                else {
                    showRestartDialog();
                }
            }
            catch (Exception e) {
                // The exception is only logged here, and the dialog is still offered so a changed
                // choice is not lost without a prompt.
                AppLog.log("SettingsActivity.backSettings before restartDialog", e.getMessage());
                showRestartDialog();
            }
        }
        catch (Exception e) {
            // Failures while saving or starting the service skip the dialog and close the screen,
            // so any pending language, theme or style change is dropped.
            e.printStackTrace();
            AppLog.log("SettingsActivity.backSettings", e.getMessage());
            finish();
        }
    }

    /**
     * The back icon goes through the same path as the Back key.
     */
    private void onBackClick(View v) {
        saveSettings();
    }

    /**
     * Tries the store app through its market URI first, then the store's web page in any browser,
     * and finally shows a toast when no app can open either link.
     */
    public void RateApp (View view) {

        // ActivityNotFoundException means no installed app handles the intent, which triggers the
        // next fallback.
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try{
            startActivity(goToMarket);
        }catch(ActivityNotFoundException e){
            try{
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
            } catch(ActivityNotFoundException e2){
                Toast.makeText(this, "You don't have any app that can open this link", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * ACTION_SENDTO with a mailto URI is matched only by email apps, and the chooser lets the user
     * pick one.
     */
    public void SendMail (View view) {

        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "developer@mail.example", null));
        startActivity(Intent.createChooser(i, this.getResources().getString(R.string.send_mail)));
    }

    /**
     * Same onClick handler form as EditPorts; it opens AboutActivity.
     */
    public void AboutActivity (View view) {

        Intent aboutIntent = new Intent(getBaseContext(), AboutActivity.class);
        this.startActivity(aboutIntent);
    }

    /**
     * Order matters: settings, networkDatabase and theme must be set before the setup methods,
     * since all of them read these fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // settings, networkDatabase and theme are inherited fields; each setup method below reads
        // them.
        settings = AppComponent.getInstance(this);
        networkDatabase = settings.getNetworkDatabase();
        theme = settings.getThemeColors();

        final String language = settings.getLanguage();
        // Theme and locale are applied before any text is read, so getString below returns strings
        // for the chosen language.
        applyThemeAndLocale(theme, language);

        IntentFilter settingsFilter = new IntentFilter();
        settingsFilter.addAction(actionRestart);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        settingsReceiver = new SettingsReceiver();
        // Registered here and removed in onDestroy, which keeps exactly one registration for the
        // activity's lifetime.
        localBroadcastManager.registerReceiver(settingsReceiver, settingsFilter);

        // Read now and passed to setupWifiScan further down, after the spinners are set up.
        final Integer wifiScan = settings.getWifiScan();

        LinearLayout linearLayout = findViewById(R.id.linearLayout);
        linearLayout.setBackgroundColor(theme.accentColor);

        ImageView imageViewBack = findViewById(R.id.imageViewBack);
        // Tapping the back arrow saves and possibly shows the restart dialog, just as the hardware
        // Back key does.
        imageViewBack.setOnClickListener (v -> onBackClick(v));

        ScrollView scrollView = findViewById(R.id.scrollView);
        scrollView.setBackgroundColor(theme.backgroundColor);

        // The seven card views all take the theme's card colour.
        View oneView = findViewById(R.id.oneView);
        oneView.setBackgroundColor(theme.cardColor);

        View twoView = findViewById(R.id.twoView);
        twoView.setBackgroundColor(theme.cardColor);

        View threeView = findViewById(R.id.threeView);
        threeView.setBackgroundColor(theme.cardColor);

        View fourView = findViewById(R.id.fourView);
        fourView.setBackgroundColor(theme.cardColor);

        View fiveView = findViewById(R.id.fiveView);
        fiveView.setBackgroundColor(theme.cardColor);

        View sixView = findViewById(R.id.sixView);
        sixView.setBackgroundColor(theme.cardColor);

        View sevenView = findViewById(R.id.sevenView);
        sevenView.setBackgroundColor(theme.cardColor);

        LinearLayout linearLayoutAbout = findViewById(R.id.linearLayoutAbout);
        linearLayoutAbout.setBackgroundResource(theme.itemBackgroundResource);

        LinearLayout linearLayoutRate = findViewById(R.id.linearLayoutRate);
        linearLayoutRate.setBackgroundResource(theme.itemBackgroundResource);

        LinearLayout linearLayoutPrivacyPolicy = findViewById(R.id.linearLayoutPrivacyPolicy);
        linearLayoutPrivacyPolicy.setBackgroundResource(theme.itemBackgroundResource);

        LinearLayout linearLayoutMail = findViewById(R.id.linearLayoutMail);
        linearLayoutMail.setBackgroundResource(theme.itemBackgroundResource);

        LinearLayout linearLayoutEditPorts = findViewById(R.id.linearLayoutEditPorts);
        linearLayoutEditPorts.setBackgroundResource(theme.itemBackgroundResource);

        final CheckBox checkHideMACAddress = findViewById(R.id.checkHideMACAddress);
        // The checkbox is set before its listener is attached, so showing the stored state does
        // not write the same value back.
        checkHideMACAddress.setChecked(settings.getHideMacAddress() != 0);
        // From here on, each toggle is saved at once by onHideMacChanged, independent of the
        // restart flow.
        checkHideMACAddress.setOnCheckedChangeListener((v, isChecked) -> onHideMacChanged(v, isChecked));

        final CheckBox checkHideLog = findViewById(R.id.checkHideLog);
        checkHideLog.setChecked(settings.getHideLog() != 0);
        checkHideLog.setOnCheckedChangeListener((v, isChecked) -> onHideLogChanged(v, isChecked));

        // The checkbox tint uses the accent colour, as the header bar does.
        checkHideMACAddress.setButtonTintList(ColorStateList.valueOf(theme.accentColor));
        checkHideLog.setButtonTintList(ColorStateList.valueOf(theme.accentColor));

        final TextView textViewSettings = findViewById(R.id.textViewSettings);
        textViewSettings.setText(this.getResources().getString(R.string.settings));

        final TextView textViewLanguage = findViewById(R.id.textViewLanguage);
        textViewLanguage.setText(this.getResources().getString(R.string.language));
        textViewLanguage.setTextColor(theme.textColor);

        final TextView textViewLanguageDetails = findViewById(R.id.textViewLanguageDetails);
        textViewLanguageDetails.setTextColor(theme.textColor);

        // Each setup call reads the inherited theme and settings and assigns its own spinner
        // field, so all three must run before the user can open a dropdown.
        setupLanguages();
        setupStyles();
        setupThemes();

        setupWifiScan(wifiScan);

        final TextView textViewEditPorts = findViewById(R.id.textViewEditPorts);
        textViewEditPorts.setTextColor(theme.textColor);
        textViewEditPorts.setText(this.getResources().getString(R.string.edit_ports));

        final TextView textViewEditPortsDetails = findViewById(R.id.textViewEditPortsDetails);
        textViewEditPortsDetails.setTextColor(theme.textColor);

        final TextView textViewHideMACAddress = findViewById (R.id.textViewHideMACAddress);
        textViewHideMACAddress.setTextColor(theme.textColor);

        final TextView textViewHideMACAddressDetails = findViewById (R.id.textViewHideMACAddressDetails);
        textViewHideMACAddressDetails.setTextColor(theme.textColor);

        final TextView textViewHideLog = findViewById (R.id.textViewHideLog);
        textViewHideLog.setTextColor(theme.textColor);

        final TextView textViewHideLogDetails = findViewById (R.id.textViewHideLogDetails);
        textViewHideLogDetails.setTextColor(theme.textColor);

        final TextView textViewMail = findViewById(R.id.textViewMail);
        textViewMail.setText(this.getResources().getString(R.string.mail));
        textViewMail.setTextColor(theme.textColor);

        final TextView textViewMailDetails = findViewById(R.id.textViewMailDetails);
        textViewMailDetails.setTextColor(theme.textColor);

        final TextView textViewRate = findViewById(R.id.textViewRate);
        textViewRate.setText(this.getResources().getString(R.string.rate));
        textViewRate.setTextColor(theme.textColor);

        final TextView textViewRateDetails = findViewById(R.id.textViewRateDetails);
        textViewRateDetails.setTextColor(theme.textColor);

        final TextView textViewPrivacyPolicy = findViewById(R.id.textViewPrivacyPolicy);
        textViewPrivacyPolicy.setText(this.getResources().getString(R.string.privacy_policy));
        textViewPrivacyPolicy.setTextColor(theme.textColor);

        final TextView textViewAbout = findViewById(R.id.textViewAbout);
        textViewAbout.setText(this.getResources().getString(R.string.about));
        textViewAbout.setTextColor(theme.textColor);
    }

    /**
     * The receiver registered in onCreate is removed before the superclass teardown.
     */
    @Override
    protected void onDestroy() {
        localBroadcastManager.unregisterReceiver(settingsReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int key, KeyEvent event) {

        // Back is consumed (returns true) so the system does not finish the activity on its own;
        // saveSettings decides whether to finish or show the dialog.
        switch (key) {

            case KeyEvent.KEYCODE_BACK:
                saveSettings();
                return true;

            // The menu key is consumed and does nothing here
            case KeyEvent.KEYCODE_MENU:
                return true;

            // Every other key keeps the default handling.
            default:
                return super.onKeyDown(key, event);
        }
    }

    /**
     * Listens for actionRestart on the local broadcast manager and restarts the app when it
     * arrives. Failures are logged and not rethrown.
     */
    private class SettingsReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            try {

                // The action is checked again before restarting, even though the filter admits
                // only this action.
                if (actionRestart.equals(intent.getAction())) {

                    AppLog.log("SettingsActivity.SettingsReceiver.onReceive", "ACTION_RESTART_NETX");
                    restartApp();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                AppLog.log("SettingsActivity.SettingsReceiver.onReceive", e.getMessage());
            }
        }
    }
}
