/*
 * Holds one server entry's fields; latency stays -1 until a probe succeeds.
 */
package app.model;

public class ServerInfo {
    public String lineId, title, url;
    public boolean recommended;
    public int kind;
    public long latency = -1L;
}
