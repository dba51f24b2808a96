package model;

/**
 * Running statistics of one ping session. transmitted and received start at 0; the rest is null
 * until known.
 */
public class PingStats
{
    private Integer transmitted = 0;
    private Integer received = 0;
    private Integer loss;
    private Integer time;
    private Integer errors;
    private Double min;
    private Double max;
    private Double avg;
    private Double stdDev;

    public Integer getTransmitted()
    {
        return transmitted;
    }

    public void setTransmitted(Integer transmitted)
    {
        this.transmitted = transmitted;
    }

    public Integer getReceived()
    {
        return received;
    }

    public void setReceived(Integer received)
    {
        this.received = received;
    }

    public Integer getLoss()
    {
        return loss;
    }

    public void setLoss(int loss)
    {
        this.loss = loss;
    }

    public Integer getTime()
    {
        return time;
    }

    public void setTime(int time)
    {
        this.time = time;
    }

    public Integer getErrors()
    {
        return errors;
    }

    public void setErrors(Integer errors)
    {
        this.errors = errors;
    }

    public Double getMin()
    {
        return min;
    }

    public void setMin(Double min)
    {
        this.min = min;
    }

    public Double getMax()
    {
        return max;
    }

    public void setMax(Double max)
    {
        this.max = max;
    }

    public Double getAvg()
    {
        return avg;
    }

    public void setAvg(Double avg)
    {
        this.avg = avg;
    }

    public Double getStdDev()
    {
        return stdDev;
    }

    public void setStdDev(Double stdDev)
    {
        this.stdDev = stdDev;
    }
}
