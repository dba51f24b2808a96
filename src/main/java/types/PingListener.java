package types;

public enum PingListener
{
    v4,
    v6
}
