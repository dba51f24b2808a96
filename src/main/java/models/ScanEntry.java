/*
 * Parcelable holder for one Wi-Fi scan result. Next to the platform ScanResult it stores the
 * derived channel, band, and start, center and end frequencies, plus a second lower edge, center
 * and upper edge. Setters fill it in; nothing in this class computes or checks these values.
 * writeToParcel and the Parcel constructor must read and write exactly the same fields in the same
 * order, because a Parcel carries no field names.
 */
package models;

import android.net.wifi.ScanResult;
import android.os.Parcel;
import android.os.Parcelable;

import enums.FrequencyBand;

/**
 * One Wi-Fi scan result with its channel, band and occupied frequency range (MHz). Passed to the
 * details screen as the extra "wifiNetwork".
 */
public class ScanEntry implements Parcelable
{
    private int channel;
    private FrequencyBand band;
    private ScanResult scanResult;
    private int startFrequency;
    private int centerFrequency;
    private int endFrequency;
    private int secondLowerEdge;
    private int secondCenter;
    private int secondUpperEdge;

    public ScanEntry()
    {
    }

    protected ScanEntry(Parcel in)
    {
        channel = in.readInt();
        int bandOrdinal = in.readInt();
        // Turns the stored ordinal back into a constant. -1 restores null. This only works while
        // writer and reader share the same FrequencyBand constant order, and an ordinal beyond
        // values() would throw ArrayIndexOutOfBoundsException.
        band = bandOrdinal < 0 ? null : FrequencyBand.values()[bandOrdinal];
        // Passing ScanResult's class loader lets the parcel instantiate the platform class when
        // unmarshalling.
        scanResult = in.readParcelable(ScanResult.class.getClassLoader());
        startFrequency = in.readInt();
        centerFrequency = in.readInt();
        endFrequency = in.readInt();
        secondLowerEdge = in.readInt();
        secondCenter = in.readInt();
        secondUpperEdge = in.readInt();
    }

    /**
     * Android finds this field by reflection when it unparcels the object, so it must stay public
     * static final and named CREATOR.
     */
    public static final Creator<ScanEntry> CREATOR = new Creator<ScanEntry>()
    {
        @Override
        public ScanEntry createFromParcel(Parcel in)
        {
            return new ScanEntry(in);
        }

        @Override
        public ScanEntry[] newArray(int size)
        {
            return new ScanEntry[size];
        }
    };

    @Override
    public int describeContents()
    {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The write order here must match the read order in the Parcel constructor field for
        // field.
        dest.writeInt(channel);
        // Ordinals are never negative, so -1 is free to mark a missing band.
        dest.writeInt(band == null ? -1 : band.ordinal());
        dest.writeParcelable(scanResult, flags);
        dest.writeInt(startFrequency);
        dest.writeInt(centerFrequency);
        dest.writeInt(endFrequency);
        dest.writeInt(secondLowerEdge);
        dest.writeInt(secondCenter);
        dest.writeInt(secondUpperEdge);
    }

    public int getChannel()
    {
        return channel;
    }

    public void setChannel(int channel)
    {
        this.channel = channel;
    }

    public FrequencyBand getBand()
    {
        return band;
    }

    public void setBand(FrequencyBand band)
    {
        this.band = band;
    }

    public ScanResult getScanResult()
    {
        return scanResult;
    }

    public void setScanResult(ScanResult scanResult)
    {
        this.scanResult = scanResult;
    }

    public int getStartFrequency()
    {
        return startFrequency;
    }

    public void setStartFrequency(int startFrequency)
    {
        this.startFrequency = startFrequency;
    }

    public int getCenterFrequency()
    {
        return centerFrequency;
    }

    public void setCenterFrequency(int centerFrequency)
    {
        this.centerFrequency = centerFrequency;
    }

    public int getEndFrequency()
    {
        return endFrequency;
    }

    public void setEndFrequency(int endFrequency)
    {
        this.endFrequency = endFrequency;
    }

    public int getSecondLowerEdge()
    {
        return secondLowerEdge;
    }

    public void setSecondLowerEdge(int secondLowerEdge)
    {
        this.secondLowerEdge = secondLowerEdge;
    }

    public int getSecondCenter()
    {
        return secondCenter;
    }

    public void setSecondCenter(int secondCenter)
    {
        this.secondCenter = secondCenter;
    }

    public int getSecondUpperEdge()
    {
        return secondUpperEdge;
    }

    public void setSecondUpperEdge(int secondUpperEdge)
    {
        this.secondUpperEdge = secondUpperEdge;
    }
}
