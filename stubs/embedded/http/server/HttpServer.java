/*
 * Replacement for the outside embedded HTTP server (TODO issue 5).
 */
package embedded.http.server;

public class HttpServer {
    public static class Request {
    }

    public static class Response {
    }
}
