// Stand-in for the app server (part of stubs/server): one area's route handlers.
package me.dalretia.server;

/** An area's handlers; {@link #register} puts them into the server's route table. */
public interface Routes {

    /** Answers a request: a value (sent as the data of the {code,msg,data} envelope), or {@link Raw}. */
    interface Handler {
        Object handle(Req r) throws Exception;
    }

    /** Calls {@code server.route(path, handler)} for each ApiService path of the area. */
    void register(ApiServer server);

    /** A failure the app reads from the envelope: code != 0 with msg (HTTP 200). */
    class ApiError extends RuntimeException {
        public final int code;

        public ApiError(int code, String msg) {
            super(msg);
            this.code = code;
        }

        public ApiError(String msg) {
            this(1, msg);
        }
    }

    /** A failure sent as an HTTP status (401: no/bad/expired token), body still an envelope. */
    class HttpError extends RuntimeException {
        public final int status;

        public HttpError(int status, String msg) {
            super(msg);
            this.status = status;
        }
    }

    /** An answer sent as it is, not wrapped in the envelope. */
    class Raw {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Raw(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Raw json(String json) {
            return new Raw(200, "application/json; charset=utf-8", json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
    }
}
