package enums;

public enum FileType
{
    None,
    Import,
    Restore
}
