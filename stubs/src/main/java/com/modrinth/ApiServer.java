// Stand-in for an outside server, Modrinth's version list: answers every request on 127.0.0.1 with a given JSON file.
// ApiServer --port P --file versions.json (port 0 picks a free one); it runs until stopped.
package com.modrinth;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public final class ApiServer {
    private ApiServer() {}

    public static void main(String[] args) throws IOException {
        int port = 0;
        Path file = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("--file")) file = Path.of(args[i + 1]);
        }
        if (file == null) throw new IllegalArgumentException("--file FILE is required");
        System.out.println("Serving " + file + " at http://127.0.0.1:" + start(port, file).getAddress().getPort() + "/");
    }

    /** Serves {@code file}, read afresh on each request, on 127.0.0.1:port until {@code stop}ped. */
    public static HttpServer start(int port, Path file) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.createContext("/", x -> {
            byte[] body = Files.readAllBytes(file);
            x.getResponseHeaders().set("Content-Type", "application/json");
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        s.start();
        return s;
    }
}
