// Stand-in for the game: the client. Main --username NAME [--gameDir DIR] [--server 127.0.0.1:P];
// without --server it plays singleplayer. Standard input lines are client commands (see COMMANDS); it quits when input ends.
package net.minecraft.client.main;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

public final class Main {
    private Main() {}

    @FunctionalInterface
    public interface Command {
        void run(Minecraft mc, String[] args) throws Exception;
    }

    /** Client commands on standard input ("name args..."), run on the main thread between ticks; GUI coordinates. */
    public static final Map<String, Command> COMMANDS = new LinkedHashMap<>();
    /** Lines not run yet, and the ticks to let pass before running more ("tick N"). Main thread only. */
    private static final Deque<String> pending = new ArrayDeque<>();
    private static int waitTicks;
    private static final Block STONE = new Block() { };
    /** Input commands: as in the game, a frame is drawn (the screen laid out) before the input reaches it. */
    private static final Set<String> INPUT = Set.of("key", "type", "click", "drag", "scroll");

    static {
        // Keys and buttons in the host's numbering (client/ui Keys: A 4, Enter 40, Esc 41; left 1, right 3).
        COMMANDS.put("key", (mc, a) -> {
            KeyEvent e = new KeyEvent(Integer.parseInt(a[0]), a.length > 1 ? Integer.parseInt(a[1]) : 0);
            if (mc.screen != null) {
                mc.screen.keyPressed(e);
            } else {
                KeyMapping.set(e.key(), true);
                KeyMapping.set(e.key(), false);
            }
        });
        COMMANDS.put("type", (mc, a) -> String.join(" ", a).codePoints().forEach(c -> {
            if (mc.screen != null) mc.screen.charTyped(new CharacterEvent(c));
        }));
        COMMANDS.put("click", (mc, a) -> {
            moveMouse(mc, Double.parseDouble(a[0]), Double.parseDouble(a[1]));
            MouseButtonInfo b = new MouseButtonInfo(a.length > 2 ? Integer.parseInt(a[2]) : 1, 0);
            mc.mouseHandler.onButton(mc.getWindow().handle(), b, 1);
            mc.mouseHandler.onButton(mc.getWindow().handle(), b, 0);
        });
        COMMANDS.put("drag", (mc, a) -> {
            double[] v = Arrays.stream(a).mapToDouble(Double::parseDouble).toArray();
            MouseButtonInfo b = new MouseButtonInfo(1, 0);
            moveMouse(mc, v[0], v[1]);
            mc.mouseHandler.onButton(mc.getWindow().handle(), b, 1);
            for (int i = 1; i <= 10; i++) moveMouse(mc, v[0] + (v[2] - v[0]) * i / 10, v[1] + (v[3] - v[1]) * i / 10);
            mc.mouseHandler.onButton(mc.getWindow().handle(), b, 0);
        });
        COMMANDS.put("scroll", (mc, a) -> {
            double x = Double.parseDouble(a[0]), y = Double.parseDouble(a[1]);
            moveMouse(mc, x, y);
            if (mc.screen != null) mc.screen.mouseScrolled(x, y, 0, Double.parseDouble(a[2]));
        });
        COMMANDS.put("tick", (mc, a) -> waitTicks = a.length > 0 ? Integer.parseInt(a[0]) : 1);
        COMMANDS.put("screen", (mc, a) -> {
            if (mc.screen == null) System.out.println("No screen open");
            else print(mc.screen.getClass().getSimpleName(), mc.frame != null ? mc.frame : mc.draw(mc.screen));
        });
        COMMANDS.put("hud", (mc, a) -> print("HUD", mc.draw(null)));
        COMMANDS.put("world", (mc, a) -> AvatarRenderer.renderNameDisplays(mc).forEach(System.out::println));
        // Player actions.
        COMMANDS.put("move", (mc, a) -> {
            mc.player.setPos(Double.parseDouble(a[0]), Double.parseDouble(a[1]), Double.parseDouble(a[2]));
            mc.getConnection().sendMove();
        });
        COMMANDS.put("dim", (mc, a) -> {
            mc.level.setDimension(new ResourceKey<>(Identifier.parse(a[0])));
            mc.getConnection().placeOthers();
            mc.getConnection().sendMove();
        });
        COMMANDS.put("portal", (mc, a) -> mc.getConnection().sendPortal(a[0]));
        action("mine", mc -> new BlockEvent.BreakEvent(new BlockState(STONE), mc.player));
        action("place", mc -> new BlockEvent.EntityPlaceEvent(new BlockState(STONE), mc.player));
        action("kill", mc -> new LivingDeathEvent(new LivingEntity(mc.level, UUID.randomUUID()), new DamageSource(mc.player)));
        action("harvest", mc -> new BlockEvent.BreakEvent(new BlockState(new CropBlock()), mc.player));
        action("craft", mc -> new PlayerEvent.ItemCraftedEvent(mc.player));
        COMMANDS.put("quit", (mc, a) -> mc.stop());
    }

    /** An action of the player, N times (default 1): the game posts its event for each. */
    private static void action(String name, Function<Minecraft, Event> event) {
        COMMANDS.put(name, (mc, a) -> {
            if (mc.player == null) throw new IllegalStateException("not in a world");
            for (int i = a.length > 0 ? Integer.parseInt(a[0]) : 1; i > 0; i--) NeoForge.EVENT_BUS.post(event.apply(mc));
        });
    }

    /** Puts the cursor at a GUI point (the mouse works in window px). */
    private static void moveMouse(Minecraft mc, double x, double y) {
        double s = mc.getWindow().getGuiScale();
        mc.mouseHandler.onMove(mc.getWindow().handle(), x * s, y * s);
    }

    /** Prints a title, then every text of the frame as "x,y text", top to bottom. */
    private static void print(String title, GuiGraphicsExtractor g) {
        System.out.println(title);
        g.frame().stream().filter(d -> d.kind().equals("text"))
                .sorted(Comparator.comparingInt(GuiGraphicsExtractor.Draw::y).thenComparingInt(GuiGraphicsExtractor.Draw::x))
                .forEach(d -> System.out.println("  " + d.x() + "," + d.y() + " " + d.text()));
    }

    /** Runs the pending lines until one asks for ticks to pass. */
    private static void drain(Minecraft mc) {
        while (waitTicks == 0 && !pending.isEmpty()) run(mc, pending.poll());
    }

    /** Runs one command line. */
    public static void run(Minecraft mc, String line) {
        // "type" takes the rest of the line as written, spaces and all.
        String[] words = line.startsWith("type ") ? new String[] {"type", line.substring(5)} : line.split("\\s+");
        Command c = COMMANDS.get(words[0]);
        if (c == null) {
            System.out.println("Unknown command: " + words[0] + " (commands: " + String.join(", ", COMMANDS.keySet()) + ")");
            return;
        }
        try {
            if (INPUT.contains(words[0])) mc.frame = mc.draw(mc.screen);
            c.run(mc, Arrays.copyOfRange(words, 1, words.length));
        } catch (Exception e) {
            System.out.println(words[0] + " failed: " + e);
        }
    }

    /**
     * The game's Main parses its options with jopt-simple. This one takes only "--name value"
     * pairs and silently drops an unpaired last argument.
     */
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
        // Commands start once the world is joined (or after 10 s without).
        for (long end = System.currentTimeMillis() + 10_000; mc.player == null && System.currentTimeMillis() < end; Thread.sleep(10))
            mc.runAllTasks();
        // A waiting "tick N" counts down each tick; the lines after it run once the frame is drawn.
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, e -> {
            if (waitTicks > 0 && --waitTicks == 0) mc.execute(() -> drain(mc));
        });
        mc.readConsole(line -> {
            pending.add(line);
            drain(mc);
        }, () -> {
            pending.add("quit");
            drain(mc);
        });
        mc.run();
        System.exit(0);
    }
}
