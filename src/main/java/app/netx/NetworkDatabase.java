/*
 * Maps the app's settings, ports, networks and devices to SQLite rows, and moves the whole store
 * to and from files. The setting getters and setters share the single row with id 1 through
 * setSetting and getSetting, which store every value as text. Network and device methods turn
 * model objects into ContentValues and back. A device without a row id is found by network id and
 * MAC, ignoring case, and its monitoring record follows it by the same pair. File methods write
 * into a NetX folder under the app's external documents directory, and backup and restore close
 * the helper so the next call reopens the database file.
 */
package app.netx;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import model.Port;

/**
 * The app's SQLite store: settings (one row), ports, networks, their MAC map, devices, and the
 * network and device monitoring records. Every public method is synchronized, so callers on the
 * UI thread and on worker threads share one connection safely.
 *
 * A network's MAC map: a network with one MAC keeps it in its own row (networks.mac/mac_value);
 * once it has more (after a merge) they are rows of network_macs and the row's MAC is cleared
 * (clearNetworkMac). getNetwork builds the map from the row's MAC first, then network_macs.
 *
 * CSV files (exportDataToCsv, exportNetworkToCsv, importDataFromCsv) hold sections, one per
 * table: a header line "#table,column,column..." then one line per row, values in the header's
 * column order. Fields are comma separated; text is always double-quoted (inner quotes doubled,
 * so it may hold commas and line breaks), numbers are bare, and an empty bare field is NULL.
 * An import replaces the tables present in the file, all in one transaction: a malformed file
 * changes nothing and returns false.
 */
public class NetworkDatabase extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME = "netx.db";
    /**
     * onUpgrade has no steps, so a higher number here would leave the version-1 schema in place.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Export writes tables in this order, import rejects any section whose table is not listed,
     * and restore checks that each listed table exists in the file.
     */
    private static final String[] TABLES = {"settings", "ports", "networks", "network_macs", "network_monitoring", "devices", "device_monitoring"};

    private final Context context;

    public NetworkDatabase(Context context)
    {
        // Both the helper and the field keep the application context rather than the caller's, so
        // the store does not hold on to a passed-in Activity.
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context.getApplicationContext();
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // last_scan_network_id is NOT NULL DEFAULT 0, which matches the 0 that
        // getLastScanNetworkId returns when the setting is missing.
        db.execSQL("CREATE TABLE settings (id INTEGER PRIMARY KEY, language TEXT, theme_index INTEGER, style_index INTEGER, wifi_scan INTEGER, hide_mac_address INTEGER, hide_log INTEGER, last_scan_network_id INTEGER NOT NULL DEFAULT 0)");
        // The single settings row exists from the start, so setSetting's update finds it. Its
        // insert is only a fallback, for example after an import has loaded a settings section
        // with no rows.
        db.execSQL("INSERT INTO settings (id) VALUES (1)");
        db.execSQL("CREATE TABLE ports (id INTEGER PRIMARY KEY, number INTEGER, name TEXT, description TEXT)");
        db.execSQL("CREATE TABLE networks (id INTEGER PRIMARY KEY, name TEXT, type TEXT, alias TEXT, netmask TEXT, mac TEXT, mac_value TEXT)");
        db.execSQL("CREATE TABLE network_macs (id INTEGER PRIMARY KEY, network_id INTEGER, mac TEXT, value TEXT)");
        // network_id is the primary key here, so setNetworkMonitoring's CONFLICT_REPLACE
        // overwrites a network's one record instead of adding a second.
        db.execSQL("CREATE TABLE network_monitoring (network_id INTEGER PRIMARY KEY, notifications_enabled INTEGER)");
        // devices has no unique key on MAC; findDeviceId and the monitoring methods match rows by
        // network_id and MAC at query time.
        db.execSQL("CREATE TABLE devices (id INTEGER PRIMARY KEY, network_id INTEGER, mac TEXT, ip_addresses TEXT, device_type INTEGER, icon_type INTEGER, vendor TEXT, custom_name TEXT, detected_name TEXT, mdns_name TEXT, mdns_info TEXT, host_name TEXT, notes TEXT, net_bios_name TEXT, net_bios_domain TEXT, monitored INTEGER, online INTEGER, ssh_username TEXT, ssh_password TEXT, ssh_local_ip_address TEXT, ssh_local_port INTEGER, internet_ip_address TEXT, ssh_internet_port INTEGER, wol_local_ip_address TEXT, wol_local_port INTEGER, wol_internet_port INTEGER, key_file TEXT, key_index INTEGER, model_code TEXT, build_version TEXT, android_version TEXT, sdk_version TEXT, display_name TEXT, alias TEXT)");
        // The UNIQUE pair is the constraint that moveNetworkDevice's CONFLICT_REPLACE resolves
        // when the target network already has a record for the MAC.
        db.execSQL("CREATE TABLE device_monitoring (id INTEGER PRIMARY KEY, network_id INTEGER, ip TEXT, mac TEXT, monitored INTEGER, online INTEGER, UNIQUE (network_id, mac))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Version 1 is the only schema so far.
    }

    // ---------------------------------------------------------------- settings

    public synchronized void setLanguage(String language)
    {
        setSetting("language", language);
    }

    public synchronized void setThemeIndex(Integer themeIndex)
    {
        // A null index stores NULL, which getThemeIndex reads back as null.
        setSetting("theme_index", themeIndex);
    }

    public synchronized void setStyleIndex(Integer styleIndex)
    {
        setSetting("style_index", styleIndex);
    }

    public synchronized void setWifiScan(int wifiScan)
    {
        setSetting("wifi_scan", wifiScan);
    }

    public synchronized void setHideMacAddress(int hideMacAddress)
    {
        setSetting("hide_mac_address", hideMacAddress);
    }

    public synchronized void setHideLog(int hideLog)
    {
        setSetting("hide_log", hideLog);
    }

    public synchronized void setLastScanNetworkId(long networkId)
    {
        setSetting("last_scan_network_id", networkId);
    }

    public synchronized String getLanguage()
    {
        return getSetting("language");
    }

    public synchronized Integer getThemeIndex()
    {
        String value = getSetting("theme_index");
        // The text written by setSetting parses back, but stored text that is not a number, for
        // example from an imported file, makes Integer.valueOf throw NumberFormatException.
        return value == null ? null : Integer.valueOf(value);
    }

    public synchronized Integer getStyleIndex()
    {
        String value = getSetting("style_index");
        return value == null ? null : Integer.valueOf(value);
    }

    public synchronized Integer getWifiScan()
    {
        String value = getSetting("wifi_scan");
        return value == null ? null : Integer.valueOf(value);
    }

    public synchronized Integer getHideMacAddress()
    {
        String value = getSetting("hide_mac_address");
        return value == null ? null : Integer.valueOf(value);
    }

    public synchronized Integer getHideLog()
    {
        String value = getSetting("hide_log");
        return value == null ? null : Integer.valueOf(value);
    }

    /**
     * 0 when no network has been scanned yet.
     */
    public synchronized Long getLastScanNetworkId()
    {
        String value = getSetting("last_scan_network_id");
        // A missing row or a NULL column gives 0, the same as the column default.
        return value == null ? 0L : Long.valueOf(value);
    }

    /**
     * Every setter funnels here. Column is always one of the fixed names above, and value may be
     * an Integer, int or long boxed, a String, or null.
     */
    private void setSetting(String column, Object value)
    {
        ContentValues values = new ContentValues();
        if (value == null)
        {
            values.putNull(column);
        }
        else
        {
            // The value is stored as text: "3" for theme index 3. SQLite's INTEGER affinity turns
            // numeric text back into the integer 3, and getSetting reads it as text again.
            values.put(column, value.toString());
        }
        SQLiteDatabase db = getWritableDatabase();
        // update returns the number of rows changed, and 0 means the row with id 1 is gone, so it
        // is recreated with this one value set.
        if (db.update("settings", values, "id = 1", null) == 0)
        {
            values.put("id", 1);
            db.insert("settings", null, values);
        }
    }

    private String getSetting(String column)
    {
        // The column name is spliced into the SQL, so only the fixed names passed by the getters
        // above may reach here.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT " + column + " FROM settings WHERE id = 1", null))
        {
            // An unset column reads as null here, which each typed getter turns into null, or 0
            // for the last scanned network.
            if (cursor.moveToFirst() && !cursor.isNull(0))
            {
                return cursor.getString(0);
            }
            return null;
        }
    }

    // ---------------------------------------------------------------- ports

    /**
     * All ports keyed by id (Port.id filled in), in port number order.
     */
    public synchronized Map<Integer, Port> getAllPorts()
    {
        // LinkedHashMap keeps the query's order, number first and id second, so two rows with the
        // same port number keep their insertion order.
        Map<Integer, Port> ports = new LinkedHashMap<>();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT id, number, name, description FROM ports ORDER BY number, id", null))
        {
            while (cursor.moveToNext())
            {
                Port port = new Port(cursor.getInt(1), cursor.getString(2), cursor.getString(3));
                // Port is built without its id, and the row id is set afterwards so the map key
                // and port.id agree.
                port.id = cursor.getInt(0);
                ports.put(port.id, port);
            }
        }
        return ports;
    }

    public synchronized void insert(Port port)
    {
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, and the port
        // takes whichever comes back.
        port.id = (int) getWritableDatabase().insert("ports", null, portValues(port));
    }

    public synchronized void update(Port port)
    {
        getWritableDatabase().update("ports", portValues(port), "id = ?", new String[]{String.valueOf(port.id)});
    }

    public synchronized void delete(Port port)
    {
        getWritableDatabase().delete("ports", "id = ?", new String[]{String.valueOf(port.id)});
    }

    /**
     * All inserts run in one transaction and each port receives its new id. If building a row
     * throws, endTransaction runs without setTransactionSuccessful and the earlier inserts are
     * rolled back.
     */
    public synchronized void insertPorts(Map<Integer, Port> ports)
    {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try
        {
            for (Port port : ports.values())
            {
                port.id = (int) db.insert("ports", null, portValues(port));
            }
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
    }

    public synchronized void deleteAllPorts()
    {
        getWritableDatabase().delete("ports", null, null);
    }

    /**
     * id is left out, so insert lets SQLite pick the row id and update never changes it.
     */
    private static ContentValues portValues(Port port)
    {
        ContentValues values = new ContentValues();
        values.put("number", port.getNumber());
        values.put("name", port.getName());
        values.put("description", port.getDescription());
        return values;
    }

    // ---------------------------------------------------------------- networks

    /**
     * Stores the network, its MAC map and, when set, its notifications flag. Returns the new id.
     */
    public synchronized long addNetwork(models.Network network)
    {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try
        {
            ContentValues values = new ContentValues();
            values.put("name", network.getName());
            values.put("type", network.getType());
            values.put("alias", network.getAlias());
            values.put("netmask", network.getNetmask());
            Map<String, String> macs = network.getMacAddresses();
            // Exactly one entry goes into the row itself, for example {mac: value} becomes
            // networks.mac and mac_value. A null or empty map stores no MAC at all.
            if (macs != null && macs.size() == 1)
            {
                Map.Entry<String, String> mac = macs.entrySet().iterator().next();
                values.put("mac", mac.getKey());
                values.put("mac_value", mac.getValue());
            }
            // The new row id is needed before the network_macs and monitoring rows, which refer to
            // it.
            long id = db.insert("networks", null, values);
            // Two or more entries all go to network_macs, and the row's own MAC columns stay NULL.
            if (macs != null && macs.size() > 1)
            {
                for (Map.Entry<String, String> mac : macs.entrySet())
                {
                    insertNetworkMac(db, id, mac.getKey(), mac.getValue());
                }
            }
            // With no flag no monitoring row is written, so queryNetworks' LEFT JOIN reads the
            // flag back as null.
            if (network.getNotificationsEnabled() != null)
            {
                setNetworkMonitoring(db, id, network.getNotificationsEnabled());
            }
            db.setTransactionSuccessful();
            return id;
        }
        finally
        {
            db.endTransaction();
        }
    }

    /**
     * Deletes the network with its MACs, monitoring records and devices.
     */
    public synchronized void deleteNetwork(long networkId)
    {
        SQLiteDatabase db = getWritableDatabase();
        String[] args = {String.valueOf(networkId)};
        // All five tables are cleared in one transaction, so a failure part-way leaves the network
        // and its rows as they were.
        db.beginTransaction();
        try
        {
            db.delete("networks", "id = ?", args);
            db.delete("network_macs", "network_id = ?", args);
            db.delete("network_monitoring", "network_id = ?", args);
            db.delete("devices", "network_id = ?", args);
            db.delete("device_monitoring", "network_id = ?", args);
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
    }

    public synchronized models.Network getNetwork(long networkId)
    {
        // The selection uses the n. prefix because queryNetworks joins networks with
        // network_monitoring.
        List<models.Network> networks = queryNetworks("n.id = ?", new String[]{String.valueOf(networkId)});
        return networks.isEmpty() ? null : networks.get(0);
    }

    /**
     * The stored network with this name that has firstMacKey (ignoring case) in its MAC map, or null.
     */
    public synchronized models.Network getNetworkByName(String name, String firstMacKey)
    {
        // The name must match exactly, while the MAC is compared without case against both the
        // row's own MAC and the network's network_macs rows. When several networks match, the one
        // with the lowest id is returned.
        List<models.Network> networks = queryNetworks("n.name = ? AND (n.mac = ? COLLATE NOCASE OR EXISTS (SELECT 1 FROM network_macs m WHERE m.network_id = n.id AND m.mac = ? COLLATE NOCASE))",
                new String[]{name, firstMacKey, firstMacKey});
        return networks.isEmpty() ? null : networks.get(0);
    }

    public synchronized List<models.Network> getAllNetworks()
    {
        return queryNetworks(null, null);
    }

    /**
     * selection and args come from the callers above and refer to the networks table through the
     * alias n.
     */
    private List<models.Network> queryNetworks(String selection, String[] args)
    {
        SQLiteDatabase db = getReadableDatabase();
        List<models.Network> networks = new ArrayList<>();
        // Column 8 counts the network's devices in a subquery, so each network carries its device
        // count without a second query.
        String sql = "SELECT n.id, n.name, n.type, n.alias, n.netmask, n.mac, n.mac_value, m.notifications_enabled, (SELECT COUNT(*) FROM devices d WHERE d.network_id = n.id)"
                + " FROM networks n LEFT JOIN network_monitoring m ON m.network_id = n.id"
                + (selection == null ? "" : " WHERE " + selection) + " ORDER BY n.id";
        try (Cursor cursor = db.rawQuery(sql, args))
        {
            while (cursor.moveToNext())
            {
                models.Network network = new models.Network();
                network.setId(cursor.getLong(0));
                network.setName(cursor.getString(1));
                network.setType(cursor.getString(2));
                network.setAlias(cursor.getString(3));
                network.setNetmask(cursor.getString(4));
                // The row's own MAC goes in first, so in the map it comes before any network_macs
                // entries, which follow in id order.
                Map<String, String> macs = new LinkedHashMap<>();
                if (!cursor.isNull(5))
                {
                    macs.put(cursor.getString(5), cursor.getString(6));
                }
                network.setMacAddresses(macs);
                // The LEFT JOIN yields NULL when the network has no monitoring row, and that stays
                // null here rather than false.
                network.setNotificationsEnabled(cursor.isNull(7) ? null : cursor.getInt(7) != 0);
                network.setDeviceCount(cursor.getInt(8));
                networks.add(network);
            }
        }
        // The MAC rows are read in a second pass, after the main cursor has been closed, one query
        // per network.
        for (models.Network network : networks)
        {
            try (Cursor cursor = db.rawQuery("SELECT mac, value FROM network_macs WHERE network_id = ? ORDER BY id", new String[]{String.valueOf(network.getId())}))
            {
                while (cursor.moveToNext())
                {
                    network.getMacAddresses().put(cursor.getString(0), cursor.getString(1));
                }
            }
        }
        return networks;
    }

    /**
     * Only network_macs is touched; a MAC held in the network's own row stays there until
     * clearNetworkMac.
     */
    public synchronized void addNetworkMac(long networkId, String mac, String value)
    {
        insertNetworkMac(getWritableDatabase(), networkId, mac, value);
    }

    /**
     * Clears the single MAC kept in the network's own row.
     */
    public synchronized void clearNetworkMac(long networkId)
    {
        ContentValues values = new ContentValues();
        values.putNull("mac");
        values.putNull("mac_value");
        getWritableDatabase().update("networks", values, "id = ?", new String[]{String.valueOf(networkId)});
    }

    /**
     * Only network_macs rows are re-pointed to targetId; a MAC kept in the source network's own
     * row does not move.
     */
    public synchronized void moveNetworkMacs(long targetId, long sourceId)
    {
        ContentValues values = new ContentValues();
        values.put("network_id", targetId);
        getWritableDatabase().update("network_macs", values, "network_id = ?", new String[]{String.valueOf(sourceId)});
    }

    private static void insertNetworkMac(SQLiteDatabase db, long networkId, String mac, String value)
    {
        ContentValues values = new ContentValues();
        values.put("network_id", networkId);
        values.put("mac", mac);
        values.put("value", value);
        db.insert("network_macs", null, values);
    }

    public synchronized void addNetworkMonitoring(long networkId, Boolean enabled)
    {
        setNetworkMonitoring(getWritableDatabase(), networkId, enabled);
    }

    /**
     * Same upsert as addNetworkMonitoring: both insert or replace the one record keyed by
     * network_id.
     */
    public synchronized void updateNetworkMonitoring(long networkId, Boolean enabled)
    {
        setNetworkMonitoring(getWritableDatabase(), networkId, enabled);
    }

    private static void setNetworkMonitoring(SQLiteDatabase db, long networkId, Boolean enabled)
    {
        ContentValues values = new ContentValues();
        values.put("network_id", networkId);
        // Android binds a Boolean as 1 or 0 and null as NULL, and queryNetworks reads these back
        // as true, false and null.
        values.put("notifications_enabled", enabled);
        db.insertWithOnConflict("network_monitoring", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // ---------------------------------------------------------------- devices

    public synchronized List<models.NetworkDevice> getNetworkDevices(long networkId)
    {
        List<models.NetworkDevice> devices = new ArrayList<>();
        // SELECT * is used because readDevice finds every column by name, not by position.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM devices WHERE network_id = ? ORDER BY id", new String[]{String.valueOf(networkId)}))
        {
            while (cursor.moveToNext())
            {
                devices.add(readDevice(cursor));
            }
        }
        return devices;
    }

    /**
     * MAC: the MAC starts with the text ('-' taken as ':'); IP: one of the addresses starts with
     * it; All and None: the text appears in a name, the vendor, an address or the MAC. Case is
     * ignored; an empty text keeps every device.
     */
    public synchronized List<models.NetworkDevice> getFilteredNetworkDevices(long networkId, String filter, enums.ScanFilter scanFilter)
    {
        // With a null or empty filter, startsWith and contains are true for any string, so every
        // device with a MAC, or with at least one address for IP, is kept.
        String text = filter == null ? "" : filter.toLowerCase(Locale.ROOT);
        List<models.NetworkDevice> devices = new ArrayList<>();
        for (models.NetworkDevice device : getNetworkDevices(networkId))
        {
            String mac = device.getMacAddress() == null ? "" : device.getMacAddress().toLowerCase(Locale.ROOT);
            boolean match = false;
            if (scanFilter == enums.ScanFilter.MAC)
            {
                // Both sides are lowercased with '-' turned into ':'. The filter "AA-BB" becomes
                // "aa:bb" and matches a device whose MAC is "AA:BB:CC:DD:EE:FF".
                match = mac.replace('-', ':').startsWith(text.replace('-', ':'));
            }
            else if (scanFilter == enums.ScanFilter.IP)
            {
                for (String ip : device.getIpAddresses())
                {
                    // The loop does not stop at the first match; |= keeps match true once any
                    // address starts with the text.
                    match |= ip.startsWith(text);
                }
            }
            else
            {
                // Fields are joined with newlines, so a filter without a newline can only match
                // inside a single field, never across two.
                String all = mac + "\n" + String.join("\n", device.getIpAddresses()) + "\n" + device.getCustomName() + "\n" + device.getDetectedName()
                        + "\n" + device.getMdnsName() + "\n" + device.getHostName() + "\n" + device.getVendor();
                match = all.toLowerCase(Locale.ROOT).contains(text);
            }
            if (match)
            {
                devices.add(device);
            }
        }
        return devices;
    }

    /**
     * Inserts the device and gives it its new row id.
     */
    public synchronized void addNetworkDevice(models.NetworkDevice device)
    {
        // A failed insert gives the id -1, which findDeviceId treats as a device with no row.
        device.setId(getWritableDatabase().insert("devices", null, deviceValues(device)));
    }

    /**
     * Writes every field. A device without a row id (a fresh scan result) is matched by network
     * and MAC, ignoring case, and takes that row's id.
     */
    public synchronized void updateNetworkDevice(models.NetworkDevice device)
    {
        // A device that has no row id and no row with its MAC is not inserted; the call then
        // writes nothing.
        if (findDeviceId(device))
        {
            getWritableDatabase().update("devices", deviceValues(device), "id = ?", new String[]{String.valueOf(device.getId())});
        }
    }

    public synchronized void deleteNetworkDevice(models.NetworkDevice device)
    {
        if (findDeviceId(device))
        {
            SQLiteDatabase db = getWritableDatabase();
            // The monitoring record is matched by network and MAC and removed first, then the
            // device row by its id.
            db.delete("device_monitoring", "network_id = ? AND mac = ? COLLATE NOCASE", new String[]{String.valueOf(device.getNetworkId()), device.getMacAddress()});
            db.delete("devices", "id = ?", new String[]{String.valueOf(device.getId())});
        }
    }

    public synchronized void moveNetworkDevice(long targetNetworkId, models.NetworkDevice device)
    {
        if (findDeviceId(device))
        {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("network_id", targetNetworkId);
            // Only network_id changes. If the target network already has a record for this MAC,
            // the UNIQUE (network_id, mac) conflict replaces it with the moved one.
            db.updateWithOnConflict("device_monitoring", values, "network_id = ? AND mac = ? COLLATE NOCASE",
                    new String[]{String.valueOf(device.getNetworkId()), device.getMacAddress()}, SQLiteDatabase.CONFLICT_REPLACE);
            // The same values, holding only network_id, re-point the device row.
            db.update("devices", values, "id = ?", new String[]{String.valueOf(device.getId())});
            // The model is updated too, so later calls match the device under its new network.
            device.setNetworkId(targetNetworkId);
        }
    }

    /**
     * Stores the device's new MAC (set on the device before the call), in its row and its
     * monitoring record.
     */
    public synchronized void updateMacAddress(models.NetworkDevice device)
    {
        SQLiteDatabase db = getWritableDatabase();
        String[] id = {String.valueOf(device.getId())};
        ContentValues values = new ContentValues();
        values.put("mac", device.getMacAddress());
        // The monitoring record is found through the MAC still stored in the device row, so this
        // update must run before the device row changes. In the other order the subquery would
        // already return the new MAC and match nothing.
        db.update("device_monitoring", values, "network_id = ? AND mac = (SELECT mac FROM devices WHERE id = ?) COLLATE NOCASE",
                new String[]{String.valueOf(device.getNetworkId()), id[0]});
        db.update("devices", values, "id = ?", id);
    }

    public synchronized void updateMonitored(models.NetworkDevice device)
    {
        // Only the first IP address is recorded, so the device must have at least one; get(0)
        // throws on an empty list.
        setDeviceMonitoring(device.getNetworkId(), device.getIpAddresses().get(0), device.getMacAddress(), device.getMonitored(), device.getOnline());
    }

    /**
     * Records the device's monitoring state; its device row takes the same monitored and online
     * values.
     */
    public synchronized void addNetworkDeviceMonitoring(long networkId, String ip, String mac, Boolean monitored, Boolean online)
    {
        setDeviceMonitoring(networkId, ip, mac, monitored, online);
    }

    public synchronized void updateNetworkDeviceMonitoring(long networkId, String ip, String mac, Boolean monitored, Boolean online)
    {
        setDeviceMonitoring(networkId, ip, mac, monitored, online);
    }

    private void setDeviceMonitoring(long networkId, String ip, String mac, Boolean monitored, Boolean online)
    {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("monitored", monitored);
        values.put("online", online);
        String[] args = {String.valueOf(networkId), mac};
        // The device row takes only monitored and online, because devices has no ip column.
        db.update("devices", values, "network_id = ? AND mac = ? COLLATE NOCASE", args);
        // ip is added only after the devices update, and the same values then go into the
        // monitoring record.
        values.put("ip", ip);
        // No record for this network and MAC yet, so one is inserted with the key columns added.
        if (db.update("device_monitoring", values, "network_id = ? AND mac = ? COLLATE NOCASE", args) == 0)
        {
            values.put("network_id", networkId);
            values.put("mac", mac);
            db.insert("device_monitoring", null, values);
        }
    }

    private boolean findDeviceId(models.NetworkDevice device)
    {
        // Any positive id is taken as an existing row without checking the database; 0 or -1 means
        // the device must be looked up.
        if (device.getId() > 0)
        {
            return true;
        }
        // There is no ORDER BY, so when several rows share the network and MAC, SQLite decides
        // which id is taken.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT id FROM devices WHERE network_id = ? AND mac = ? COLLATE NOCASE",
                new String[]{String.valueOf(device.getNetworkId()), device.getMacAddress()}))
        {
            if (cursor.moveToFirst())
            {
                device.setId(cursor.getLong(0));
                return true;
            }
        }
        return false;
    }

    private static ContentValues deviceValues(models.NetworkDevice device)
    {
        ContentValues values = new ContentValues();
        values.put("network_id", device.getNetworkId());
        values.put("mac", device.getMacAddress());
        values.put("ip_addresses", String.join(",", device.getIpAddresses()));
        values.put("device_type", device.getDeviceType());
        values.put("icon_type", device.getIconType());
        values.put("vendor", device.getVendor());
        values.put("custom_name", device.getCustomName());
        values.put("detected_name", device.getDetectedName());
        values.put("mdns_name", device.getMdnsName());
        values.put("mdns_info", device.getMdnsInfo());
        values.put("host_name", device.getHostName());
        values.put("notes", device.getNotes());
        values.put("net_bios_name", device.getNetBiosName());
        values.put("net_bios_domain", device.getNetBiosDomain());
        values.put("monitored", device.getMonitored());
        values.put("online", device.getOnline());
        values.put("ssh_username", device.getSshUsername());
        values.put("ssh_password", device.getSshPassword());
        values.put("ssh_local_ip_address", device.getSshLocalIpAddress());
        values.put("ssh_local_port", device.getSshLocalPort());
        values.put("internet_ip_address", device.getInternetIpAddress());
        values.put("ssh_internet_port", device.getSshInternetPort());
        values.put("wol_local_ip_address", device.getWolLocalIpAddress());
        values.put("wol_local_port", device.getWolLocalPort());
        values.put("wol_internet_port", device.getWolInternetPort());
        values.put("key_file", device.getKeyFile() == null ? null : device.getKeyFile().getPath());
        values.put("key_index", device.getKeyIndex());
        // Only AndroidDevice writes these columns. Other devices leave them NULL on insert, and on
        // update they keep whatever the row already has.
        if (device instanceof models.AndroidDevice)
        {
            models.AndroidDevice androidDevice = (models.AndroidDevice) device;
            values.put("model_code", androidDevice.getModelCode());
            values.put("build_version", androidDevice.getBuildVersion());
            values.put("android_version", androidDevice.getAndroidVersion());
            values.put("sdk_version", androidDevice.getSdkVersion());
            values.put("display_name", androidDevice.getDisplayName());
            values.put("alias", androidDevice.getAlias());
        }
        return values;
    }

    private static models.NetworkDevice readDevice(Cursor cursor)
    {
        String ips = text(cursor, "ip_addresses");
        List<String> ipAddresses = new ArrayList<>();
        // A NULL or empty column gives an empty list instead of a list holding one empty string.
        if (ips != null && !ips.isEmpty())
        {
            ipAddresses.addAll(Arrays.asList(ips.split(",")));
        }
        long networkId = cursor.getLong(cursor.getColumnIndexOrThrow("network_id"));
        models.NetworkDevice device;
        // This phone (type 1) comes back as an AndroidDevice with its stored build details.
        if (number(cursor, "device_type") == 1)
        {
            models.AndroidDevice androidDevice = new models.AndroidDevice(number(cursor, "icon_type"), ipAddresses, text(cursor, "mac"), networkId, text(cursor, "model_code"),
                    text(cursor, "build_version"), text(cursor, "android_version"), text(cursor, "sdk_version"), text(cursor, "display_name"));
            androidDevice.setAlias(text(cursor, "alias"));
            device = androidDevice;
        }
        else
        {
            device = new models.NetworkDevice(number(cursor, "icon_type"), ipAddresses, text(cursor, "mac"), networkId);
        }
        device.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
        device.setDeviceType(number(cursor, "device_type"));
        device.setVendor(text(cursor, "vendor"));
        device.setCustomName(text(cursor, "custom_name"));
        device.setDetectedName(text(cursor, "detected_name"));
        device.setMdnsName(text(cursor, "mdns_name"));
        device.setMdnsInfo(text(cursor, "mdns_info"));
        device.setHostName(text(cursor, "host_name"));
        device.setNotes(text(cursor, "notes"));
        device.setNetBiosName(text(cursor, "net_bios_name"));
        device.setNetBiosDomain(text(cursor, "net_bios_domain"));
        // monitored keeps three states: true, false, or null when it was never set.
        int monitored = cursor.getColumnIndexOrThrow("monitored");
        device.setMonitored(cursor.isNull(monitored) ? null : cursor.getInt(monitored) != 0);
        // online collapses a NULL column to false, because number() returns 0 for NULL.
        device.setOnline(number(cursor, "online") != 0);
        device.setSshUsername(text(cursor, "ssh_username"));
        device.setSshPassword(text(cursor, "ssh_password"));
        device.setSshLocalIpAddress(text(cursor, "ssh_local_ip_address"));
        device.setSshLocalPort(number(cursor, "ssh_local_port"));
        device.setInternetIpAddress(text(cursor, "internet_ip_address"));
        device.setSshInternetPort(number(cursor, "ssh_internet_port"));
        device.setWolLocalIpAddress(text(cursor, "wol_local_ip_address"));
        device.setWolLocalPort(number(cursor, "wol_local_port"));
        device.setWolInternetPort(number(cursor, "wol_internet_port"));
        String keyFile = text(cursor, "key_file");
        device.setKeyFile(keyFile == null ? null : new File(keyFile));
        device.setKeyIndex(number(cursor, "key_index"));
        return device;
    }

    /**
     * Returns null for a NULL column, never the string "null".
     */
    private static String text(Cursor cursor, String column)
    {
        int index = cursor.getColumnIndexOrThrow(column);
        return cursor.isNull(index) ? null : cursor.getString(index);
    }

    /**
     * getInt on a NULL column returns 0, so unset ports, indexes and types read as 0.
     */
    private static int number(Cursor cursor, String column)
    {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }

    // ---------------------------------------------------------------- files

    /**
     * The NetX folder the file explorer browses (created when missing).
     */
    private File getNetXFolder()
    {
        File folder = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getPath() + "/NetX");
        // The result of mkdirs is ignored; it is false when the folder already exists, and a real
        // failure shows up when the file is opened.
        folder.mkdirs();
        return folder;
    }

    private static String timestamp()
    {
        // The name has one-second resolution, so two exports in the same second share a name and
        // the later one overwrites the earlier.
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(new Date());
    }

    /**
     * Writes every table to NetX/NetX_<date>_<time>.csv.
     */
    public synchronized boolean exportDataToCsv()
    {
        File file = new File(getNetXFolder(), "NetX_" + timestamp() + ".csv");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))
        {
            for (String table : TABLES)
            {
                writeTable(writer, table, null, null);
            }
            return true;
        }
        catch (Exception e)
        {
            // On failure the method returns false, and a partly written file may stay in the
            // folder.
            e.printStackTrace();
            AppLog.log("NetworkDatabase.exportDataToCsv", e.getMessage());
            return false;
        }
    }

    /**
     * Writes one network (its row, MACs, monitoring records and devices) to
     * NetX/<name>_<date>_<time>.csv, in the same format as exportDataToCsv.
     */
    public synchronized boolean exportNetworkToCsv(models.Network network)
    {
        // Every character outside letters, digits, '.', '_' and '-' becomes '_', so "Home WiFi/2"
        // gives "Home_WiFi_2".
        String name = network.getName() == null ? "network" : network.getName().replaceAll("[^A-Za-z0-9._-]", "_");
        File file = new File(getNetXFolder(), name + "_" + timestamp() + ".csv");
        String[] id = {String.valueOf(network.getId())};
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))
        {
            // The file has no settings or ports sections. Importing it empties these five tables
            // first, so rows of other networks in them are removed.
            writeTable(writer, "networks", "id = ?", id);
            writeTable(writer, "network_macs", "network_id = ?", id);
            writeTable(writer, "network_monitoring", "network_id = ?", id);
            writeTable(writer, "devices", "network_id = ?", id);
            writeTable(writer, "device_monitoring", "network_id = ?", id);
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            AppLog.log("NetworkDatabase.exportNetworkToCsv", e.getMessage());
            return false;
        }
    }

    private void writeTable(Writer writer, String table, String selection, String[] args) throws IOException
    {
        // All columns are read in rowid order, so the header lists the table's actual columns, id
        // included, in schema order.
        try (Cursor cursor = getReadableDatabase().query(table, null, selection, args, null, null, "rowid"))
        {
            writer.write("#" + table);
            for (String column : cursor.getColumnNames())
            {
                writer.write("," + column);
            }
            writer.write("\n");
            while (cursor.moveToNext())
            {
                for (int i = 0; i < cursor.getColumnCount(); i++)
                {
                    if (i > 0)
                    {
                        writer.write(",");
                    }
                    // Each cell is written by its stored type: integers bare, text quoted, NULL as
                    // nothing between the commas.
                    int type = cursor.getType(i);
                    if (type == Cursor.FIELD_TYPE_INTEGER)
                    {
                        writer.write(String.valueOf(cursor.getLong(i)));
                    }
                    else if (type == Cursor.FIELD_TYPE_FLOAT)
                    {
                        writer.write(String.valueOf(cursor.getDouble(i)));
                    }
                    else if (type != Cursor.FIELD_TYPE_NULL)
                    {
                        // Inner quotes are doubled, so He said "hi" is written as "He said
                        // ""hi""", which parseCsv reads back as the original text.
                        writer.write("\"" + cursor.getString(i).replace("\"", "\"\"") + "\"");
                    }
                }
                writer.write("\n");
            }
        }
    }

    /**
     * Replaces the tables found in dir/fileName with the file's rows. Returns false, with nothing
     * changed, when the file is missing or malformed.
     */
    public synchronized boolean importDataFromCsv(String dir, String fileName)
    {
        SQLiteDatabase db = getWritableDatabase();
        // The transaction starts before the file is read, so every early return and exception ends
        // in endTransaction without success, and everything rolls back.
        db.beginTransaction();
        try
        {
            String content = new String(Files.readAllBytes(new File(dir, fileName).toPath()), StandardCharsets.UTF_8);
            List<List<String>> records = parseCsv(content);
            String table = null;
            List<String> columns = null;
            for (List<String> record : records)
            {
                // parseCsv never yields an empty record, so get(0) is safe; the field is null when
                // the line starts with an empty field.
                String first = record.get(0);
                if (first != null && first.startsWith("#"))
                {
                    // "#devices,id,network_id,..." gives the table "devices" and the columns that
                    // follow it.
                    table = first.substring(1);
                    columns = record.subList(1, record.size());
                    if (!Arrays.asList(TABLES).contains(table) || columns.isEmpty())
                    {
                        return false;
                    }
                    // Only the table's own columns are accepted, since they become part of the SQL.
                    try (Cursor cursor = db.query(table, null, null, null, null, null, null, "0"))
                    {
                        if (!Arrays.asList(cursor.getColumnNames()).containsAll(columns))
                        {
                            return false;
                        }
                    }
                    // The table is emptied only once its header has passed the checks. A table
                    // named twice in one file is emptied again at its second header.
                    db.delete(table, null, null);
                }
                else
                {
                    // A data line before any header, or one with a different field count than its
                    // header, fails the whole import.
                    if (table == null || record.size() != columns.size())
                    {
                        return false;
                    }
                    ContentValues values = new ContentValues();
                    for (int i = 0; i < columns.size(); i++)
                    {
                        // Every value is put as a String or null. Numeric text such as "5" becomes
                        // the integer 5 through the column's INTEGER affinity.
                        values.put(columns.get(i), record.get(i));
                    }
                    // insertOrThrow turns a constraint failure, such as a duplicate id, into an
                    // exception, so the catch rolls the import back.
                    db.insertOrThrow(table, null, values);
                }
            }
            // A file with no header line at all, an empty file for example, is refused.
            if (table == null)
            {
                return false;
            }
            db.setTransactionSuccessful();
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            AppLog.log("NetworkDatabase.importDataFromCsv", e.getMessage());
            return false;
        }
        finally
        {
            db.endTransaction();
        }
    }

    /**
     * Splits CSV text into records of fields; a bare empty field is null. A header field keeps
     * its leading '#'. Throws IOException on a stray quote.
     */
    private static List<List<String>> parseCsv(String content) throws IOException
    {
        List<List<String>> records = new ArrayList<>();
        List<String> record = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        int i = 0;
        while (i < content.length())
        {
            char c = content.charAt(i);
            // A quote opens a field only as its first character; a quote anywhere else falls
            // through to the misplaced-quote check below.
            if (c == '"' && field.length() == 0 && !quoted)
            {
                // A quoted field: read up to the closing quote, "" standing for one quote.
                quoted = true;
                i++;
                while (true)
                {
                    if (i >= content.length())
                    {
                        throw new IOException("Unterminated quote");
                    }
                    char q = content.charAt(i++);
                    if (q == '"')
                    {
                        if (i < content.length() && content.charAt(i) == '"')
                        {
                            field.append('"');
                            i++;
                        }
                        else
                        {
                            break;
                        }
                    }
                    else
                    {
                        field.append(q);
                    }
                }
                // quoted stays true, so after the closing quote the next character must be a comma
                // or line break, or the misplaced-quote check throws.
                continue;
            }
            if (c == ',' || c == '\n' || c == '\r')
            {
                record.add(field.length() == 0 && !quoted ? null : field.toString());
                field.setLength(0);
                quoted = false;
                if (c != ',')
                {
                    // CR LF counts as one line break, so a file saved with Windows line endings
                    // does not produce blank records.
                    if (c == '\r' && i + 1 < content.length() && content.charAt(i + 1) == '\n')
                    {
                        i++;
                    }
                    // A blank line leaves a record holding just one null field, and that record is
                    // dropped.
                    if (!(record.size() == 1 && record.get(0) == null))
                    {
                        records.add(record);
                    }
                    record = new ArrayList<>();
                }
            }
            else if (c == '"' || quoted)
            {
                throw new IOException("Misplaced quote at " + i);
            }
            else
            {
                field.append(c);
            }
            i++;
        }
        // This picks up a last line with no trailing line break. After a final line break the
        // record is empty and nothing is added.
        if (field.length() > 0 || quoted || !record.isEmpty())
        {
            record.add(field.length() == 0 && !quoted ? null : field.toString());
            records.add(record);
        }
        return records;
    }

    /**
     * Copies the database to NetX/NetX_<date>_<time>.db. The helper is closed first so the file
     * is complete; the next call reopens it.
     */
    public synchronized boolean backupDatabase()
    {
        try
        {
            // SQLiteOpenHelper reopens the database on the next getReadableDatabase or
            // getWritableDatabase, so the close only affects this copy.
            close();
            copy(context.getDatabasePath(DATABASE_NAME), new File(getNetXFolder(), "NetX_" + timestamp() + ".db"));
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            AppLog.log("NetworkDatabase.backupDatabase", e.getMessage());
            return false;
        }
    }

    /**
     * Replaces the database with dir/fileName, after checking that it opens as a NetX database.
     * The helper is closed before the file is replaced; the next call opens the restored file.
     */
    public synchronized boolean restoreDatabase(String dir, String fileName)
    {
        File source = new File(dir, fileName);
        try
        {
            // The no-op error handler keeps a corrupt file from being deleted by the check.
            SQLiteDatabase check = SQLiteDatabase.openDatabase(source.getPath(), null, SQLiteDatabase.OPEN_READONLY, db -> { });
            try
            {
                for (String table : TABLES)
                {
                    // Each listed table must exist in the file, or rawQuery throws and the current
                    // database is left untouched. Only table names are checked, not their columns.
                    check.rawQuery("SELECT COUNT(*) FROM " + table, null).close();
                }
            }
            finally
            {
                check.close();
            }
            // The helper is closed only after the file has passed the check.
            close();
            File target = context.getDatabasePath(DATABASE_NAME);
            // Leftover WAL, shared-memory and journal files of the old database are deleted so
            // SQLite does not apply them to the copied file.
            new File(target.getPath() + "-wal").delete();
            new File(target.getPath() + "-shm").delete();
            new File(target.getPath() + "-journal").delete();
            copy(source, target);
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            AppLog.log("NetworkDatabase.restoreDatabase", e.getMessage());
            return false;
        }
    }

    private static void copy(File from, File to) throws IOException
    {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to))
        {
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at end of stream, which ends the loop. FileOutputStream has already
            // truncated the target, so the copy replaces any earlier content.
            while ((read = in.read(buffer)) > 0)
            {
                out.write(buffer, 0, read);
            }
        }
    }
}
