package enums;

public enum ScanFilter
{
    All,
    MAC,
    IP,
    None
}
