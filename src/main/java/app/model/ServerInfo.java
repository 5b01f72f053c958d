package app.model;

public class ServerInfo {
    public String name, title, url;
    public boolean enabled;
    public int kind;
    /**
     * Stays -1 until a probe succeeds, and is reset to -1 after a failed probe.
     */
    public long latency = -1L;
}
