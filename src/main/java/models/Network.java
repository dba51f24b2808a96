/*
 * Mutable bean for one network. It holds identity (id, name, alias, type), addressing (netmask,
 * gateway, two DNS entries, external IP), the BSSID map, a device count and the selected,
 * connected and notification flags. Callers build it with the no-arg constructor and fill it in
 * through setters, none of which validate. The getters return the stored references as they are,
 * so the map given to setMacAddresses is the same one later read through getMacAddresses.
 */
package models;

import java.util.Map;

/**
 * A network the phone is or was on. type is one of "Not connected to a wifi or mobile network",
 * "Mobile data", "Wireless network" or "Network inserted manually"; macAddresses maps BSSID to
 * value.
 */
public class Network
{
    /**
     * Stays 0 until setId is called, for example with the id the database returns when the network
     * is added.
     */
    private long id;
    private String name;
    private String type;
    private String alias;
    private int deviceCount;
    private String netmask;
    private Map<String, String> macAddresses;
    private boolean selected;
    private boolean connected;
    /**
     * A boxed Boolean, so null (never set) is a third state alongside true and false.
     */
    private Boolean notificationsEnabled;
    private String externalIp;
    /**
     * Kept separately from externalIp, so this flag and the address string can disagree unless
     * callers update both.
     */
    private boolean externalIpAvailable;
    /**
     * Starts at -1, so a network whose frequency is never set reads as having none under the rule
     * on getFrequency.
     */
    private int frequency = -1;
    private String gateway;
    private String dns;
    private String alternateDns;

    public Network()
    {
    }

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getAlias()
    {
        return alias;
    }

    public void setAlias(String alias)
    {
        this.alias = alias;
    }

    public int getDeviceCount()
    {
        return deviceCount;
    }

    public void setDeviceCount(int deviceCount)
    {
        this.deviceCount = deviceCount;
    }

    public String getNetmask()
    {
        return netmask;
    }

    public void setNetmask(String netmask)
    {
        this.netmask = netmask;
    }

    public Map<String, String> getMacAddresses()
    {
        return macAddresses;
    }

    /**
     * Stores the caller's map itself. Later changes to that map show through getMacAddresses.
     */
    public void setMacAddresses(Map<String, String> macAddresses)
    {
        this.macAddresses = macAddresses;
    }

    public boolean getSelected()
    {
        return selected;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }

    public boolean isConnected()
    {
        return connected;
    }

    public void setConnected(boolean connected)
    {
        this.connected = connected;
    }

    public Boolean getNotificationsEnabled()
    {
        return notificationsEnabled;
    }

    public void setNotificationsEnabled(Boolean notificationsEnabled)
    {
        this.notificationsEnabled = notificationsEnabled;
    }

    public String getExternalIp()
    {
        return externalIp;
    }

    public void setExternalIp(String externalIp)
    {
        this.externalIp = externalIp;
    }

    public boolean isExternalIpAvailable()
    {
        return externalIpAvailable;
    }

    public void setExternalIpAvailable(boolean externalIpAvailable)
    {
        this.externalIpAvailable = externalIpAvailable;
    }

    /**
     * MHz; below 0 when there is none.
     */
    public int getFrequency()
    {
        return frequency;
    }

    public void setFrequency(int frequency)
    {
        this.frequency = frequency;
    }

    public String getGateway()
    {
        return gateway;
    }

    public void setGateway(String gateway)
    {
        this.gateway = gateway;
    }

    public String getDns()
    {
        return dns;
    }

    public void setDns(String dns)
    {
        this.dns = dns;
    }

    public String getAlternateDns()
    {
        return alternateDns;
    }

    public void setAlternateDns(String alternateDns)
    {
        this.alternateDns = alternateDns;
    }

    /**
     * The password is the only SSH credential the device Settings tab stores.
     */
    public boolean usesSavedPassword()
    {
        // Returns true unconditionally and reads no field.
        return true;
    }
}
