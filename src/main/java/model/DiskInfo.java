package model;

/**
 * Free and total space of one disk, in unit ("GB" or "MB").
 */
public class DiskInfo
{
    private final String name;
    private final Double free;
    private final Double total;
    private final String unit;

    public DiskInfo(String name, double free, double total, String unit)
    {
        this.name = name;
        this.free = free;
        this.total = total;
        this.unit = unit;
    }

    public String getName()
    {
        return name;
    }

    public Double getTotal()
    {
        return total;
    }

    public Double getFree()
    {
        return free;
    }

    public String getUnit()
    {
        return unit;
    }
}
