package model;

/**
 * A TCP port entry of the port list; id is the key in the ports map and table.
 */
public class Port
{
    public int id;
    private final int number;
    private String name;
    private String description;

    public Port(int number, String name, String description)
    {
        this.number = number;
        this.name = name;
        this.description = description;
    }

    public int getNumber()
    {
        return number;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }
}
