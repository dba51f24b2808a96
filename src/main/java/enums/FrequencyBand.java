package enums;

public enum FrequencyBand
{
    GHz24,
    GHz5,
    GHz6
}
