/*
 * Two IP versions, v4 and v6, with ordinals 0 and 1.
 */
package types;

public enum IpVersion
{
    v4,
    v6
}
