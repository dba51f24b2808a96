package r1;

public enum ChannelBand
{
    Low1,
    Middle,
    Upper3
}
