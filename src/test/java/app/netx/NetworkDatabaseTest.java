/*
 * Checks NetworkDatabase's CSV export and import, its refusal of malformed CSV, and its restore of
 * a database file. setUp fills a fresh database with one network, two devices, a language and one
 * port. Tests compare the list of device custom names before and after each operation to show that
 * data survived or was left untouched. All files are read from and written to the NetX folder
 * under the app's external documents directory.
 */
package app.netx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import model.Port;
import models.Network;
import models.NetworkDevice;

@RunWith(RobolectricTestRunner.class)
public class NetworkDatabaseTest
{
    private NetworkDatabase database;
    private File netx;
    /**
     * Set by addNetwork in setUp; device() reads it, so the network must be added before any
     * device is built.
     */
    private long networkId;

    @Before
    public void setUp()
    {
        AppComponentReset.reset();
        Context context = RuntimeEnvironment.getApplication();
        database = new NetworkDatabase(context);
        netx = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "NetX");
        networkId = database.addNetwork(network("Home", "aa:bb:cc:dd:ee:01"));
        // This custom name holds a comma, quotes and a newline, so the round trip only passes if
        // CSV quoting and escaping work.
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
        // The assertion requires exactly one matching file, so a leftover or duplicate export
        // fails the test.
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

        // The network is deleted, the language changed and the ports cleared, so the import has to
        // bring back each of them.
        database.deleteNetwork(networkId);
        database.setLanguage("de");
        database.deleteAllPorts();

        assertTrue(database.importDataFromCsv(csv.getParent(), csv.getName()));
        assertEquals(before, names());
        assertEquals("it", database.getLanguage());
        assertEquals(8080, database.getAllPorts().values().iterator().next().getNumber());
        assertEquals("Home", database.getNetwork(networkId).getName());
        // The notifications flag comes back as Boolean.FALSE, not as null.
        assertEquals(Boolean.FALSE, database.getNetwork(networkId).getNotificationsEnabled());
    }

    @Test
    public void malformedCsvIsRefusedAndLeavesDataIntact() throws IOException
    {
        List<String> before = names();
        // The malformed inputs are: text with no section header, a row with more fields than
        // columns, an unknown section, an unknown column, an unclosed quote, and an empty file.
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
            // Names are compared after every refused file, so a partly applied import would be
            // caught at the first bad input.
            assertEquals(before, names());
        }
        assertFalse(database.importDataFromCsv(netx.getPath(), "missing.csv"));
    }

    @Test
    public void restoreRefusesAFileThatIsNotADatabase() throws IOException
    {
        File notADatabase = new File(netx, "text.db");
        netx.mkdirs();
        try (FileWriter writer = new FileWriter(notADatabase))
        {
            writer.write("not a database");
        }
        assertFalse(database.restoreDatabase(netx.getPath(), notADatabase.getName()));
        // The refused file is left in place, and both devices are still stored.
        assertTrue(notADatabase.exists());
        assertEquals(2, database.getNetworkDevices(networkId).size());
    }
}
