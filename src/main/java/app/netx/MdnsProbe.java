/*
 * Asks a device for its mDNS name by sending one query straight to the device and waiting until a
 * deadline for the answer. resolve opens a fresh socket under the object's lock and hands it to
 * ReverseDnsProbe.query, and a timeout becomes null. close uses the same lock, so another thread
 * can call it to drop a pending query.
 */
package app.netx;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * Asks the device itself for its name: a PTR question for its address sent to its mDNS port
 * 5353 (a one-shot "legacy unicast" query, answered to our port). result[0] is the .local name,
 * result[2] any TXT/HINFO text in the answer; null when nothing comes within the timeout.
 */
public class MdnsProbe implements interfaces.HostNameResolver {
    private final int timeoutMs;
    private DatagramSocket socket;

    public MdnsProbe(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    @Override
    public String[] resolve(InetAddress address) throws IOException {
        DatagramSocket querySocket;
        synchronized (this) {
            // Any socket left from an earlier call is closed first, so each probe holds at most
            // one open socket.
            close();
            socket = new DatagramSocket();
            querySocket = socket;
        }
        try {
            return ReverseDnsProbe.query(querySocket, address, 5353, address, false, System.currentTimeMillis() + timeoutMs);
        } catch (SocketTimeoutException ex) {
            return null;
        }
    }

    @Override
    public synchronized void close() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }
}
