/*
 * Stand-in for the app's API server, which can't be had: one handler's answer.
 */
package apistub;

/**
 * What a handler answers: reCode, reMsg, the payload (null for errors and bare
 * acknowledgements) and, for login and registration, a token for the "token" response header.
 */
final class Reply {

    static final int OK = 200;
    static final int BAD_REQUEST = 400;
    static final int NOT_LOGGED_IN = 401;
    static final int LOGIN_EXPIRED = 402;
    static final int NOT_FOUND = 404;
    static final int SERVER_ERROR = 500;

    final int code;
    final String msg;
    final Object data;
    String token;

    private Reply(int code, String msg, Object data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    static Reply ok(Object data) {
        return new Reply(OK, "成功", data);
    }

    static Reply ack(String msg) {
        return new Reply(OK, msg, null);
    }

    static Reply error(int code, String msg) {
        return new Reply(code, msg, null);
    }

    Reply withToken(String token) {
        this.token = token;
        return this;
    }

    /** Thrown by a handler to refuse a request; the message is shown to the user. */
    static final class Fault extends Exception {
        final int code;

        Fault(String message) {
            this(BAD_REQUEST, message);
        }

        Fault(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
