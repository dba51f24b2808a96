package enums;

public enum ConnectionType
{
    NoConnection,
    Mobile,
    Wifi,
    Tethering
}
