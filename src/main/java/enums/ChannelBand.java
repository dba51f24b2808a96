package enums;

public enum ChannelBand
{
    Low1,
    Middle,
    Upper3
}
