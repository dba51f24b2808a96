package models;

import java.util.List;

/**
 * This phone (deviceType 1).
 */
public class AndroidDevice extends NetworkDevice
{
    private final String modelCode;
    private final String buildVersion;
    private final String androidVersion;
    private final String sdkVersion;
    private final String displayName;
    private String alias;

    public AndroidDevice(int iconType, List<String> ipAddresses, String macAddress, long networkId, String modelCode, String buildVersion, String androidVersion, String sdkVersion, String displayName)
    {
        super(iconType, ipAddresses, macAddress, networkId);
        setDeviceType(1);
        this.modelCode = modelCode;
        this.buildVersion = buildVersion;
        this.androidVersion = androidVersion;
        this.sdkVersion = sdkVersion;
        this.displayName = displayName;
    }

    public String getModelCode()
    {
        return modelCode;
    }

    public String getBuildVersion()
    {
        return buildVersion;
    }

    public String getAndroidVersion()
    {
        return androidVersion;
    }

    public String getSdkVersion()
    {
        return sdkVersion;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public String getAlias()
    {
        return alias;
    }

    public void setAlias(String alias)
    {
        this.alias = alias;
    }
}
