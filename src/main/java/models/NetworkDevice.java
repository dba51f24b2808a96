/*
 * Mutable record of one device on a network, tied to it by networkId. Besides names, vendor, notes
 * and NetBIOS data, it carries the SSH and Wake-on-LAN connection settings, whose ports start at
 * the defaults 22 and 9. The IP helpers all read the first entry of ipAddresses, so that list must
 * be non-empty before any of them is called. getDefaultName picks a display name from the
 * detected, mDNS and host names in a fixed order.
 */
package models;

import java.io.File;
import java.util.List;

/**
 * A device found on (or added to) a network. deviceType: 0 normal, 1 this Android device, 2 other
 * monitorable device. The WoL ports 9 and SSH ports 22 are the "unset" values.
 */
public class NetworkDevice
{
    private long id;
    private long networkId;
    private List<String> ipAddresses;
    private String macAddress;
    private int deviceType;
    private int iconType = 19;
    private String vendor;
    private String customName;
    private String detectedName;
    private String mdnsName;
    private String mdnsInfo;
    private String hostName;
    private String notes;
    private String netBiosName;
    private String netBiosDomain;
    /**
     * Null until set. online, by contrast, starts as Boolean.FALSE, so only monitored can be null
     * on a new object.
     */
    private Boolean monitored;
    private Boolean online = Boolean.FALSE;
    private String sshUsername;
    private String sshPassword;
    private String sshLocalIpAddress;
    private int sshLocalPort = 22;
    private String internetIpAddress;
    private int sshInternetPort = 22;
    private String wolLocalIpAddress;
    private int wolLocalPort = 9;
    private int wolInternetPort = 9;
    private File keyFile;
    /**
     * -1 until setKeyIndex stores a real index.
     */
    private int keyIndex = -1;

    /**
     * Keeps the given list itself rather than a copy. Callers that later add or remove addresses
     * change this device's view of them, and a fixed-size list makes such changes fail.
     */
    public NetworkDevice(int iconType, List<String> ipAddresses, String macAddress, long networkId)
    {
        this.iconType = iconType;
        this.ipAddresses = ipAddresses;
        this.macAddress = macAddress;
        this.networkId = networkId;
    }

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public long getNetworkId()
    {
        return networkId;
    }

    public void setNetworkId(long networkId)
    {
        this.networkId = networkId;
    }

    public List<String> getIpAddresses()
    {
        return ipAddresses;
    }

    /**
     * The first address up to and including its last '.' or ':' ("192.168.1.").
     */
    public String getIpAddressFirstPart()
    {
        // Throws IndexOutOfBoundsException when the list is empty.
        String ip = ipAddresses.get(0);
        return ip.substring(0, splitIndex(ip));
    }

    /**
     * The rest of the first address after getIpAddressFirstPart ("23").
     */
    public String getIpAddressLastPart()
    {
        // Example: for "fe80::1", splitIndex returns 6, so this returns "1" and the first part is
        // "fe80::".
        String ip = ipAddresses.get(0);
        return ip.substring(splitIndex(ip));
    }

    private static int splitIndex(String ip)
    {
        return Math.max(ip.lastIndexOf('.'), ip.lastIndexOf(':')) + 1;
    }

    /**
     * The first IPv4 address as four big-endian bytes.
     */
    public byte[] getIpBytes()
    {
        byte[] bytes = new byte[4];
        // A dotted-decimal string yields four parts. An address without dots, such as IPv6 text,
        // yields a single part that parseInt rejects with NumberFormatException.
        String[] parts = ipAddresses.get(0).split("\\.");
        // Fewer than four parts leave the remaining bytes 0, and parts beyond the fourth are
        // ignored.
        for (int i = 0; i < 4 && i < parts.length; i++)
        {
            // The cast keeps only the low eight bits, so 192 is stored as (byte) -64 with the same
            // bit pattern. Values above 255 wrap silently, and non-numeric text throws.
            bytes[i] = (byte) Integer.parseInt(parts[i]);
        }
        return bytes;
    }

    public String getMacAddress()
    {
        return macAddress;
    }

    public void setMacAddress(String macAddress)
    {
        this.macAddress = macAddress;
    }

    public int getDeviceType()
    {
        return deviceType;
    }

    public void setDeviceType(int deviceType)
    {
        this.deviceType = deviceType;
    }

    public int getIconType()
    {
        return iconType;
    }

    public void setIconType(int iconType)
    {
        this.iconType = iconType;
    }

    public String getVendor()
    {
        return vendor;
    }

    public void setVendor(String vendor)
    {
        this.vendor = vendor;
    }

    public String getCustomName()
    {
        return customName;
    }

    public void setCustomName(String customName)
    {
        this.customName = customName;
    }

    /**
     * The detected name, else the mDNS name, else the host name (the list's order after the
     * custom name).
     */
    public String getDefaultName()
    {
        // An empty detected or mDNS name is skipped just like null.
        if (detectedName != null && !detectedName.isEmpty())
        {
            return detectedName;
        }
        if (mdnsName != null && !mdnsName.isEmpty())
        {
            return mdnsName;
        }
        // The host name is returned without any check, so the result can still be null or empty.
        return hostName;
    }

    public String getDetectedName()
    {
        return detectedName;
    }

    public void setDetectedName(String detectedName)
    {
        this.detectedName = detectedName;
    }

    public String getMdnsName()
    {
        return mdnsName;
    }

    public void setMdnsName(String mdnsName)
    {
        this.mdnsName = mdnsName;
    }

    public String getMdnsInfo()
    {
        return mdnsInfo;
    }

    public void setMdnsInfo(String mdnsInfo)
    {
        this.mdnsInfo = mdnsInfo;
    }

    public String getHostName()
    {
        return hostName;
    }

    public void setHostName(String hostName)
    {
        this.hostName = hostName;
    }

    public String getNotes()
    {
        return notes;
    }

    public void setNotes(String notes)
    {
        this.notes = notes;
    }

    public String getNetBiosName()
    {
        return netBiosName;
    }

    public void setNetBiosName(String netBiosName)
    {
        this.netBiosName = netBiosName;
    }

    public String getNetBiosDomain()
    {
        return netBiosDomain;
    }

    public void setNetBiosDomain(String netBiosDomain)
    {
        this.netBiosDomain = netBiosDomain;
    }

    public Boolean getMonitored()
    {
        return monitored;
    }

    public void setMonitored(Boolean monitored)
    {
        this.monitored = monitored;
    }

    public Boolean getOnline()
    {
        return online;
    }

    public void setOnline(Boolean online)
    {
        this.online = online;
    }

    public String getSshUsername()
    {
        return sshUsername;
    }

    public void setSshUsername(String sshUsername)
    {
        this.sshUsername = sshUsername;
    }

    public String getSshPassword()
    {
        return sshPassword;
    }

    public void setSshPassword(String sshPassword)
    {
        this.sshPassword = sshPassword;
    }

    public String getSshLocalIpAddress()
    {
        return sshLocalIpAddress;
    }

    public void setSshLocalIpAddress(String sshLocalIpAddress)
    {
        this.sshLocalIpAddress = sshLocalIpAddress;
    }

    public int getSshLocalPort()
    {
        return sshLocalPort;
    }

    public void setSshLocalPort(int sshLocalPort)
    {
        this.sshLocalPort = sshLocalPort;
    }

    public String getInternetIpAddress()
    {
        return internetIpAddress;
    }

    public void setInternetIpAddress(String internetIpAddress)
    {
        this.internetIpAddress = internetIpAddress;
    }

    public int getSshInternetPort()
    {
        return sshInternetPort;
    }

    public void setSshInternetPort(int sshInternetPort)
    {
        this.sshInternetPort = sshInternetPort;
    }

    public String getWolLocalIpAddress()
    {
        return wolLocalIpAddress;
    }

    public void setWolLocalIpAddress(String wolLocalIpAddress)
    {
        this.wolLocalIpAddress = wolLocalIpAddress;
    }

    public int getWolLocalPort()
    {
        return wolLocalPort;
    }

    public void setWolLocalPort(int wolLocalPort)
    {
        this.wolLocalPort = wolLocalPort;
    }

    public int getWolInternetPort()
    {
        return wolInternetPort;
    }

    public void setWolInternetPort(int wolInternetPort)
    {
        this.wolInternetPort = wolInternetPort;
    }

    public File getKeyFile()
    {
        return keyFile;
    }

    public void setKeyFile(File keyFile)
    {
        this.keyFile = keyFile;
    }

    public int getKeyIndex()
    {
        return keyIndex;
    }

    public void setKeyIndex(int keyIndex)
    {
        this.keyIndex = keyIndex;
    }
}
