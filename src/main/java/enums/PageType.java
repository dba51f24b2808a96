package enums;

public enum PageType
{
    Main,
    LinearLayout
}
