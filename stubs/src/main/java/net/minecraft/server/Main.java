// Stand-in for the game: the dedicated server. Main --port P [--world DIR]; console: op NAME, list, stop.
package net.minecraft.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.Connection;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLLoader;

public final class Main {
    private Main() {}

    public static void main(String[] args) throws IOException {
        Map<String, String> opt = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) opt.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        Path world = Path.of(opt.getOrDefault("world", "world")).toAbsolutePath();
        // As on a real server, the world folder sits in the server's folder, next to config/.
        FMLLoader.load(Dist.DEDICATED_SERVER, world.getParent());
        MinecraftServer server = new MinecraftServer(world);
        // Listens only on loopback, unlike the game, which binds every address unless server-ip is
        // set.
        ServerSocket socket = new ServerSocket(Integer.parseInt(opt.getOrDefault("port", "25565")), 50,
                InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    server.connect(Connection.socket(socket.accept()));
                }
            } catch (IOException ignored) {
                // closed at stop
            }
        }, "Server accept");
        accept.setDaemon(true);
        accept.start();
        server.readConsole(line -> console(server, line.split("\\s+")), null);
        System.out.println("Listening on 127.0.0.1:" + socket.getLocalPort());
        server.run();
        socket.close();
        System.exit(0);
    }

    private static void console(MinecraftServer server, String[] cmd) {
        switch (cmd[0]) {
            case "op" -> {
                // Any name is accepted, and "op" with no name throws, which the task loop logs;
                // the game checks the player profile and reports usage errors.
                server.getPlayerList().op(cmd[1]);
                System.out.println("Made " + cmd[1] + " a server operator");
            }
            case "list" -> {
                var players = server.getPlayerList().getPlayers();
                System.out.println("There are " + players.size() + " players online: "
                        + String.join(", ", players.stream().map(p -> p.getGameProfile().name()).toList()));
            }
            case "stop" -> {
                System.out.println("Stopping the server");
                server.halt();
            }
            default -> System.out.println("Unknown command: " + cmd[0]);
        }
    }
}
