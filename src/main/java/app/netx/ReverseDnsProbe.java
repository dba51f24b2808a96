/*
 * Looks up the host name of an address by sending a reverse (PTR) DNS question over UDP and
 * parsing the reply by hand. resolve walks the connection's name servers in order under one shared
 * deadline, and gets a new socket for each from openSocket, which closes the previous one, so an
 * instance holds at most one open socket until close. query builds the question name with
 * reverseName and the message with encodeQuery, then reads datagrams until decodeAnswer accepts
 * one as the reply to its random id. decodeAnswer reads through u16 and readName, which throw
 * IndexOutOfBoundsException on any read past the received length, and it turns that into a null
 * result.
 */
package app.netx;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Random;

/**
 * Asks the name servers of the phone's connection (AppComponent.getDnsServers) for the PTR
 * record of an address over UDP port 53. result[0] is the name, result[2] any TXT/HINFO text
 * carried by the answer; null when nothing is found within the timeout.
 */
public class ReverseDnsProbe implements interfaces.HostNameResolver {
    /**
     * Shared by all instances for the query ids.
     */
    private static final Random random = new Random();
    /**
     * decodeAnswer's result for a message that is not the response to our question.
     */
    private static final String[] NOT_OURS = new String[0];
    /**
     * Covers a whole resolve call across all servers, not each server, because resolve derives a
     * single deadline from it.
     */
    private final int timeoutMs;
    /**
     * Socket of the query in progress; openSocket replaces it and close releases it, both
     * synchronized on this instance.
     */
    private DatagramSocket socket;

    public ReverseDnsProbe(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    @Override
    public String[] resolve(InetAddress address) throws IOException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        IOException lastError = null;
        for (InetAddress server : AppComponent.getDnsServers()) {
            try {
                // Any reply ends the loop, including null for a reply with no usable record; only
                // a send or receive error moves on to the next server.
                return query(openSocket(), server, 53, address, true, deadline);
            } catch (SocketTimeoutException ex) {
                return null;
            } catch (IOException ex) {
                // Unreachable server: the next one is tried.
                lastError = ex;
            }
        }
        // Reached only when every server failed with an error, and the last error is rethrown;
        // with no servers at all the result is null.
        if (lastError != null) {
            throw lastError;
        }
        return null;
    }

    @Override
    public synchronized void close() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    private synchronized DatagramSocket openSocket() throws IOException {
        // Closing first keeps only one socket open per instance.
        close();
        socket = new DatagramSocket();
        return socket;
    }

    /**
     * Sends one PTR question for address to server:port and waits until the deadline for the
     * answer with the same id. recursion sets the RD flag (unicast DNS; mDNS leaves it clear).
     */
    static String[] query(DatagramSocket querySocket, InetAddress server, int port, InetAddress address, boolean recursion, long deadline) throws IOException {
        String name = reverseName(address);
        // Ids cover 0..0xFFFF, the full 16-bit header field.
        int id = random.nextInt(0x10000);
        byte[] message = encodeQuery(id, name, recursion);
        // A connected socket drops datagrams from any other address or port, so only the chosen
        // server's replies reach receive.
        querySocket.connect(new InetSocketAddress(server, port));
        querySocket.send(new DatagramPacket(message, message.length));
        byte[] buffer = new byte[9000];
        while (true) {
            // Recomputed on every pass, so stray packets cannot stretch the total wait: with 2000
            // ms left and a stray reply after 500 ms, the next receive waits 1500 ms.
            int wait = (int) (deadline - System.currentTimeMillis());
            if (wait <= 0) {
                throw new SocketTimeoutException();
            }
            // The check above keeps wait positive, because setSoTimeout(0) would mean waiting
            // forever.
            querySocket.setSoTimeout(wait);
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            querySocket.receive(packet);
            String[] result = decodeAnswer(buffer, packet.getLength(), id, name);
            // This is an identity comparison: only the NOT_OURS array itself means keep listening,
            // and a null result is a real answer.
            if (result != NOT_OURS) {
                return result;
            }
        }
    }

    /**
     * "4.3.2.1.in-addr.arpa" for 1.2.3.4, nibbles under "ip6.arpa" for IPv6.
     */
    static String reverseName(InetAddress address) {
        byte[] bytes = address.getAddress();
        StringBuilder name = new StringBuilder();
        // Walks the bytes from last to first, because a reverse name lists the least significant
        // part first.
        for (int i = bytes.length - 1; i >= 0; i--) {
            if (address instanceof Inet4Address) {
                name.append(bytes[i] & 0xFF).append('.');
            } else {
                // Each IPv6 byte gives two labels, low nibble first: byte 0xAB yields "b.a.", so
                // 16 bytes make 32 labels.
                name.append(Integer.toHexString(bytes[i] & 0x0F)).append('.').append(Integer.toHexString((bytes[i] >> 4) & 0x0F)).append('.');
            }
        }
        return name.append(address instanceof Inet4Address ? "in-addr.arpa" : "ip6.arpa").toString();
    }

    static byte[] encodeQuery(int id, String name, boolean recursion) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Header: id, flags (RD), one question, no records.
        int[] header = {id, recursion ? 0x0100 : 0, 1, 0, 0, 0};
        // Each field is written as two big-endian bytes; write keeps only the low eight bits, so
        // value >> 8 gives the high byte for values up to 0xFFFF.
        for (int value : header) {
            out.write(value >> 8);
            out.write(value & 0xFF);
        }
        // Each label becomes a length byte followed by its bytes: "4.3.2.1.in-addr.arpa" gives 1
        // "4", 1 "3", 1 "2", 1 "1", 7 "in-addr", 4 "arpa".
        for (String label : name.split("\\.")) {
            byte[] bytes = label.getBytes(StandardCharsets.UTF_8);
            out.write(bytes.length);
            out.write(bytes, 0, bytes.length);
        }
        // The zero-length root label ends the name.
        out.write(0);
        // QTYPE PTR (12), QCLASS IN (1).
        out.write(0);
        out.write(12);
        out.write(0);
        out.write(1);
        return out.toByteArray();
    }

    /**
     * Returns NOT_OURS for a message that is not the response to id, null for a response without
     * a PTR or text record, else {name, null, text}.
     */
    static String[] decodeAnswer(byte[] message, int length, int id, String name) {
        // Bytes 0-1 hold the id, and bit 0x80 of byte 2 is QR, which only responses set; a short
        // packet, another id or a query is ignored so query keeps waiting.
        if (length < 12 || (((message[0] & 0xFF) << 8) | (message[1] & 0xFF)) != id || (message[2] & 0x80) == 0) {
            return NOT_OURS;
        }
        try {
            // The low four bits of byte 3 are the RCODE; any error code ends with null.
            if ((message[3] & 0x0F) != 0) {
                return null;
            }
            int questions = u16(message, length, 4);
            // Answer, authority and additional counts are summed, so records from all three
            // sections are scanned alike.
            int records = u16(message, length, 6) + u16(message, length, 8) + u16(message, length, 10);
            int[] position = {12};
            for (int i = 0; i < questions; i++) {
                readName(message, length, position);
                // Skips QTYPE and QCLASS after each question name.
                position[0] += 4;
            }
            String ptrName = null;
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < records; i++) {
                String owner = readName(message, length, position);
                int type = u16(message, length, position[0]);
                // The owner name is followed by type (2 bytes), class (2), TTL (4) and rdata
                // length (2), so the length sits at +8 and the rdata at +10.
                int dataLength = u16(message, length, position[0] + 8);
                int data = position[0] + 10;
                // A record whose rdata runs past the received bytes stops the scan and keeps what
                // was found so far.
                if (data + dataLength > length) {
                    break;
                }
                if (type == 12 && ptrName == null && owner.equalsIgnoreCase(name)) {
                    // Only the first PTR whose owner matches the asked name, in any letter case,
                    // is kept; its rdata is itself a name, read with a throwaway position so the
                    // record loop still goes on from data + dataLength.
                    ptrName = readName(message, length, new int[]{data});
                } else if (type == 16 || type == 13) {
                    // TXT and HINFO rdata are character strings: a length byte, then the text.
                    for (int p = data; p < data + dataLength; p += 1 + (message[p] & 0xFF)) {
                        // Clamps the length byte to the bytes left in the rdata: with 5 rdata
                        // bytes and a first length byte of 9, size is 4.
                        int size = Math.min(message[p] & 0xFF, data + dataLength - p - 1);
                        if (size > 0) {
                            text.append(text.length() > 0 ? ", " : "").append(new String(message, p + 1, size, StandardCharsets.UTF_8));
                        }
                    }
                }
                // Moves on by the declared rdata length, whatever the type.
                position[0] = data + dataLength;
            }
            if (ptrName == null && text.length() == 0) {
                return null;
            }
            return new String[]{ptrName, null, text.length() > 0 ? text.toString() : null};
        } catch (IndexOutOfBoundsException ex) {
            AppLog.log("ReverseDnsProbe.decodeAnswer", "Malformed DNS message");
            return null;
        }
    }

    private static int u16(byte[] message, int length, int offset) {
        // Checks against the received length, not the array size, since the reused buffer holds
        // stale bytes beyond it.
        if (offset + 2 > length) {
            throw new IndexOutOfBoundsException();
        }
        return ((message[offset] & 0xFF) << 8) | (message[offset + 1] & 0xFF);
    }

    /**
     * Reads a (possibly compressed) domain name at position[0] and moves position past it.
     */
    private static String readName(byte[] message, int length, int[] position) {
        StringBuilder name = new StringBuilder();
        int p = position[0];
        int jumps = 0;
        boolean jumped = false;
        while (true) {
            if (p >= length) {
                throw new IndexOutOfBoundsException();
            }
            int size = message[p] & 0xFF;
            if (size == 0) {
                p++;
                break;
            }
            // When the top two bits are 11, this is a compression pointer whose low 14 bits give
            // an offset into the message.
            if ((size & 0xC0) == 0xC0) {
                // Caps pointer hops at 64, so a pointer loop ends in an exception instead of
                // spinning forever.
                if (++jumps > 64) {
                    throw new IndexOutOfBoundsException();
                }
                int target = u16(message, length, p) & 0x3FFF;
                // Only the first pointer sets where the caller's name ends, two bytes past it;
                // later hops move only the read position.
                if (!jumped) {
                    position[0] = p + 2;
                    jumped = true;
                }
                p = target;
                continue;
            }
            if (p + 1 + size > length) {
                throw new IndexOutOfBoundsException();
            }
            name.append(name.length() > 0 ? "." : "").append(new String(message, p + 1, size, StandardCharsets.UTF_8));
            p += 1 + size;
        }
        // Without any pointer, the name ends just after its zero byte.
        if (!jumped) {
            position[0] = p;
        }
        return name.toString();
    }
}
