package com.galsaren.app;

/**
 * What a local HTTP handler is told about the request besides the request itself.
 */
public class RequestContext {
    // TODO(issue 5)
}
