/*
 * Stand-in for the app's API server, which can't be had: one parsed request.
 */
package apistub;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The parameters of a request: the query string, a UTF-8 form body, or a multipart body (text
 * parts as parameters, file parts as uploads). The login token comes from the form field or the
 * header "token"; the server fills in the user it belongs to.
 */
final class Request {

    private static final Pattern NAME = Pattern.compile("(?<!file)name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");
    private static final Pattern PART_TYPE = Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)");

    /** One uploaded file part. */
    static final class Upload {
        final String filename;
        final String contentType;
        final byte[] bytes;

        Upload(String filename, String contentType, byte[] bytes) {
            this.filename = filename;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    final String path;
    final Map<String, String> params = new HashMap<>();
    final Map<String, Upload> files = new HashMap<>();
    String token;
    /** The raw headers "token" and "sign", in which the game SDK sends its common parameters. */
    private final String tokenHeader;
    private final String sign;
    /** The game SDK's common parameters (uuid, token, appKey, apiVer, gamePlatform); empty for the app's requests. */
    JSONObject sdk = new JSONObject();
    /** The logged-in user, or null; set by the server before the handler runs. */
    User user;

    private Request(HttpExchange exchange) throws IOException {
        path = exchange.getRequestURI().getPath();
        parseForm(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/")) {
            Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
            if (boundary.find()) {
                parseMultipart(body, boundary.group(1));
            }
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8));
        }
        String header = exchange.getRequestHeaders().getFirst("token");
        String field = params.get("token");
        token = field != null && !field.isEmpty() ? field : header;
        tokenHeader = header;
        sign = exchange.getRequestHeaders().getFirst("sign");
    }

    /**
     * For the game SDK: opens its header parameters, whose login token then stands for the
     * header (a token form field still wins); a request whose headers don't open has no token.
     */
    void openSdkHeader(Envelope envelope) {
        JSONObject opened = envelope.open(tokenHeader, sign);
        if (opened != null) {
            sdk = opened;
        }
        String field = params.get("token");
        token = field != null && !field.isEmpty() ? field : sdk.getString("token");
    }

    static Request read(HttpExchange exchange) throws IOException {
        return new Request(exchange);
    }

    /** The parameter, or "" when absent. */
    String get(String name) {
        String value = params.get(name);
        return value == null ? "" : value.trim();
    }

    /** The parameter; a request without it is refused. */
    String need(String name) throws Reply.Fault {
        String value = get(name);
        if (value.isEmpty()) {
            throw new Reply.Fault("缺少参数 " + name);
        }
        return value;
    }

    int getInt(String name, int fallback) throws Reply.Fault {
        String value = get(name);
        if (value.isEmpty()) {
            return fallback;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new Reply.Fault("参数 " + name + " 不是数字");
        }
    }

    private void put(String name, String value) {
        String old = params.get(name);
        if (old == null || old.isEmpty()) {
            params.put(name, value);
        }
    }

    private void parseForm(String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private void parseMultipart(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                return;
            }
            int next = indexOf(body, delimiter, start);
            int headEnd = indexOf(body, blank, start);
            if (next < 0 || headEnd < 0 || headEnd > next) {
                return;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headEnd + blank.length, Math.max(headEnd + blank.length, next - 2));
            Matcher name = NAME.matcher(head);
            Matcher filename = FILENAME.matcher(head);
            if (name.find()) {
                if (filename.find()) {
                    Matcher type = PART_TYPE.matcher(head);
                    files.put(name.group(1), new Upload(filename.group(1),
                            type.find() ? type.group(1).trim() : "application/octet-stream", data));
                } else {
                    put(name.group(1), new String(data, StandardCharsets.UTF_8));
                }
            }
            at = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
