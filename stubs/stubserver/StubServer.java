package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * 替身服务器（stand-in）：以太森林的Web服务（WebService2.asmx/...）和上传服务（WebService1.asmx/UploadFile），
 * 实名认证SDK的身份服务（front/4.3/api/...）和日志服务（front/las/4.0/log/...）。
 * JDK HttpServer，只监听 127.0.0.1 的给定端口（0 为任选）。状态都在内存里，每个回答都由请求和状态算出。
 * 程序的“server”设置（settings）指向 {@link #address()} 时，所有服务地址都到这里。
 */
public class StubServer {
    private final HttpServer http;
    public final AppService app = new AppService();
    public final IdentityService identity = new IdentityService();

    public StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/WebService2.asmx/", exchange -> serve(exchange, app::answer));
        http.createContext("/WebService1.asmx/", exchange -> serve(exchange, app::answer));
        http.createContext("/front/4.3/api/", exchange -> serve(exchange, identity::answer));
        http.createContext("/front/4.3/api/upload", exchange -> serve(exchange, identity::upload));
        http.createContext("/front/las/4.0/log/", exchange -> serve(exchange, identity::log));
        http.start();
    }

    /** 服务器地址，例：http://127.0.0.1:8080 */
    public String address() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** 一个服务：由请求算出回答正文 */
    interface Service {
        String answer(Request request) throws IOException;
    }

    private static void serve(HttpExchange exchange, Service service) throws IOException {
        int status = 200;
        String answer;
        try {
            answer = service.answer(new Request(exchange));
            if (answer == null) {
                status = 404;
                answer = "no such method";
            }
        } catch (RuntimeException e) {
            status = 500;
            answer = String.valueOf(e);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                answer.startsWith("{") ? "application/json; charset=utf-8" : "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
