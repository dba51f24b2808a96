package model;

/**
 * One line of ping output.
 */
public class PingResult
{
    private final String from;
    private final String time;
    private final String sequence;
    private final String result;
    private final boolean success;

    public PingResult(String from, String time, String sequence, String result, boolean success)
    {
        this.from = from;
        this.time = time;
        this.sequence = sequence;
        this.result = result;
        this.success = success;
    }

    public String getFrom()
    {
        return from;
    }

    public String getTime()
    {
        return time;
    }

    public String getSequence()
    {
        return sequence;
    }

    public String getResult()
    {
        return result;
    }

    public boolean isSuccess()
    {
        return success;
    }
}
