package model;

/**
 * The declaration order is the stored themeIndex.
 */
public enum ThemeType
{
    Orange,
    Pink,
    Blue,
    Teal
}
