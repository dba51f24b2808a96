package enums;

public enum OperatingSystem
{
    Windows,
    Linux,
    Mac,
    VMWare,
    Unknown
}
