package app.netx;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import com.tools.netgel.netx.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import enums.ConnectionType;
import model.Port;
import models.AndroidDevice;
import models.DeviceIcon;
import models.Network;
import theme.ThemeColors;

/**
 * App-wide singleton: the stored settings, the theme colours built from them, the port list, the
 * main screen's networks, and network and address helpers. It keeps the application context.
 * getInstance re-reads the settings from NetworkDatabase on every call, so values written there
 * (SettingsActivity, restore, import) show after the in-process restart.
 */
public class AppComponent
{
    /**
     * The language codes SettingsActivity offers; en-GB is the fallback.
     */
    private static final String[] LANGUAGES = {"ar", "cs-CZ", "de-DE", "el-GR", "en-GB", "en-US", "es-ES", "fr-FR", "hu-HU", "it-IT", "nl-NL", "pl-PL", "pt-BR", "ru-RU", "sk-SK", "tr-TR", "uk-UA", "vi-VN", "zh-CN", "zh-TW"};
    /**
     * Returned by getDefaultLanguage when no code in LANGUAGES matches the device locale's
     * language-country pair, its language, or its language prefix.
     */
    private static final String DEFAULT_LANGUAGE = "en-GB";

    /**
     * Per theme (model.ThemeType order): primary, dark, darker, translucent (SettingsActivity palettes).
     */
    private static final int[][] PALETTES = {
            {R.color.cffFF9800, R.color.cffF57C00, R.color.cffE65100, R.color.c66F57C00},
            {R.color.cffE91E63, R.color.cffC2185B, R.color.cff880E4F, R.color.c66C2185B},
            {R.color.cff2196F3, R.color.cff1976D2, R.color.cff0D47A1, R.color.c661976D2},
            {R.color.cff009688, R.color.cff00796B, R.color.cff004d40, R.color.c6600796B}};
    /**
     * These three tables are indexed by themeIndex like PALETTES, so each must keep one entry per
     * theme in the same order.
     */
    private static final int[] ITEM_BACKGROUNDS = {R.drawable.item_background_orange, R.drawable.item_background_pink, R.drawable.item_background_blue, R.drawable.item_background_teal};
    private static final int[] BADGE_BACKGROUNDS = {R.drawable.badge_background_orange, R.drawable.badge_background_pink, R.drawable.badge_background_blue, R.drawable.badge_background_teal};
    private static final int[] SELECTED_ICON_BACKGROUNDS = {R.drawable.selected_icon_background_orange, R.drawable.selected_icon_background_pink, R.drawable.selected_icon_background_blue, R.drawable.selected_icon_background_teal};

    /**
     * The icon the phone itself shows (first icon of the Mobile section).
     */
    private static final int ANDROID_ICON_TYPE = 8;
    /**
     * Duration of both the show and the hide animation of a menu entry.
     */
    private static final long MENU_ANIMATION_MS = 200;

    /**
     * Created on the first getInstance and never replaced; guarded there by the class lock.
     */
    private static AppComponent instance;

    private final Context context;
    private final NetworkDatabase networkDatabase;
    /**
     * Filled and read by the main screen; this class only hands out the list.
     */
    private final List<Network> networks = new ArrayList<>();

    /**
     * The settings fields are volatile so that a value written by reload or a setter on one thread
     * is seen by readers on others.
     */
    private volatile String language;
    private volatile Integer themeIndex;
    private volatile Integer styleIndex;
    private volatile Integer wifiScan;
    private volatile Integer hideMacAddress;
    private volatile Integer hideLog;
    private volatile Map<Integer, Port> ports;
    private volatile Network currentNetwork;
    /**
     * Set independently of currentNetwork; nothing here keeps the two in step.
     */
    private volatile long currentNetworkId;
    /**
     * Maps an OUI of six upper-case hex digits to a vendor name; null until the first findVendor
     * call fills it.
     */
    private Map<String, String> vendors;

    private AppComponent(Context context)
    {
        // getApplicationContext means an activity passed in is not kept alive by the singleton.
        this.context = context.getApplicationContext();
        this.networkDatabase = new NetworkDatabase(this.context);
        // First run: nothing stored yet, so the defaults and the default port list are stored.
        if (networkDatabase.getLanguage() == null)
        {
            // The stored language acts as the first-run marker: once it is set, later
            // constructions skip this block.
            networkDatabase.setLanguage(getDefaultLanguage());
            networkDatabase.setThemeIndex(0);
            networkDatabase.setStyleIndex(0);
            networkDatabase.setWifiScan(0);
            networkDatabase.setHideMacAddress(0);
            networkDatabase.setHideLog(0);
            // Checked separately, so a first run that finds a non-empty port table does not insert
            // the defaults twice.
            if (networkDatabase.getAllPorts().isEmpty())
            {
                networkDatabase.insertPorts(getDefaultPorts());
            }
        }
    }

    /**
     * Synchronized, so two threads calling it first still get a single instance; every call costs
     * database reads through reload.
     */
    public static synchronized AppComponent getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new AppComponent(context);
        }
        instance.reload();
        return instance;
    }

    /**
     * Re-reads the settings, and the ports once they are loaded, from the database.
     */
    private void reload()
    {
        // A missing language falls back to the device-derived code, and missing numeric settings
        // become 0.
        String storedLanguage = networkDatabase.getLanguage();
        language = storedLanguage != null ? storedLanguage : getDefaultLanguage();
        themeIndex = valueOrZero(networkDatabase.getThemeIndex());
        styleIndex = valueOrZero(networkDatabase.getStyleIndex());
        wifiScan = valueOrZero(networkDatabase.getWifiScan());
        hideMacAddress = valueOrZero(networkDatabase.getHideMacAddress());
        hideLog = valueOrZero(networkDatabase.getHideLog());
        // AppLog.hidden follows the stored hideLog every time the settings are reloaded.
        AppLog.hidden = hideLog != 0;
        // Ports stay null until savePorts has set them once. From then on every reload replaces
        // the in-memory map with the stored ports, so a map given to savePorts but not stored is
        // overwritten.
        if (ports != null)
        {
            ports = networkDatabase.getAllPorts();
        }
    }

    private static Integer valueOrZero(Integer value)
    {
        return value != null ? value : 0;
    }

    /**
     * The device locale as one of the supported codes: language and country, else the first code
     * with that language, else en-GB.
     */
    private static String getDefaultLanguage()
    {
        // Example: de_AT gives "de-AT", which is not a code, and "de" is not one either, so the
        // second loop returns "de-DE"; ar_EG matches "ar" in the first loop; ja_JP falls through
        // to en-GB.
        Locale locale = Locale.getDefault();
        String full = locale.getLanguage() + "-" + locale.getCountry();
        for (String code : LANGUAGES)
        {
            if (code.equals(full) || code.equals(locale.getLanguage()))
            {
                return code;
            }
        }
        // Takes the first code in array order that starts with the language, so pt_PT gives
        // "pt-BR" and zh_HK gives "zh-CN".
        for (String code : LANGUAGES)
        {
            if (code.startsWith(locale.getLanguage() + "-"))
            {
                return code;
            }
        }
        return DEFAULT_LANGUAGE;
    }

    public NetworkDatabase getNetworkDatabase()
    {
        return networkDatabase;
    }

    // ---------------------------------------------------------------- settings

    public String getLanguage()
    {
        return language;
    }

    /**
     * "pt-BR" gives Locale("pt", "BR"), "ar" gives Locale("ar").
     */
    public Locale getLocale()
    {
        // A country is produced only when the code splits into exactly two parts.
        String[] split = language.split("-");
        return split.length == 2 ? new Locale(split[0], split[1]) : new Locale(split[0]);
    }

    public Integer getThemeIndex()
    {
        return themeIndex;
    }

    public Integer getStyleIndex()
    {
        return styleIndex;
    }

    public Integer getWifiScan()
    {
        return wifiScan;
    }

    /**
     * This setter and the two below change only the in-memory value; the next getInstance reads
     * the stored value over it.
     */
    public void setWifiScan(int wifiScan)
    {
        this.wifiScan = wifiScan;
    }

    /**
     * 0 shows MAC addresses, 1 hides them.
     */
    public Integer getHideMacAddress()
    {
        return hideMacAddress;
    }

    public void setHideMacAddress(int hideMacAddress)
    {
        this.hideMacAddress = hideMacAddress;
    }

    public Integer getHideLog()
    {
        return hideLog;
    }

    /**
     * Also switches AppLog.hidden at once, whether or not the value is stored.
     */
    public void setHideLog(int hideLog)
    {
        this.hideLog = hideLog;
        AppLog.hidden = hideLog != 0;
    }

    /**
     * The colours of the stored theme (model.ThemeType order) in the stored style (0 Light, 1 Dark).
     */
    public ThemeColors getThemeColors()
    {
        Resources res = context.getResources();
        // themeIndex must be 0-3 because it picks the row of PALETTES; any other value throws
        // ArrayIndexOutOfBoundsException.
        int[] palette = PALETTES[themeIndex];
        // Any style other than 1 gives the light colours.
        boolean dark = styleIndex == 1;
        // A new object is built on every call, so a caller may keep or change it without affecting
        // other callers.
        ThemeColors theme = new ThemeColors();

        theme.accentColor = res.getColor(palette[0], null);
        theme.primaryColor = res.getColor(palette[1], null);
        theme.primaryDarkColor = res.getColor(palette[2], null);
        theme.editModeColor = res.getColor(palette[3], null);
        // The resource id is kept alongside the resolved colour for code that needs a resource
        // rather than a colour value.
        theme.accentColorResource = palette[0];

        theme.backgroundColor = res.getColor(dark ? R.color.backgroundDark : R.color.backgroundLight, null);
        theme.textColor = res.getColor(dark ? R.color.theme_text_dark : R.color.theme_text_light, null);
        theme.textColorSecondary = res.getColor(dark ? R.color.theme_text_secondary_dark : R.color.theme_text_secondary_light, null);
        theme.hintTextColor = res.getColor(dark ? R.color.theme_hint_dark : R.color.theme_hint_light, null);
        theme.cardColor = res.getColor(dark ? R.color.theme_card_dark : R.color.theme_card_light, null);
        theme.dividerColor = res.getColor(dark ? R.color.theme_divider_dark : R.color.theme_divider_light, null);
        theme.sectionBackgroundColor = res.getColor(dark ? R.color.theme_section_dark : R.color.theme_section_light, null);

        // The derived roles reuse the base colours resolved above, so they follow theme and style
        // without further resource lookups.
        theme.titleTextColor = theme.primaryColor;
        theme.iconColor = theme.primaryColor;
        theme.buttonTextColor = theme.primaryColor;
        theme.activeTextColor = theme.primaryColor;
        theme.headerColor = theme.primaryColor;
        theme.menuBackgroundColor = theme.primaryColor;
        theme.progressColor = theme.primaryDarkColor;
        theme.labelTextColor = theme.textColorSecondary;
        theme.messageTextColor = theme.textColorSecondary;
        theme.secondaryValueColor = theme.textColorSecondary;
        theme.lineColor = theme.textColorSecondary;
        theme.valueTextColor = theme.textColor;
        theme.inactiveTextColor = theme.hintTextColor;
        theme.modemBackgroundColor = theme.cardColor;
        theme.highlightColor = res.getColor(R.color.white, null);
        theme.selectedTabTextColor = res.getColor(R.color.white, null);
        theme.tabTextColor = res.getColor(R.color.theme_tab_text, null);
        theme.offlineColor = res.getColor(R.color.theme_offline, null);
        theme.offlineDarkColor = res.getColor(R.color.theme_offline_dark, null);
        theme.overlayColor = res.getColor(R.color.theme_overlay, null);
        theme.colorError = res.getColor(R.color.theme_error, null);

        // These drawable ids follow the theme only, while the dialog, edit-text and panel
        // drawables below follow the style.
        theme.itemBackgroundResource = ITEM_BACKGROUNDS[themeIndex];
        theme.badgeBackground = BADGE_BACKGROUNDS[themeIndex];
        theme.selectedIconBackground = SELECTED_ICON_BACKGROUNDS[themeIndex];
        theme.selectedIconBackgroundOffline = R.drawable.selected_icon_background_offline;
        theme.dialogBackgroundResource = dark ? R.drawable.dialog_background_dark : R.drawable.dialog_background_light;
        theme.editTextBackground = dark ? R.drawable.edit_text_background_dark : R.drawable.edit_text_background_light;
        theme.panelBackground = dark ? R.drawable.panel_background_dark : R.drawable.panel_background_light;
        return theme;
    }

    // ---------------------------------------------------------------- ports

    /**
     * Keyed by Port.id; null until savePorts is called.
     */
    public Map<Integer, Port> getPorts()
    {
        // Not a copy: changes to the returned map change the in-memory ports until the next
        // reload.
        return ports;
    }

    public void savePorts(Map<Integer, Port> ports)
    {
        this.ports = ports;
    }

    /**
     * The port list shipped with the app (res/raw/default_ports.csv, "number,name,description"),
     * keyed by ids 0..n-1.
     */
    public Map<Integer, Port> getDefaultPorts()
    {
        // LinkedHashMap keeps the CSV order, and each id is the map size before insertion, so the
        // ids run 0, 1, 2 in file order.
        Map<Integer, Port> defaultPorts = new LinkedHashMap<>();
        for (String[] fields : readCsv(R.raw.default_ports, 3))
        {
            // A first field that is not a whole number throws NumberFormatException, and a line
            // with fewer than three fields throws ArrayIndexOutOfBoundsException.
            Port port = new Port(Integer.parseInt(fields[0]), fields[1], fields[2]);
            port.id = defaultPorts.size();
            defaultPorts.put(port.id, port);
        }
        return defaultPorts;
    }

    /**
     * The non-empty lines of a raw CSV resource, each split into at most the given number of fields.
     */
    private List<String[]> readCsv(int rawId, int fields)
    {
        List<String[]> lines = new ArrayList<>();
        // try-with-resources closes the stream even when reading fails.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(rawId), StandardCharsets.UTF_8)))
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                if (!line.trim().isEmpty())
                {
                    // The limit keeps further commas in the last field: with 3, "80,http,a, b"
                    // splits into "80", "http" and "a, b". Blank lines are skipped before
                    // splitting.
                    lines.add(line.trim().split(",", fields));
                }
            }
        }
        catch (IOException e)
        {
            // On a read error the lines read so far are still returned, so a failed resource gives
            // an empty or partial list.
            AppLog.log("AppComponent.readCsv", e.getMessage());
        }
        return lines;
    }

    // ---------------------------------------------------------------- views

    public void disableView(View view)
    {
        // The view is disabled, made non-clickable and drawn at 40% opacity to look inactive.
        view.setEnabled(false);
        view.setClickable(false);
        view.setAlpha(0.4f);
    }

    public void enableView(View view)
    {
        view.setEnabled(true);
        view.setClickable(true);
        view.setAlpha(1f);
    }

    /**
     * Draws a ripple in the theme's translucent colour over the view's current background.
     */
    public void applyRipple(View view)
    {
        int rippleColor = context.getResources().getColor(PALETTES[themeIndex][3], null);
        // The view's current background becomes the ripple's content, and the white ColorDrawable
        // mask limits the ripple to the view's bounds.
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(rippleColor), view.getBackground(), new ColorDrawable(Color.WHITE)));
    }

    /**
     * A menu entry starts hidden and transparent.
     */
    public void initMenuItem(LinearLayout layout)
    {
        layout.setVisibility(View.GONE);
        layout.setAlpha(0f);
    }

    /**
     * Fades and slides the menu entry in.
     */
    public void showMenuItem(LinearLayout layout)
    {
        // Cancelling first fires the cancel callback of a running hide, so that hide's end
        // callback no longer sets the view GONE.
        layout.animate().cancel();
        layout.setVisibility(View.VISIBLE);
        // The entry starts half its height above its place and slides down; a view that was never
        // laid out has height 0 and only fades.
        layout.setTranslationY(-layout.getHeight() / 2f);
        // setListener(null) drops the hide listener that a previous hideMenuItem left on the
        // view's shared animator.
        layout.animate().alpha(1f).translationY(0f).setDuration(MENU_ANIMATION_MS).setListener(null);
    }

    /**
     * Fades the menu entry out, then removes it from the layout.
     */
    public void hideMenuItem(LinearLayout layout)
    {
        layout.animate().cancel();
        layout.animate().alpha(0f).setDuration(MENU_ANIMATION_MS).setListener(new AnimatorListenerAdapter()
        {
            // ViewPropertyAnimator calls onAnimationEnd after onAnimationCancel as well, so this
            // flag tells a finished fade from one cut short by showMenuItem.
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation)
            {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                if (!cancelled)
                {
                    layout.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Uses the display metrics of the given context rather than the stored one; toPixels below
     * uses the system metrics.
     */
    public float dpToPx(Context context, int dp)
    {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * TypedValue.applyDimension with the system display metrics.
     */
    public static float toPixels(int unit, float value)
    {
        return TypedValue.applyDimension(unit, value, Resources.getSystem().getDisplayMetrics());
    }

    /**
     * The canvas y of a signal level: -100 dBm at y0, one step of y0 / 9 per 10 dB above it.
     */
    public static int levelToY(int dBm, int y0)
    {
        // Integer arithmetic, multiplied before the last division. With y0 = 90 the step is 10, so
        // -50 dBm gives 90 - 50 * 10 / 10 = 40, and -100 dBm gives 90.
        return y0 - (dBm + 100) * (y0 / 9) / 10;
    }

    // ---------------------------------------------------------------- networks

    /**
     * The main screen's network list; the same live list on every call.
     */
    public List<Network> getNetworks()
    {
        // The field is final, so callers holding the list keep seeing later changes.
        return networks;
    }

    public Network getCurrentNetwork()
    {
        return currentNetwork;
    }

    public void setCurrentNetwork(Network currentNetwork)
    {
        this.currentNetwork = currentNetwork;
    }

    public long getCurrentNetworkId()
    {
        return currentNetworkId;
    }

    public void setCurrentNetworkId(long currentNetworkId)
    {
        this.currentNetworkId = currentNetworkId;
    }

    /**
     * Tethering while the Wi-Fi hotspot is on; otherwise the active network's type.
     */
    public ConnectionType getConnectionType()
    {
        // The hotspot check comes first, so an enabled hotspot gives Tethering whatever the active
        // network is.
        if (isWifiApEnabled())
        {
            return ConnectionType.Tethering;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service, no active network, or one not connected all give
        // NoConnection.
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        if (networkInfo == null || !networkInfo.isConnected())
        {
            return ConnectionType.NoConnection;
        }
        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
        {
            return ConnectionType.Wifi;
        }
        if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
        {
            return ConnectionType.Mobile;
        }
        // Connected types other than Wi-Fi and mobile, such as Ethernet, also give NoConnection.
        return ConnectionType.NoConnection;
    }

    /**
     * WifiManager.isWifiApEnabled is a system API, so it is called by name.
     */
    private boolean isWifiApEnabled()
    {
        try
        {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // The reflected result is cast to Boolean and unboxed.
            return wifiManager != null && (Boolean) WifiManager.class.getMethod("isWifiApEnabled").invoke(wifiManager);
        }
        catch (Exception e)
        {
            // Any failure, including a missing method or a denied call, is read as hotspot off.
            return false;
        }
    }

    /**
     * A new, unsaved network (id -1) for the connection: for Wi-Fi the SSID, the BSSID as MAC key,
     * and the DHCP netmask (else the cidr's), gateway and DNS servers. The type is one of the strings
     * MainActivity compares.
     */
    public Network createNetwork(ConnectionType connectionType, Integer cidr)
    {
        Network network = new Network();
        network.setId(-1);
        network.setFrequency(-1);
        // TreeMap keeps the MAC keys sorted; every branch below puts exactly one entry.
        Map<String, String> macAddresses = new TreeMap<>();
        if (connectionType == ConnectionType.Wifi || connectionType == ConnectionType.Tethering)
        {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            network.setType("Wireless network");
            network.setConnected(true);
            // The cidr-based netmask is the default. For Wi-Fi a non-zero DHCP netmask replaces it
            // below, while tethering keeps it.
            network.setNetmask(cidrToNetmask(cidr));
            if (connectionType == ConnectionType.Wifi)
            {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                // WifiInfo returns a readable SSID wrapped in double quotes; they are removed, so
                // the quoted name Home is stored as Home.
                String ssid = wifiInfo.getSSID().replace("\"", "");
                network.setName(ssid);
                network.setFrequency(wifiInfo.getFrequency());
                // The access point's BSSID is the map key and the SSID its value.
                macAddresses.put(wifiInfo.getBSSID(), ssid);
                DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
                if (dhcpInfo != null)
                {
                    if (dhcpInfo.netmask != 0)
                    {
                        network.setNetmask(toDotted(Integer.reverseBytes(dhcpInfo.netmask)));
                    }
                    network.setGateway(toDotted(Integer.reverseBytes(dhcpInfo.gateway)));
                    network.setDns(toDotted(Integer.reverseBytes(dhcpInfo.dns1)));
                    network.setAlternateDns(toDotted(Integer.reverseBytes(dhcpInfo.dns2)));
                }
            }
            else
            {
                network.setName("Tethering");
                // The hotspot interface's MAC is the key; without that interface,
                // getTetheringMacAddress returns its fixed fallback.
                macAddresses.put(getTetheringMacAddress(), "Tethering");
            }
        }
        else if (connectionType == ConnectionType.Mobile)
        {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            network.setType("Mobile data");
            network.setName(telephonyManager != null ? telephonyManager.getNetworkOperatorName() : "");
            // Mobile data and no connection have no access point, so the single key and its value
            // are empty strings.
            macAddresses.put("", "");
        }
        else
        {
            network.setType("Not connected to a wifi or mobile network");
            network.setName("");
            macAddresses.put("", "");
        }
        network.setMacAddresses(macAddresses);
        return network;
    }

    /**
     * This phone as a device of the network: type 1, Build values, and its own IPv4 address.
     */
    public AndroidDevice getAndroidDevice(long networkId)
    {
        String macAddress = "02:00:00:00:00:00";
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // A MAC reported by WifiInfo replaces the fixed default above and is upper-cased for
        // display and vendor lookup.
        if (wifiManager != null && wifiManager.getConnectionInfo() != null && wifiManager.getConnectionInfo().getMacAddress() != null)
        {
            macAddress = wifiManager.getConnectionInfo().getMacAddress().toUpperCase(Locale.ROOT);
        }
        // The address is sought in order: the Wi-Fi address, then the hotspot interface's, then
        // the first non-loopback IPv4 address of any interface.
        Integer ip = getWifiIpAddress();
        if (ip == null)
        {
            ip = getTetheringIpAddress();
        }
        List<String> ipAddresses = new ArrayList<>();
        ipAddresses.add(ip != null ? toDotted(ip) : getLocalIpAddress());
        // The user-set device name is used when present; otherwise the device is named after
        // Build.MODEL.
        String deviceName = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
        AndroidDevice device = new AndroidDevice(ANDROID_ICON_TYPE, ipAddresses, macAddress, networkId, Build.MODEL, Build.DISPLAY, Build.VERSION.RELEASE, String.valueOf(Build.VERSION.SDK_INT), deviceName != null ? deviceName : Build.MODEL);
        // The vendor comes from the MAC's OUI and may be null.
        device.setVendor(findVendor(macAddress));
        device.setOnline(true);
        device.setMonitored(false);
        return device;
    }

    /**
     * The first non-loopback IPv4 address of this machine, else the loopback address.
     */
    private static String getLocalIpAddress()
    {
        try
        {
            // Interfaces and their addresses are scanned in the order the system lists them, and
            // the first match wins.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
            {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses()))
                {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress())
                    {
                        return address.getHostAddress();
                    }
                }
            }
        }
        catch (SocketException e)
        {
            AppLog.log("AppComponent.getLocalIpAddress", e.getMessage());
        }
        // Also reached after a SocketException, so the method returns an address string even when
        // enumeration fails.
        return InetAddress.getLoopbackAddress().getHostAddress();
    }

    /**
     * The icon of a device type (0-151 except 80): drawable device_icon_N and its label.
     */
    public DeviceIcon getDeviceIcon(int iconType)
    {
        // getIdentifier returns 0 when no drawable has that name, so an unknown type gives
        // resource id 0.
        int resourceId = context.getResources().getIdentifier("device_icon_" + iconType, "drawable", context.getPackageName());
        return new DeviceIcon(iconType, resourceId, context.getResources().getString(R.string.device_icon_label, iconType));
    }

    // ---------------------------------------------------------------- addresses

    /**
     * The prefix length of a dotted netmask: "255.255.255.0" gives 24.
     */
    public Integer getCidr(String netmask)
    {
        return Integer.bitCount(parseIpv4(netmask));
    }

    /**
     * The usable hosts of a netmask, 2^(32 - cidr) - 2: "255.255.255.0" gives 254.
     */
    public int getHostCount(String netmask)
    {
        return (int) Math.pow(2, 32 - getCidr(netmask)) - 2;
    }

    /**
     * The Wi-Fi IPv4 address, high octet first; null without one. WifiInfo holds it low octet first.
     */
    public Integer getWifiIpAddress()
    {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null || wifiManager.getConnectionInfo() == null || wifiManager.getConnectionInfo().getIpAddress() == 0)
        {
            return null;
        }
        return Integer.reverseBytes(wifiManager.getConnectionInfo().getIpAddress());
    }

    /**
     * The name servers of the current Wi-Fi connection (DhcpInfo dns1 and dns2) for ReverseDnsProbe;
     * none before the first getInstance or without Wi-Fi.
     */
    static List<InetAddress> getDnsServers()
    {
        // Static so that ReverseDnsProbe can call it without a context; it reaches a context
        // through the existing instance.
        List<InetAddress> servers = new ArrayList<>();
        WifiManager wifiManager = instance != null ? (WifiManager) instance.context.getSystemService(Context.WIFI_SERVICE) : null;
        DhcpInfo dhcpInfo = wifiManager != null ? wifiManager.getDhcpInfo() : null;
        if (dhcpInfo != null)
        {
            for (int dns : new int[]{dhcpInfo.dns1, dhcpInfo.dns2})
            {
                try
                {
                    // A zero entry means no server and is skipped; for a literal address,
                    // getByName performs no lookup.
                    if (dns != 0)
                    {
                        servers.add(InetAddress.getByName(toDotted(Integer.reverseBytes(dns))));
                    }
                }
                catch (IOException ex)
                {
                    // A failing entry is logged and skipped, so the other server can still be
                    // returned.
                    AppLog.log("AppComponent.getDnsServers", ex.getMessage());
                }
            }
        }
        return servers;
    }

    /**
     * The hotspot interface's IPv4 address, high octet first; null without one.
     */
    public Integer getTetheringIpAddress()
    {
        NetworkInterface networkInterface = getTetheringInterface();
        if (networkInterface != null)
        {
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses()))
            {
                if (address instanceof Inet4Address)
                {
                    // Parsed to the same high-octet-first int as getWifiIpAddress, so callers can
                    // format both the same way.
                    return parseIpv4(address.getHostAddress());
                }
            }
        }
        return null;
    }

    private String getTetheringMacAddress()
    {
        try
        {
            NetworkInterface networkInterface = getTetheringInterface();
            // A missing interface or hardware address leads to the fixed fallback MAC below.
            byte[] hardwareAddress = networkInterface != null ? networkInterface.getHardwareAddress() : null;
            if (hardwareAddress != null)
            {
                StringBuilder mac = new StringBuilder();
                for (byte b : hardwareAddress)
                {
                    // Each byte prints as two upper-case hex digits, because Formatter treats a
                    // negative byte as unsigned, so (byte) 0xAB gives "AB". Separators go only
                    // between bytes.
                    mac.append(mac.length() > 0 ? ":" : "").append(String.format("%02X", b));
                }
                return mac.toString();
            }
        }
        catch (SocketException e)
        {
            AppLog.log("AppComponent.getTetheringMacAddress", e.getMessage());
        }
        return "02:00:00:00:00:00";
    }

    /**
     * The running hotspot interface (ap*, swlan*, softap*, wlan*) that holds an IPv4 address.
     */
    private static NetworkInterface getTetheringInterface()
    {
        try
        {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
            {
                // The pattern must match the whole name, so "wlan0" and "ap1" match while "wlan"
                // and "p2p-wlan0-0" do not. Only interfaces that are up and have an IPv4 address
                // count, and the first in system order is returned.
                if (networkInterface.isUp() && networkInterface.getName().matches("(ap|swlan|softap|wlan)\\d+"))
                {
                    for (InetAddress address : Collections.list(networkInterface.getInetAddresses()))
                    {
                        if (address instanceof Inet4Address)
                        {
                            return networkInterface;
                        }
                    }
                }
            }
        }
        catch (SocketException e)
        {
            AppLog.log("AppComponent.getTetheringInterface", e.getMessage());
        }
        return null;
    }

    /**
     * The vendor registered for the MAC's OUI (raw/vendors.csv, built from the IEEE registry), or null.
     */
    public String findVendor(String mac)
    {
        // The table is loaded once under the object lock, so concurrent first calls read the CSV
        // only once.
        synchronized (this)
        {
            if (vendors == null)
            {
                vendors = new HashMap<>();
                for (String[] fields : readCsv(R.raw.vendors, 2))
                {
                    // Keys are stored without colons and in upper case, the form the lookup below
                    // builds; "00:1a:2b" becomes "001A2B".
                    vendors.put(fields[0].replace(":", "").toUpperCase(Locale.ROOT), fields[1]);
                }
            }
        }
        // Every non-hex character is dropped, so "aa-bb-cc-dd-ee-ff", "AA:BB:CC:DD:EE:FF" and
        // "aabb.ccdd.eeff" all look up "AABBCC".
        String hex = mac.replaceAll("[^0-9A-Fa-f]", "").toUpperCase(Locale.ROOT);
        // Fewer than six hex digits cannot hold an OUI, so such input gives null.
        return hex.length() < 6 ? null : vendors.get(hex.substring(0, 6));
    }

    /**
     * Six hex pairs separated throughout by ':' or by '-'.
     */
    public boolean isValidMacAddress(String mac)
    {
        // The back-reference \1 forces the first pair's separator on all the others:
        // "AA:BB:CC:DD:EE:FF" passes, while "AA:BB-CC:DD:EE:FF" fails.
        return mac != null && mac.matches("[0-9A-Fa-f]{2}([:-])([0-9A-Fa-f]{2}\\1){4}[0-9A-Fa-f]{2}");
    }

    /**
     * A device address: dotted IPv4.
     */
    public boolean isValidIpAddress(String ip)
    {
        // Only IPv4 counts as a device address; IPv6 strings are rejected here.
        return isIPv4(ip);
    }

    public boolean isIPv4(String ip)
    {
        return ip != null && ip.matches("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    }

    /**
     * Eight groups of 1-4 hex digits, or fewer with one "::"; the last 32 bits may be dotted IPv4
     * and a "%zone" suffix is allowed.
     */
    public boolean isIPv6(String ip)
    {
        if (ip == null || !ip.contains(":"))
        {
            return false;
        }
        // A zone such as "%wlan0" is cut off before the checks and is not itself validated.
        String address = ip.contains("%") ? ip.substring(0, ip.indexOf('%')) : ip;
        if (address.contains("."))
        {
            int lastColon = address.lastIndexOf(':');
            if (!isIPv4(address.substring(lastColon + 1)))
            {
                return false;
            }
            // A valid dotted tail fills the last 32 bits, so it is replaced by the two zero groups
            // "0:0" to keep the group count right.
            address = address.substring(0, lastColon + 1) + "0:0";
        }
        // Limit -1 keeps empty strings, so a second "::" shows up as a third half and the address
        // fails.
        String[] halves = address.split("::", -1);
        if (halves.length > 2)
        {
            return false;
        }
        int groups = 0;
        for (String half : halves)
        {
            // An empty half is the side of "::" that has no groups, as in "::1".
            if (half.isEmpty())
            {
                continue;
            }
            // Limit -1 keeps empty parts, so a stray colon, as in "1:2:", yields an empty part
            // that fails the hex check.
            for (String part : half.split(":", -1))
            {
                if (!part.matches("[0-9A-Fa-f]{1,4}"))
                {
                    return false;
                }
                groups++;
            }
        }
        return halves.length == 2 ? groups < 8 : groups == 8;
    }

    /**
     * The six bytes of a MAC written with ':' or '-'.
     */
    public byte[] getMacAddressBytes(String mac)
    {
        // Splits on either separator, so mixed separators are accepted here.
        String[] hex = mac.split("[:-]");
        if (hex.length != 6)
        {
            throw new IllegalArgumentException("Invalid MAC address: " + mac);
        }
        byte[] bytes = new byte[6];
        for (int i = 0; i < 6; i++)
        {
            // parseInt with radix 16 throws NumberFormatException for a non-hex part. Values up to
            // 255 are narrowed to a signed byte, so "FF" becomes -1.
            bytes[i] = (byte) Integer.parseInt(hex[i], 16);
        }
        return bytes;
    }

    private static int parseIpv4(String ip)
    {
        int value = 0;
        for (String part : ip.split("\\."))
        {
            value = value << 8 | Integer.parseInt(part);
        }
        return value;
    }

    private static String toDotted(int ip)
    {
        // >>> keeps the top octet unsigned, and the masks isolate the other octets.
        return (ip >>> 24) + "." + (ip >> 16 & 0xFF) + "." + (ip >> 8 & 0xFF) + "." + (ip & 0xFF);
    }

    private static String cidrToNetmask(Integer cidr)
    {
        return toDotted(cidr == 0 ? 0 : -1 << (32 - cidr));
    }
}
