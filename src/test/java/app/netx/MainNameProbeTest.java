/*
 * Tests MdnsProbe and ReverseDnsProbe against a UDP responder bound on 127.0.0.1. startResponder
 * runs a daemon thread that records every query in queries and answers with whatever packets the
 * test's reply function builds from it. The response, record and labels helpers assemble these DNS
 * packets by hand, so each test controls the id, rcode and records. Tests check both the probe's
 * result array and the raw query bytes. stopResponder must run before the same port is bound again
 * for the next case.
 */
package app.netx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The PTR probes against a tiny DNS responder on 127.0.0.1 (the test JVM's own network namespace).
 */
@RunWith(RobolectricTestRunner.class)
public class MainNameProbeTest {
    @Before
    public void resetAppComponent() {
        // The component is one per process, so each test starts without the previous test's
        // component.
        AppComponentReset.reset();
    }

    /**
     * Written by the responder thread under its own lock; the tests read it only after the probe
     * has returned.
     */
    private final List<byte[]> queries = new ArrayList<>();
    private DatagramSocket server;
    private Thread serverThread;

    @After
    public void tearDown() throws InterruptedException {
        stopResponder();
    }

    /** Closes the responder and waits until its port is free again. */
    private void stopResponder() throws InterruptedException {
        if (server != null) {
            // Closing the socket makes the blocked receive throw, which ends the loop; join waits
            // up to 2 s so the port is free to bind again.
            server.close();
            serverThread.join(2000);
        }
    }

    /** Answers every query with the packets reply() builds from it. */
    private void startResponder(int port, Function<byte[], List<byte[]>> reply) throws IOException {
        server = new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
        serverThread = new Thread(() -> {
            // The buffer is reused for every packet, so each query is copied out at its received
            // length before the next receive.
            byte[] buffer = new byte[1500];
            try {
                while (true) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    server.receive(packet);
                    byte[] query = java.util.Arrays.copyOf(buffer, packet.getLength());
                    synchronized (queries) {
                        queries.add(query);
                    }
                    for (byte[] answer : reply.apply(query)) {
                        // Each answer goes back to the sender's address and port, where the
                        // probe's socket is listening.
                        server.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                    }
                }
            } catch (IOException closed) {
            }
        });
        // Daemon, so a responder that never gets closed cannot keep the test JVM alive.
        serverThread.setDaemon(true);
        serverThread.start();
    }

    /** The query's header and question, turned into a response with the given rcode and records. */
    private static byte[] response(byte[] query, int idDelta, int rcode, byte[]... records) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The query id is the big-endian value of bytes 0 and 1, plus idDelta; for example, id
        // 0x1234 with idDelta 1 gives 0x1235, a reply the probe must not accept.
        int id = (((query[0] & 0xFF) << 8) | (query[1] & 0xFF)) + idDelta;
        out.write(id >> 8);
        out.write(id);
        // In the flags, 0x84 sets the response and authoritative bits; the next byte carries the
        // rcode, so 3 is NXDOMAIN and 0 is success.
        out.write(0x84);
        out.write(rcode);
        // Counts: one question, records.length answers (a single byte, so at most 255), and no
        // authority or additional records.
        out.write(new byte[]{0, 1, 0, (byte) records.length, 0, 0, 0, 0}, 0, 8);
        // Everything after the 12-byte header is copied as the question, so the answers come right
        // after what the query carried.
        out.write(query, 12, query.length - 12);
        for (byte[] record : records) {
            out.write(record, 0, record.length);
        }
        return out.toByteArray();
    }

    /** A record whose owner is a pointer to the question name (offset 12). */
    private static byte[] record(int type, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Owner C0 0C points to offset 12, where the question name starts; then come the type,
        // class 1, a TTL of 120 and a one-byte data length.
        out.write(new byte[]{(byte) 0xC0, 12, 0, (byte) type, 0, 1, 0, 0, 0, 120, 0, (byte) data.length}, 0, 12);
        out.write(data, 0, data.length);
        return out.toByteArray();
    }

    private static byte[] labels(String... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String part : parts) {
            // Each label is written as a length byte followed by its ASCII bytes, and the name
            // ends with a zero byte.
            out.write(part.length());
            out.write(part.getBytes(StandardCharsets.US_ASCII), 0, part.length());
        }
        out.write(0);
        return out.toByteArray();
    }

    private static byte[] expectedQuestion() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] name = labels("1", "0", "0", "127", "in-addr", "arpa");
        out.write(name, 0, name.length);
        out.write(new byte[]{0, 12, 0, 1}, 0, 4);
        return out.toByteArray();
    }

    @Test
    public void mdnsProbeAsksTheDevicePort5353AndReadsNameAndText() throws Exception {
        // One PTR answer (type 12) and one TXT answer (type 16); the probe places the name at
        // index 0 and the text at index 2.
        startResponder(5353, q -> List.of(response(q, 0, 0, record(12, labels("printer", "local")), record(16, labels("model=LaserJet")))));
        MdnsProbe probe = new MdnsProbe(2000);
        String[] result = probe.resolve(InetAddress.getByName("127.0.0.1"));
        probe.close();

        assertEquals("printer.local", result[0]);
        assertEquals("model=LaserJet", result[2]);
        byte[] query = queries.get(0);
        // Both flag bytes are zero (a standard query without recursion desired), and the question
        // count is 1.
        assertEquals("one question, no recursion flag for mDNS", "0,0,0,1", (query[2] & 0xFF) + "," + (query[3] & 0xFF) + "," + query[4] + "," + query[5]);
        assertArrayEquals(expectedQuestion(), java.util.Arrays.copyOfRange(query, 12, query.length));
    }

    @Test
    public void reverseDnsProbeAsksTheResolversInTurnAndSkipsForeignAndEmptyAnswers() throws Exception {
        // The Wi-Fi connection's name servers: the first has no route in this namespace, so the
        // probe goes on to the second.
        DhcpInfo dhcpInfo = new DhcpInfo();
        dhcpInfo.dns1 = 0x010200C0;
        dhcpInfo.dns2 = 0x0100007F;
        Context context = RuntimeEnvironment.getApplication();
        AppComponent.getInstance(context);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcpInfo);
        // A reply with another id comes first and must be ignored; then the real answer with a
        // compressed PTR target pointing back into the question name.
        startResponder(53, q -> List.of(response(q, 1, 0, record(12, labels("wrong"))),
                response(q, 0, 0, record(12, new byte[]{4, 'h', 'o', 's', 't', (byte) 0xC0, 12}))));
        ReverseDnsProbe probe = new ReverseDnsProbe(2000);
        String[] result = probe.resolve(InetAddress.getByName("127.0.0.1"));

        // The target's C0 0C pointer expands to the question name, so host is followed by
        // 1.0.0.127.in-addr.arpa.
        assertEquals("host.1.0.0.127.in-addr.arpa", result[0]);
        // A reverse lookup gives no text record, so index 2 stays null.
        assertNull(result[2]);
        // Recursion desired is the low bit of flag byte 2; it is set for unicast DNS, unlike the
        // mDNS query.
        assertEquals("recursion desired", 0x01, queries.get(0)[2]);
        // Only one query arrived: the reply with the wrong id was skipped without the probe asking
        // again.
        assertEquals(1, queries.size());

        // NXDOMAIN: nothing found.
        stopResponder();
        startResponder(53, q -> List.of(response(q, 0, 3)));
        // The same probe is reused; an rcode of 3 with no records gives null.
        assertNull(probe.resolve(InetAddress.getByName("127.0.0.1")));

        // A silent server: null once the timeout is over, not later.
        stopResponder();
        startResponder(53, q -> List.of());
        long start = System.currentTimeMillis();
        assertNull(new ReverseDnsProbe(300).resolve(InetAddress.getByName("127.0.0.1")));
        long elapsed = System.currentTimeMillis() - start;
        // The lower bound allows for clock granularity, and the upper bound shows the probe gave
        // up near its 300 ms timeout.
        assertTrue("waited " + elapsed, elapsed >= 250 && elapsed < 2000);
        probe.close();
    }
}
