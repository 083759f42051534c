// Stand-in for the game: the client. Main --username NAME [--gameDir DIR] [--server 127.0.0.1:P];
// without --server it plays singleplayer. Standard input lines are client commands (see COMMANDS); it quits when input ends.
package net.minecraft.client.main;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLLoader;

public final class Main {
    private Main() {}

    @FunctionalInterface
    public interface Command {
        void run(Minecraft mc, String[] args) throws Exception;
    }

    /** Client commands on standard input ("name args..."), run on the main thread between ticks. */
    public static final Map<String, Command> COMMANDS = new LinkedHashMap<>();

    static {
        COMMANDS.put("quit", (mc, a) -> mc.stop());
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> opt = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) opt.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        String name = opt.getOrDefault("username", "Player");
        Path gameDir = Path.of(opt.getOrDefault("gameDir", "run/" + name)).toAbsolutePath();
        Minecraft mc = new Minecraft(GameProfile.offline(name), gameDir);
        FMLLoader.load(Dist.CLIENT, gameDir);
        mc.options.load();
        String server = opt.get("server");
        if (server == null) {
            mc.startSingleplayer();
        } else {
            int colon = server.lastIndexOf(':');
            mc.connectTo(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1)));
        }
        mc.readConsole(line -> {
            String[] words = line.split("\\s+");
            Command c = COMMANDS.get(words[0]);
            if (c == null) {
                System.out.println("Unknown command: " + words[0] + " (commands: " + String.join(", ", COMMANDS.keySet()) + ")");
                return;
            }
            try {
                c.run(mc, Arrays.copyOfRange(words, 1, words.length));
            } catch (Exception e) {
                System.out.println(words[0] + " failed: " + e);
            }
        }, mc::stop);
        mc.run();
        System.exit(0);
    }
}
