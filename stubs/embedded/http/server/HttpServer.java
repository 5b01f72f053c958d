/*
 * Replacement for the outside embedded HTTP server that ResourceCache runs on loopback: hands on to
 * NanoHTTPD (org.nanohttpd:nanohttpd, from Maven Central).
 */
package embedded.http.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import fi.iki.elonen.NanoHTTPD;

public class HttpServer {
    /** Answers every request the server receives. */
    public interface Handler {
        Response serve(Request request);
    }

    private final NanoHTTPD server;

    public HttpServer(String host, int port, Handler handler) {
        this.server = new NanoHTTPD(host, port) {
            @Override
            public NanoHTTPD.Response serve(IHTTPSession session) {
                return handler.serve(new Request(session.getUri())).response;
            }
        };
    }

    public void start() throws IOException {
        this.server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
    }

    public int getListeningPort() {
        return this.server.getListeningPort();
    }

    public static String getMimeType(String name) {
        return NanoHTTPD.getMimeTypeForFile(name);
    }

    public static class Request {
        private final String uri;

        public Request(String uri) {
            this.uri = uri;
        }

        public String getUri() {
            return this.uri;
        }
    }

    public static class Response {
        final NanoHTTPD.Response response;

        private Response(NanoHTTPD.Response response) {
            this.response = response;
        }

        /** The file with its MIME type, or 404 when there is no such file. */
        public static Response newFileResponse(File file) {
            if (file.isFile()) {
                try {
                    return new Response(NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK,
                            getMimeType(file.getName()), new FileInputStream(file), file.length()));
                } catch (IOException e) {
                }
            }
            return notFound();
        }

        public static Response notFound() {
            return new Response(NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND,
                    NanoHTTPD.MIME_PLAINTEXT, "Not Found"));
        }
    }
}
