package com.galsaren.app;

/**
 * What a local HTTP handler is told about the request besides the request itself.
 */
public class RequestContext {
    /** The prefix the handler was registered under. */
    public final String uriPrefix;
    /** The request's whole path; the handler's request holds the part after the prefix. */
    public final String uri;

    public RequestContext(String uriPrefix, String uri) {
        this.uriPrefix = uriPrefix;
        this.uri = uri;
    }
}
