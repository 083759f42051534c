// Stand-in for the game: the client instance. Holds what the mod reads on the client side, joins a
// server (or plays singleplayer on an integrated one) and runs the client's main loop.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.Window;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Path;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.PlayerSkinRenderCache;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.Connection;
import net.minecraft.stats.Stats;
import net.minecraft.util.thread.BlockableEventLoop;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class Minecraft extends BlockableEventLoop {
    private static Minecraft instance;

    public final GameProfile profile;
    public final Path gameDirectory;
    public LocalPlayer player;
    public ClientLevel level;
    public final Font font = new Font();
    public final Options options = new Options();
    public final Gui gui = new Gui(this);
    public final MouseHandler mouseHandler = new MouseHandler(this);
    private final PlayerSkinRenderCache playerSkinRenderCache = new PlayerSkinRenderCache();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    private final TextInputManager textInputManager = new TextInputManager();
    /** 1920x1080 at GUI scale 2: screens are 960x540 GUI px. */
    private final Window window = new Window(1920, 1080, 2);
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    /** The open screen, or null. */
    public Screen screen;
    private ClientPacketListener connection;
    private IntegratedServer singleplayerServer;
    private Thread serverThread;
    private String lastOverlay = "";
    private long lastOverlayMs;

    public Minecraft(GameProfile profile, Path gameDirectory) {
        this.profile = profile;
        this.gameDirectory = gameDirectory;
        // The last client constructed becomes the instance; the game creates only one per process.
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() { return window; }

    public PlayerSkinRenderCache playerSkinRenderCache() { return playerSkinRenderCache; }

    public TextInputManager textInputManager() { return textInputManager; }

    /**
     * Always 1, where the game's timer gives the fraction of a tick elapsed.
     */
    public DeltaTracker getDeltaTracker() { return DeltaTracker.ONE; }

    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }

    /** Opens a screen at the GUI-scaled window size; null closes the open one. */
    public void setScreenAndShow(Screen s) {
        // The old screen gets no removed() call here, unlike the game's setScreen.
        screen = s;
        if (s != null) s.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** The server connection while joined, else null. */
    public ClientPacketListener getConnection() { return connection; }

    public boolean hasSingleplayerServer() { return singleplayerServer != null; }

    public IntegratedServer getSingleplayerServer() { return singleplayerServer; }

    // ── Joining and leaving ──

    /** Starts an integrated server on this client's world and joins it in process. */
    public void startSingleplayer() {
        singleplayerServer = new IntegratedServer(gameDirectory.resolve("saves/world"), profile.name());
        serverThread = new Thread(singleplayerServer::run, "Server thread");
        serverThread.start();
        Connection[] pair = Connection.memoryPair();
        singleplayerServer.connect(pair[1]);
        join(pair[0], "singleplayer");
    }

    public void connectTo(String host, int port) throws IOException {
        join(Connection.socket(new Socket(host, port)), host + ":" + port);
    }

    private void join(Connection c, String address) {
        new ClientPacketListener(this, c, address);
        c.login(profile.name(), PayloadRegistrar.channels());
    }

    /** The server accepted the login (main thread). */
    public void joined(ClientPacketListener listener, String address) {
        connection = listener;
        level = new ClientLevel();
        player = new LocalPlayer(level, profile);
        level.players().add(player);
        System.out.println("Joined " + address + " as " + profile.name());
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(player));
    }

    /** The connection closed (main thread); a singleplayer server stops with it. */
    public void disconnected() {
        if (connection != null) {
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(player));
            System.out.println("Disconnected");
        }
        connection = null;
        player = null;
        level = null;
        if (singleplayerServer != null) {
            singleplayerServer.halt();
            try {
                serverThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            singleplayerServer = null;
        }
    }

    /** Text for the action bar: shown (printed) when it changes or after 3 s. */
    public void showOverlay(String text) {
        long now = System.currentTimeMillis();
        if (text.equals(lastOverlay) && now - lastOverlayMs < 3000) return;
        lastOverlay = text;
        lastOverlayMs = now;
        System.out.println("[Action bar] " + text);
    }

    // ── Main loop ──

    public void run() { runLoop(); }

    /** One game tick, then a frame. Public for tests, which tick by hand. */
    @Override public void tick() {
        if (player != null) player.getStats().increment(Stats.CUSTOM.get(Stats.PLAY_TIME), 1);
        while (options.keyTogglePerspective.consumeClick())
            options.setCameraType(CameraType.values()[(options.getCameraType().ordinal() + 1) % CameraType.values().length]);
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        // One frame per tick, whereas the game's render loop draws frames apart from ticks, often
        // many per tick.
        frame = draw(screen);
    }

    /** The last frame drawn: the open screen, or else the HUD. */
    public GuiGraphicsExtractor frame;

    /** Draws a screen (null: the HUD) into a fresh extractor; the mod draws over it through the events. */
    public GuiGraphicsExtractor draw(Screen s) {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        int mx = (int) (mouseHandler.xpos() / window.getGuiScale()), my = (int) (mouseHandler.ypos() / window.getGuiScale());
        if (s == null) {
            NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(g));
        } else {
            s.extractRenderState(g, mx, my, 1f);
            NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(s, g, mx, my));
        }
        return g;
    }

    /** Leaves the world and ends the main loop. */
    public void stop() {
        if (connection != null) connection.close();
        disconnected();
        running = false;
    }
}
