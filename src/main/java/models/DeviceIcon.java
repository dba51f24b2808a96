/*
 * Immutable value pairing an icon's numeric type with a drawable resource id and a display label;
 * the constructor sets all three and nothing changes them afterwards.
 */
package models;

/**
 * An icon a device can show: its type (0-151 except 80), drawable and label.
 */
public class DeviceIcon
{
    private final int type;
    private final int resourceId;
    private final String label;

    public DeviceIcon(int type, int resourceId, String label)
    {
        this.type = type;
        this.resourceId = resourceId;
        this.label = label;
    }

    public int getType()
    {
        return type;
    }

    public int getResourceId()
    {
        return resourceId;
    }

    public String getLabel()
    {
        return label;
    }
}
