// A stand-in for the real log service, which cannot be had here: it listens on 127.0.0.1 and, for
// each POST on any path, answers 200 and prints the request's User-Agent, a tab and the body as
// received. Start it with: java stubs/LogService.java <port>

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LogService {

    public static void main(String[] args) throws IOException {
        PrintStream out = System.out;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            if ("POST".equals(exchange.getRequestMethod())) {
                String userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
                out.write((userAgent + "\t").getBytes(StandardCharsets.UTF_8));
                out.write(body);
                out.println();
                out.flush();
                exchange.sendResponseHeaders(200, -1);
            } else {
                exchange.sendResponseHeaders(405, -1);
            }
            exchange.close();
        });
        server.start();
    }
}
