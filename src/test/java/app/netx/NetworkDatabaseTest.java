package app.netx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;


import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import enums.ScanFilter;
import model.Port;
import models.AndroidDevice;
import models.Network;
import models.NetworkDevice;

@RunWith(RobolectricTestRunner.class)
public class NetworkDatabaseTest
{
    private NetworkDatabase database;
    private File netx;
    private long networkId;

    @Before
    public void setUp()
    {
        Context context = RuntimeEnvironment.getApplication();
        database = new NetworkDatabase(context);
        netx = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "NetX");
        networkId = database.addNetwork(network("Home", "aa:bb:cc:dd:ee:01"));
        database.addNetworkDevice(device("a4:5e:60:00:00:01", "10.0.0.5", "Printer, \"office\"\nfloor 2"));
        database.addNetworkDevice(device("b8:27:eb:00:00:02", "192.168.1.7", "Pi"));
        database.setLanguage("it");
        database.insert(new Port(8080, "http-alt", "Web"));
    }

    @After
    public void tearDown()
    {
        database.close();
    }

    private static Network network(String name, String mac)
    {
        Network network = new Network();
        network.setName(name);
        network.setType("Wireless network");
        Map<String, String> macs = new LinkedHashMap<>();
        macs.put(mac, "");
        network.setMacAddresses(macs);
        network.setNotificationsEnabled(false);
        return network;
    }

    private NetworkDevice device(String mac, String ip, String name)
    {
        NetworkDevice device = new NetworkDevice(19, new ArrayList<>(Arrays.asList(ip)), mac, networkId);
        device.setCustomName(name);
        return device;
    }

    private List<String> names()
    {
        List<String> names = new ArrayList<>();
        for (NetworkDevice device : database.getNetworkDevices(networkId))
        {
            names.add(device.getCustomName());
        }
        return names;
    }

    private File onlyFile(String suffix)
    {
        File[] files = netx.listFiles((dir, name) -> name.endsWith(suffix));
        assertEquals(1, files.length);
        return files[0];
    }

    @Test
    public void csvExportThenImportRestoresAllData()
    {
        List<String> before = names();
        assertTrue(database.exportDataToCsv());
        File csv = onlyFile(".csv");

        database.deleteNetwork(networkId);
        database.setLanguage("de");
        database.resetTable();

        assertTrue(database.importDataFromCsv(csv.getParent(), csv.getName()));
        assertEquals(before, names());
        assertEquals("it", database.getLanguage());
        assertEquals(8080, database.getAll().values().iterator().next().getNumber());
        assertEquals("Home", database.getNetwork(networkId).getName());
        assertEquals(Boolean.FALSE, database.getNetwork(networkId).getNotificationsEnabled());
    }

    @Test
    public void malformedCsvIsRefusedAndLeavesDataIntact() throws IOException
    {
        List<String> before = names();
        String[] bad = {
                "just some text\n",
                "#devices,id,custom_name\n1,\"x\",3\n",
                "#unknown,id\n1\n",
                "#devices,id,no_such_column\n1,\"x\"\n",
                "#devices,id,custom_name\n1,\"open\n",
                ""};
        for (int i = 0; i < bad.length; i++)
        {
            File file = new File(netx, "bad" + i + ".csv");
            netx.mkdirs();
            try (FileWriter writer = new FileWriter(file))
            {
                writer.write(bad[i]);
            }
            assertFalse(bad[i], database.importDataFromCsv(netx.getPath(), file.getName()));
            assertEquals(before, names());
        }
        assertFalse(database.importDataFromCsv(netx.getPath(), "missing.csv"));
    }

    @Test
    public void backupThenRestoreBringsBackTheDatabase() throws IOException
    {
        assertTrue(database.backupDatabase());
        File db = onlyFile(".db");
        database.setLastScanNetworkId(networkId);
        database.deleteNetwork(networkId);

        File notADatabase = new File(netx, "text.db");
        try (FileWriter writer = new FileWriter(notADatabase))
        {
            writer.write("not a database");
        }
        assertFalse(database.restoreDatabase(netx.getPath(), notADatabase.getName()));
        assertTrue(notADatabase.exists());
        assertNull(database.getNetwork(networkId));

        assertTrue(database.restoreDatabase(db.getParent(), db.getName()));
        assertEquals(2, database.getNetworkDevices(networkId).size());
        assertEquals(0L, database.getLastScanNetworkId().longValue());
    }

    @Test
    public void deviceUpdateKeepsEveryField()
    {
        NetworkDevice device = device("02:00:00:00:00:09", "10.0.0.9", "Nas");
        device.getIpAddresses().add("fe80::9");
        device.setDeviceType(2);
        device.setIconType(42);
        device.setVendor("Vendor");
        device.setDetectedName("detected");
        device.setMdnsName("nas.local");
        device.setMdnsInfo("model=x");
        device.setHostName("nas.lan");
        device.setNotes("notes");
        device.setNetBiosName("NAS");
        device.setNetBiosDomain("WORKGROUP");
        device.setMonitored(true);
        device.setOnline(true);
        device.setSshUsername("root");
        device.setSshPassword("pw");
        device.setSshLocalIpAddress("10.0.0.9");
        device.setSshLocalPort(2222);
        device.setInternetIpAddress("198.51.100.1");
        device.setSshInternetPort(2200);
        device.setWolLocalIpAddress("10.0.0.255");
        device.setWolLocalPort(7);
        device.setWolInternetPort(4009);
        device.setKeyFile(new File("/keys/id"));
        device.setKeyIndex(1);
        // A scan result has no row id: the update finds the row by network and MAC.
        database.addNetworkDevice(device("02:00:00:00:00:09", "10.0.0.9", "old"));
        database.updateNetworkDevice(device);

        NetworkDevice stored = database.getNetworkDevices(networkId).get(2);
        Object[] expected = fields(device);
        assertArrayEquals(expected, fields(stored));
        assertEquals(3, database.getNetworkDevices(networkId).size());

        // This phone comes back as an AndroidDevice, which its details page casts it to.
        database.addNetworkDevice(new AndroidDevice(19, new ArrayList<>(Arrays.asList("10.0.0.2")), "02:00:00:00:00:02", networkId, "SM-X", "build", "15", "35", "Galaxy"));
        assertEquals("SM-X", ((AndroidDevice) database.getNetworkDevices(networkId).get(3)).getModelCode());
    }

    private static Object[] fields(NetworkDevice d)
    {
        return new Object[]{d.getId(), d.getNetworkId(), d.getMacAddress(), d.getIpAddresses(), d.getDeviceType(), d.getIconType(), d.getVendor(),
                d.getCustomName(), d.getDetectedName(), d.getMdnsName(), d.getMdnsInfo(), d.getHostName(), d.getNotes(), d.getNetBiosName(),
                d.getNetBiosDomain(), d.getMonitored(), d.getOnline(), d.getSshUsername(), d.getSshPassword(), d.getSshLocalIpAddress(),
                d.getSshLocalPort(), d.getInternetIpAddress(), d.getSshInternetPort(), d.getWolLocalIpAddress(), d.getWolLocalPort(),
                d.getWolInternetPort(), d.getKeyFile(), d.getKeyIndex()};
    }

    @Test
    public void filteredDevicesMatchMacPrefixIpPrefixOrAnyText()
    {
        assertEquals(Arrays.asList("Pi"), namesOf(database.getFilteredNetworkDevices(networkId, "B8-", ScanFilter.MAC)));
        assertEquals(Arrays.asList("Pi"), namesOf(database.getFilteredNetworkDevices(networkId, "192.", ScanFilter.IP)));
        assertEquals(0, database.getFilteredNetworkDevices(networkId, "168.", ScanFilter.IP).size());
        assertEquals(1, database.getFilteredNetworkDevices(networkId, "office", ScanFilter.All).size());
        assertEquals(2, database.getFilteredNetworkDevices(networkId, "", ScanFilter.None).size());
    }

    private static List<String> namesOf(List<NetworkDevice> devices)
    {
        List<String> names = new ArrayList<>();
        for (NetworkDevice device : devices)
        {
            names.add(device.getCustomName());
        }
        return names;
    }

    @Test
    public void mergedNetworkKeepsBothMacs()
    {
        // MainActivity's merge of two one-MAC networks: both MACs go to the target's list and the
        // single MACs of the two rows are cleared.
        long sourceId = database.addNetwork(network("Home", "aa:bb:cc:dd:ee:02"));
        database.addNetworkMac(networkId, "aa:bb:cc:dd:ee:01", "");
        database.addNetworkMac(networkId, "aa:bb:cc:dd:ee:02", "");
        database.clearNetworkMac(networkId);
        database.clearNetworkMac(sourceId);
        database.deleteNetwork(sourceId);

        assertEquals(Arrays.asList("aa:bb:cc:dd:ee:01", "aa:bb:cc:dd:ee:02"), new ArrayList<>(database.getNetwork(networkId).getMacAddresses().keySet()));
        assertEquals(networkId, database.getNetworkByName("Home", "AA:BB:CC:DD:EE:02").getId());
        assertNull(database.getNetworkByName("Home", "aa:bb:cc:dd:ee:03"));
        assertEquals(1, database.getAllNetworks().size());
    }
}
