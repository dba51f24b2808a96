package interfaces;

import java.io.IOException;
import java.net.InetAddress;

public interface HostNameResolver
{
    /**
     * Returns at least three slots ([0] name, [2] info), or null when nothing was found.
     */
    String[] resolve(InetAddress address) throws IOException;

    void close();
}
