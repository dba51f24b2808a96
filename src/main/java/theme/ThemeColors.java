/*
 * Plain container of public mutable ints for the current theme, with no constructor and no logic.
 * Every field is 0 until the code that builds it assigns a value, and readers take whatever was
 * set. The first group holds ARGB colour values; the fields from itemBackgroundResource on hold
 * resource ids instead.
 */
package theme;

/**
 * The colours (ARGB) and drawable/colour resource ids of the current theme and style, built by
 * AppComponent.getThemeColors().
 */
public class ThemeColors
{
    public int primaryColor;
    public int primaryDarkColor;
    public int accentColor;
    public int backgroundColor;
    public int textColor;
    public int textColorSecondary;
    public int titleTextColor;
    public int labelTextColor;
    public int valueTextColor;
    public int secondaryValueColor;
    public int messageTextColor;
    public int hintTextColor;
    public int iconColor;
    public int dividerColor;
    public int cardColor;
    public int tabTextColor;
    public int selectedTabTextColor;
    public int buttonTextColor;
    public int editModeColor;
    public int headerColor;
    public int highlightColor;
    public int offlineColor;
    public int offlineDarkColor;
    public int overlayColor;
    public int progressColor;
    public int sectionBackgroundColor;
    public int menuBackgroundColor;
    public int modemBackgroundColor;
    public int activeTextColor;
    public int inactiveTextColor;
    public int lineColor;
    public int colorError;

    /**
     * Resource ids start here. These must be resolved through Resources before use and cannot be
     * drawn as colours directly.
     */
    public int itemBackgroundResource;
    public int dialogBackgroundResource;
    public int editTextBackground;
    public int accentColorResource;
    public int badgeBackground;
    public int selectedIconBackground;
    public int selectedIconBackgroundOffline;
    public int panelBackground;
}
