/*
 * Stand-in for the app's API server, which can't be had. It speaks the app's protocol (form
 * POSTs, a login token, replies in the RSA + 3DES envelope) on 127.0.0.1, keeps its state in
 * memory and does the work from its inputs; content the app cannot create comes from seed.json.
 */
package apistub;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Start with {@code new ApiServer().start(0)} (0 picks a free port) and point the app's settings
 * api.baseUrl / sdk.baseUrl at {@link #baseUrl()} and server.publicKey at
 * {@link #publicKeyBase64()}; or run {@code main} with a port. Paths under /app/, /community/
 * and /sdk/ answer HTTP 200 in the envelope (reCode 404 for a path no area serves yet); GET
 * /files/ serves placeholder images (/files/ph/name.png), uploads and the download packages
 * (/files/apk/name.apk, see ApkFiles); the /stub/ paths are for
 * tests and are never called by the app.
 */
public final class ApiServer {

    /** The seed: on the class path as apistub/seed.json, else the file in the source tree. */
    static final String SEED_RESOURCE = "seed.json";
    static final String SEED_FILE = "stubs/server/apistub/seed.json";

    private HttpServer http;
    private ExecutorService executor;
    private Envelope envelope;
    private Store store;
    private ApkFiles apks;
    private final Routes routes = new Routes();

    /** Starts on 127.0.0.1:port (0 = a free port) and returns the port. */
    public synchronized int start(int port) throws Exception {
        envelope = new Envelope();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        store = new Store(readSeed(), "http://127.0.0.1:" + http.getAddress().getPort());
        new ConfigArea(store).register(routes);
        new UserArea(store).register(routes);
        new GameArea(store).register(routes);
        new CommentArea(store).register(routes);
        new PostArea(store).register(routes);
        new TradeArea(store).register(routes);
        new DetailArea(store).register(routes);
        new SdkArea(store).register(routes);
        new SearchArea(store).register(routes);
        apks = new ApkFiles(store);
        new WalletArea(store).register(routes);
        new WelfareArea(store).register(routes);
        new MineArea(store).register(routes);
        http.createContext("/", this::handle);
        // A thread for each open request: package downloads, served slowly, keep theirs for seconds.
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.start();
        return http.getAddress().getPort();
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** http://127.0.0.1:port, the base URL for both of the app's HTTP stacks. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** The state, for tests (package apistub) that play a party the server trusts, e.g. a payment provider. */
    Store store() {
        return store;
    }

    /** The server's RSA public key, Base64 of X.509 DER. */
    public String publicKeyBase64() {
        return envelope.publicKeyBase64();
    }

    private static String readSeed() throws IOException {
        try (InputStream in = ApiServer.class.getResourceAsStream(SEED_RESOURCE)) {
            if (in != null) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        Path file = Paths.get(System.getProperty("apistub.seed", SEED_FILE));
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/stub/")) {
                hook(exchange, path);
            } else if (path.startsWith("/files/") || path.startsWith("/guide/")) {
                file(exchange, path);
            } else if (path.startsWith("/app/") || path.startsWith("/community/") || path.startsWith("/sdk/")) {
                Request req = Request.read(exchange);
                if (path.startsWith("/sdk/")) {
                    req.openSdkHeader(envelope);
                }
                Reply reply;
                String body;
                synchronized (store) {
                    reply = dispatch(req);
                    body = envelope.wrap(reply);
                }
                if (reply.token != null) {
                    exchange.getResponseHeaders().set("token", reply.token);
                }
                send(exchange, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private Reply dispatch(Request req) {
        Routes.Handler handler = routes.login.get(req.path);
        boolean needsLogin = handler != null;
        if (handler == null) {
            handler = routes.open.get(req.path);
        }
        if (handler == null) {
            return Reply.error(Reply.NOT_FOUND, "接口不存在: " + req.path);
        }
        req.user = store.userForToken(req.token);
        if (needsLogin && req.user == null) {
            return store.tokenExpired(req.token)
                    ? Reply.error(Reply.LOGIN_EXPIRED, "登录已过期，请重新登录")
                    : Reply.error(Reply.NOT_LOGGED_IN, "请先登录");
        }
        try {
            return handler.handle(req);
        } catch (Reply.Fault fault) {
            return Reply.error(fault.code, fault.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            return Reply.error(Reply.SERVER_ERROR, "服务器错误: " + e);
        }
    }

    /** Test hooks: /stub/sms?phone=&type= gives the last code sent; /stub/public-key the key. */
    private void hook(HttpExchange exchange, String path) throws IOException {
        Request req = Request.read(exchange);
        String body;
        if (path.equals("/stub/sms")) {
            String code;
            synchronized (store) {
                code = store.lastCode(req.get("phone"), req.get("type"));
            }
            if (code == null) {
                send(exchange, 404, "text/plain", "no code".getBytes(StandardCharsets.UTF_8));
                return;
            }
            JSONObject out = new JSONObject();
            out.put("code", code);
            body = out.toJSONString();
        } else if (path.equals("/stub/public-key")) {
            body = publicKeyBase64();
        } else {
            send(exchange, 404, "text/plain", "no such hook".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * /files/up/id serves an upload; /files/ph/name.png a plain placeholder square, one solid
     * colour picked from the name so that different pictures look different; /files/wxpay/tradeNo
     * WeChat's H5 pay page, which sends the browser on to the WeChat app; /files/oauth/optype a
     * third-party sign-in page, which answers cancelled; /files/h5/game/index.html, /files/page/
     * (a banner's or notice's page) and /guide/ (the SDK's sub-account rules) a plain page in
     * place of one that can't be had.
     */
    private void file(HttpExchange exchange, String path) throws IOException {
        if (path.startsWith("/files/up/")) {
            Request.Upload upload;
            synchronized (store) {
                upload = store.uploads.get(path.substring("/files/up/".length()));
            }
            if (upload != null) {
                send(exchange, 200, upload.contentType, upload.bytes);
                return;
            }
        } else if (path.startsWith("/files/apk/") && apks.serve(exchange, path)) {
            return;
        } else if (path.startsWith("/files/wxpay/")) {
            String page = "<html><head><meta charset=\"utf-8\"><title>微信支付</title></head><body><script>"
                    + "location.href='weixin://wap/pay?prepayid=" + path.substring("/files/wxpay/".length()).replaceAll("[^A-Za-z0-9]", "")
                    + "';</script></body></html>";
            send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
            return;
        } else if (path.startsWith("/files/oauth/")) {
            // A third-party sign-in (the SDK's requestoauthurl) can't be had: it answers cancelled.
            String page = "<html><head><meta charset=\"utf-8\"><title>第三方登录</title></head><body>登录已取消</body></html>";
            send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
            return;
        } else if (path.startsWith("/files/h5/") || path.startsWith("/files/page/") || path.startsWith("/guide/")) {
            String page = "<html><head><meta charset=\"utf-8\"><title>替身页面</title></head><body>替身页面</body></html>";
            send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
            return;
        } else if (path.startsWith("/files/ph/") && path.endsWith(".png")) {
            BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
            int rgb = java.awt.Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.55f, 0.85f);
            for (int y = 0; y < 96; y++) {
                for (int x = 0; x < 96; x++) {
                    image.setRGB(x, y, rgb);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            send(exchange, 200, "image/png", png.toByteArray());
            return;
        }
        send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs the server on the port given as the first argument (default 0, a free port). */
    public static void main(String[] args) throws Exception {
        ApiServer server = new ApiServer();
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("API stand-in listening on " + server.baseUrl());
        System.out.println("server.publicKey=" + server.publicKeyBase64());
    }
}
