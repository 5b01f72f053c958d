package com.galsaren.app;

/**
 * What a local HTTP handler is told about the request besides the request itself (whose path is the
 * part after the prefix).
 */
public class RequestContext {
    /** The prefix the handler was registered under. */
    public final String uriPrefix;

    public RequestContext(String uriPrefix) {
        this.uriPrefix = uriPrefix;
    }
}
