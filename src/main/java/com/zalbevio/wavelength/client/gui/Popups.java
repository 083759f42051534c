/*
 * Keeps a static list of toast notifications and draws it as a stack of cards in a chosen screen
 * corner. add() drops a toast in PvP mode, or when its category is switched off in config or its
 * owning server module is disabled. It also replaces any toast with the same key and keeps at most
 * six. Each render call first runs advance() to age and animate every toast, then lays out one
 * Flow card per toast in scaled logical units and draws each with a slide offset. mouseClicked
 * rebuilds the same layout from the window size for hit-testing, and a button click runs its
 * action and then dismisses the toast. Request toasts update local friend data and send action
 * packets to the server.
 */
package com.zalbevio.wavelength.client.gui;

import com.zalbevio.wavelength.client.ServerModules;
import com.zalbevio.wavelength.client.ui.Flow;
import com.zalbevio.wavelength.client.ui.Head;
import com.zalbevio.wavelength.client.ui.Icon;
import com.zalbevio.wavelength.client.ui.Insets;
import com.zalbevio.wavelength.client.ui.Keys;
import com.zalbevio.wavelength.client.ui.Label;
import com.zalbevio.wavelength.client.ui.Size;
import com.zalbevio.wavelength.client.ui.TexIcon;
import com.zalbevio.wavelength.client.ui.Theme;
import com.zalbevio.wavelength.client.ui.Ui;
import com.zalbevio.wavelength.client.ui.UiContext;
import com.zalbevio.wavelength.client.ui.WlIcons;
import com.zalbevio.wavelength.common.data.FriendList;
import com.zalbevio.wavelength.common.data.FriendRequests;
import com.zalbevio.wavelength.common.data.PlayerData;
import com.zalbevio.wavelength.common.data.WlModule;
import com.zalbevio.wavelength.common.network.SyncPacket;
import com.zalbevio.wavelength.config.WavelengthConfig;
import com.mojang.blaze3d.Blaze3D;
import com.mojang.blaze3d.platform.Window;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.joml.Matrix3x2fStack;

/**
 * The Wavelength toast / notification system - a themed card stack in a screen
 * corner, newest nearest the corner. Requests carry action buttons.
 */
public final class Popups {

    // ─── model ───────────────────────────────────────────────────────

    public enum Kind { INFO, SUCCESS, WARN, ERROR, ACTION, BROADCAST }

    /** What a toast is about - gates it behind the matching config toggle. */
    public enum Cat { FEEDBACK, FRIEND, PROJECT, EVENT, BADGE, BROADCAST, UPDATE }

    /**
     * One toast button. The color is used for the label text and border, and in translucent form
     * for the fill and hover. onClick runs before the toast dismisses itself.
     */
    public record Btn(String label, int color, Runnable onClick) {
    }

    /**
     * Holds fixed content plus mutable animation state: createdMs starts the lifetime clock, anim
     * runs from 0 (off-screen) to 1 (fully in), and dismissing reverses anim until advance removes
     * the toast.
     */
    public static final class Popup {
        final Kind kind;
        final Cat cat;
        final String title;
        final String message;
        final UUID headUuid; // non-null -> show this player's face
        final String headName;
        final List<Btn> buttons;
        final String key; // dedupe: a new toast with the same key replaces old
        /**
         * Base lifetime, multiplied by the config toastDuration percentage in advance. A value of
         * zero or less means the toast never expires on its own and stays until a button or the
         * close box dismisses it.
         */
        final long lifetimeMs;
        /**
         * Set when the Popup is constructed, so the expiry clock starts at construction rather
         * than when add accepts it.
         */
        long createdMs = System.currentTimeMillis();
        float anim = 0;
        boolean dismissing = false;

        Popup(Kind kind, Cat cat, String title, String message, UUID headUuid, String headName,
              List<Btn> buttons, String key, long lifetimeMs) {
            this.kind = kind; this.cat = cat; this.title = title; this.message = message;
            this.headUuid = headUuid; this.headName = headName;
            // A null button list becomes empty, so buildCard can call isEmpty without a null
            // check.
            this.buttons = buttons != null ? buttons : List.of();
            this.key = key; this.lifetimeMs = lifetimeMs;
        }
    }

    // ─── state ───────────────────────────────────────────────────────

    private static final int WIDTH = 200;
    // Toast scale and corner come from the live config (slider + corner options).
    private static final int MARGIN = 12;
    private static final int GAP = 8;
    /** Base size factor, then scaled by the config slider (clamped to 50-150%). */
    private static final float POPUP_SCALE = 0.66f;
    /**
     * The slider percentage is clamped before the base factor is applied: 100 gives 0.66, 200
     * clamps to 1.5 and gives 0.99, and 20 clamps to 0.5 and gives 0.33.
     */
    private static float scale() {
        return POPUP_SCALE * Math.max(0.5f, Math.min(1.5f, WavelengthConfig.get().toastScale / 100f));
    }
    private static boolean leftCorner() {
        int c = WavelengthConfig.get().toastCorner;
        // Any corner code other than 1 or 3 counts as a right corner, so unknown values fall back
        // to the right side.
        return c == 1 || c == 3;   // 1 BL, 3 TL
    }
    private static boolean topCorner() {
        int c = WavelengthConfig.get().toastCorner;
        return c == 2 || c == 3;   // 2 TR, 3 TL
    }
    /**
     * Captured at class load; render reports seconds since this moment as ctx.time.
     */
    private static final long START_MS = System.currentTimeMillis();
    /**
     * Copy-on-write iteration walks a snapshot, so advance can remove finished toasts inside its
     * for-each loop and layout can index the list while add or clear change it.
     */
    private static final List<Popup> active = new CopyOnWriteArrayList<>();
    /**
     * Zero means advance has not run yet, so the first call uses a dt of 0 instead of a huge jump.
     */
    private static long lastMs = 0;

    private Popups() {}

    // ─── enqueue API ─────────────────────────────────────────────────

    public static void info(String message) { info(message, Cat.FEEDBACK); }
    public static void success(String message) { success(message, Cat.FEEDBACK); }
    public static void warn(String message) { warn(message, Cat.FEEDBACK); }
    public static void error(String message) {
        // Errors stay up longer by default: 6000 ms, against 4200 for info and success and 5200
        // for warnings.
        add(new Popup(Kind.ERROR, Cat.FEEDBACK, null, message, null, null, null, null, 6000));
    }

    public static void info(String message, Cat cat) {
        add(new Popup(Kind.INFO, cat, null, message, null, null, null, null, 4200));
    }

    public static void success(String message, Cat cat) {
        add(new Popup(Kind.SUCCESS, cat, null, message, null, null, null, null, 4200));
    }

    public static void warn(String message, Cat cat) {
        add(new Popup(Kind.WARN, cat, null, message, null, null, null, null, 5200));
    }

    /** A server-wide broadcast - accent header, the sender's face, goes away slower. */
    public static void broadcast(UUID senderUuid, String senderName, String message) {
        // A missing or blank sender name becomes "Server" for both the title and the head initial.
        String sender = senderName == null || senderName.isBlank() ? "Server" : senderName;
        add(new Popup(Kind.BROADCAST, Cat.BROADCAST, "Broadcast - " + sender, message,
                senderUuid, sender, null, null, 12000));
    }

    /** Tell the player they just unlocked a badge tier. */
    public static void badgeUnlock(String tierName, String categoryLabel) {
        // The key is per category, so a newer tier in the same category replaces the earlier toast
        // instead of stacking.
        add(new Popup(Kind.SUCCESS, Cat.BADGE, "Badge Unlocked",
                tierName + " " + categoryLabel + "!",
                null, null, null, "badge:" + categoryLabel, 6000));
    }

    /** Nudge the player that a newer version is on Modrinth. */
    public static void updateAvailable(String version, String url) {
        // The trailing space is added only when a version exists, so the sentence reads correctly
        // with or without one.
        String v = (version == null || version.isBlank()) ? "" : version + " ";
        // Lifetime 0 keeps it on screen until clicked or closed, and the fixed key "update" means
        // repeated checks replace it rather than pile up.
        add(new Popup(Kind.ACTION, Cat.UPDATE, "Update Available",
                "Wavelength " + v + "is on Modrinth.", null, null,
                List.of(new Btn("Get on Modrinth", Theme.accent(), () -> openUrl(url))),
                "update", 0));
    }

    private static void openUrl(String url) {
        // Exceptions from parsing the URL or opening the browser are swallowed, so the button
        // still dismisses the toast.
        try { Blaze3D.openUri(URI.create(url)); }
        catch (Exception ignored) {}
    }

    /** Incoming friend request - Accept/Decline. */
    public static void friendRequest(UUID from, String name) {
        add(new Popup(Kind.ACTION, Cat.FRIEND, "Friend Request", name + " wants to be friends.",
                from, name, List.of(
                new Btn("Accept", 0xFF5FCE6A, () -> {
                    // Local request and friend lists change before the packet is sent, so the UI
                    // refresh right after already shows the new state.
                    FriendRequests.removeIncoming(from);
                    FriendList.add(from, name);
                    send(new SyncPacket.FriendActionC2SPayload(from, "ACCEPT"));
                    success(name + " is now your friend.");
                    WavelengthScreen.refreshIfOpen();
                }),
                new Btn("Decline", 0xFFE0533F, () -> {
                    FriendRequests.removeIncoming(from);
                    send(new SyncPacket.FriendActionC2SPayload(from, "DECLINE"));
                    WavelengthScreen.refreshIfOpen();
                })),
                "friend:" + from, 0));
    }

    /** Join request to one of your projects - Accept / Decline. */
    public static void projectJoinRequest(String projectId, String projectName, UUID joiner, String joinerName) {
        add(new Popup(Kind.ACTION, Cat.PROJECT, "Join Request",
                joinerName + " wants to join \"" + projectName + "\".", joiner, joinerName, List.of(
                new Btn("Accept", 0xFF5FCE6A,
                        () -> {
                            // The joiner's UUID goes to the server as a string argument alongside
                            // the project id.
                            send(new SyncPacket.ProjectActionC2SPayload(projectId, "ACCEPT_JOIN", joiner.toString()));
                            success(joinerName + " joined " + projectName + ".");
                            WavelengthScreen.refreshIfOpen();
                        }),
                new Btn("Decline", 0xFFE0533F,
                        () -> {
                            send(new SyncPacket.ProjectActionC2SPayload(projectId, "DECLINE_JOIN", joiner.toString()));
                            WavelengthScreen.refreshIfOpen();
                        })),
                "join:" + projectId + ":" + joiner, 0));
    }

    /**
     * Gates run in order: PvP mode and then the category check drop the toast silently, with no
     * sound.
     */
    public static void add(Popup p) {
        if (PlayerData.get().pvpMode) return;
        if (!allowed(p.cat)) return;
        // With a matching key, the older toast is removed first, so the replacement is appended as
        // the newest entry.
        if (p.key != null) active.removeIf(x -> p.key.equals(x.key));
        // After appending, entries are removed from index 0 (the oldest) until only six remain.
        active.add(p);
        while (active.size() > 6) active.remove(0);
        // The sound plays only for toasts that passed every gate.
        if (WavelengthConfig.get().toastSound) playSound(p.kind);
    }

    /** The server module that owns each toast category. Toasts only show when the
     *  relevant module is enabled on the current server. */
    private static WlModule moduleOf(Cat c) {
        // Categories with no owning module map to null; ServerModules decides what a null module
        // means.
        return switch (c) {
            case FRIEND -> WlModule.FRIENDS;
            case PROJECT -> WlModule.PROJECTS;
            case EVENT -> WlModule.EVENTS;
            case BADGE -> WlModule.STATS;
            case FEEDBACK, BROADCAST, UPDATE -> null;
        };
    }

    /** Honor the user's Settings -> Toasts toggles (global + per category + module gate). */
    private static boolean allowed(Cat c) {
        WavelengthConfig cfg = WavelengthConfig.get();
        if (!cfg.toastsEnabled) return false;
        // The module gate is checked before the per-category toggle, so a toggle left on does
        // nothing while the module is off.
        if (!ServerModules.isEnabled(moduleOf(c))) return false;
        return switch (c) {
            case FEEDBACK -> cfg.toastFeedback;
            case FRIEND -> cfg.toastFriends;
            case PROJECT -> cfg.toastProjects;
            case EVENT -> cfg.toastEvents;
            case BADGE -> cfg.toastBadges;
            case BROADCAST -> cfg.toastBroadcasts;
            case UPDATE -> cfg.toastUpdates;
        };
    }

    public static void clear() {
        // Removes everything at once, with no slide-out animation.
        active.clear();
    }

    // ─── interaction ─────────────────────────────────────────────────

    private static void advance() {
        long now = System.currentTimeMillis();
        // The step is capped at 0.05 s, so a long gap between renders cannot jump a toast straight
        // through its animation.
        float dt = lastMs == 0 ? 0 : Math.min(0.05f, (now - lastMs) / 1000f);
        lastMs = now;
        // toastDuration is a percentage with a floor of 0.1. For example, an info toast at 150
        // lasts 4200 × 1.5 = 6300 ms, and a setting of 0 still gives 420 ms.
        float dur = Math.max(0.1f, WavelengthConfig.get().toastDuration / 100f);
        for (Popup p : active) {
            long eff = p.lifetimeMs <= 0 ? 0 : Math.round(p.lifetimeMs * dur);
            // Expiry only starts the slide-out. Toasts whose effective lifetime is 0 are never
            // flagged here.
            if (!p.dismissing && eff > 0 && now - p.createdMs > eff) p.dismissing = true;
            // At 6.5 per second a full slide takes about 0.15 s, and the dt cap limits one call to
            // a step of 0.325.
            p.anim += (p.dismissing ? -1f : 1f) * dt * 6.5f;
            if (p.anim < 0) p.anim = 0;
            if (p.anim > 1) p.anim = 1;
            if (p.dismissing && p.anim <= 0) {
                // The toast is removed only once it has fully slid out, so it never vanishes
                // mid-animation.
                active.remove(p);
            }
        }
    }

    private static void dismiss(Popup p) {
        // Only sets the flag; advance animates the toast out and removes it.
        p.dismissing = true;
    }

    // ─── render + input ──────────────────────────────────────────────

    public static void render(GuiGraphicsExtractor dc, Font tr, int screenW, int screenH,
                              int mouseX, int mouseY) {
        // Time and expiry only move forward here, so toasts age only while render is being called.
        advance();
        if (active.isEmpty()) return;

        float sc = scale();
        // Lay out + draw in "logical" units (GUI px / scale), so card sizes are stable.
        int sw = Math.round(screenW / sc);
        int sh = Math.round(screenH / sc);
        UiContext ctx = new UiContext(dc, tr);
        // The mouse is converted the same way, so hover tests match the scaled cards.
        ctx.mouseX = Math.round(mouseX / sc);
        ctx.mouseY = Math.round(mouseY / sc);
        ctx.time = (System.currentTimeMillis() - START_MS) / 1000f;

        // Left corners slide from negative x and right corners from positive x.
        int dir = leftCorner() ? -1 : +1;          // slide toward the off-screen side
        Matrix3x2fStack m = dc.pose();
        m.pushMatrix();
        m.scale(sc, sc);
        for (Placed pl : layout(sw, sh)) {
            float e = easeOut(pl.p.anim);
            // 224 is the card width plus twice the margin, enough to move a card fully past its
            // edge. With anim 0.5 the ease gives 0.875, so the offset is 28.
            int slide = Math.round(dir * (1f - e) * 224);
            m.pushMatrix();
            m.translate(slide, 0);
            // A one-pixel translucent frame around the card's bounds.
            ctx.rect(pl.x - 1, pl.y - 1, WIDTH + 2, pl.h + 2, 0x1A000000);   // soft shadow
            pl.card.render(ctx);
            m.popMatrix();
        }
        m.popMatrix();
    }

    /** Click buttons on toasts. Returns true if a toast consumed the click. */
    public static boolean mouseClicked(double mx, double my) {
        // The layout is rebuilt from the window's GUI-scaled size, so hit rectangles line up with
        // what render drew at that size.
        Window win = Minecraft.getInstance().getWindow();
        float sc = scale();
        int sw = Math.round(win.getGuiScaledWidth() / sc);
        int sh = Math.round(win.getGuiScaledHeight() / sc);
        double mxD = mx / sc, myD = my / sc;   // into toast logical space
        for (Placed pl : layout(sw, sh)) {
            // Cards still sliding in (anim below 0.85) or sliding out ignore clicks, so a moving
            // card cannot be clicked by accident.
            if (pl.p.anim < 0.85f || pl.p.dismissing) continue;
            // Newest cards come first in the layout, and the first card to consume the click stops
            // the search.
            if (pl.card.mouseDown(mxD, myD, Keys.MOUSE_LEFT)) return true;
        }
        return false;
    }

    // ─── layout + card construction ──────────────────────────────────

    private record Placed(Popup p, Flow card, int x, int y, int h) {
    }

    /**
     * Walks from the newest toast to the oldest, so the newest sits nearest the corner. The stop
     * check runs after a card is placed, so the last card may extend past the margin.
     */
    private static List<Placed> layout(int sw, int sh) {
        List<Placed> out = new ArrayList<>();
        boolean left = leftCorner();
        int x = left ? MARGIN : sw - MARGIN - WIDTH;
        if (topCorner()) {
            int yTop = MARGIN;
            for (int i = active.size() - 1; i >= 0; i--) {
                Popup p = active.get(i);
                Flow card = buildCard(p);
                // Height is measured at the fixed width, so wrapped text makes the card taller.
                int h = card.contentHeight(WIDTH);
                card.arrange(x, yTop, WIDTH, h);
                out.add(new Placed(p, card, x, yTop, h));
                yTop += h + GAP;
                if (yTop > sh - MARGIN) break;
            }
            return out;
        }
        int bottom = sh - MARGIN;
        for (int i = active.size() - 1; i >= 0; i--) {   // newest at the bottom
            Popup p = active.get(i);
            Flow card = buildCard(p);
            int h = card.contentHeight(WIDTH);
            int y = bottom - h;
            card.arrange(x, y, WIDTH, h);
            out.add(new Placed(p, card, x, y, h));
            bottom = y - GAP;
            // Bottom stacking grows upward and stops once the next bottom edge would sit above the
            // top margin.
            if (bottom < MARGIN) break;
        }
        return out;
    }

    private static Flow buildCard(Popup p) {
        int accent = kindColor(p.kind);
        Flow card = Flow.column().size(Size.fixed(WIDTH), Size.content())
                .gap(0).padding(Insets.of(11, 11, 12, 12))
                .background(0xFF1B1C1F).border(0xFF343539)
                .accentTop(accent, 3);

        boolean hasTitle = p.title != null && !p.title.isBlank();
        // Without a title the message becomes the heading in light text, and the body label is
        // skipped.
        String heading = hasTitle ? p.title : p.message;
        Flow header = Flow.row().size(Size.fill(), Size.content())
                .cross(Flow.Cross.CENTER).gap(8);
        // A player head replaces the category icon when the toast names a player.
        if (p.headUuid != null) {
            header.add(new Head(WlTab.skinFor(p.headUuid), WlTab.initial(p.headName), 22));
        } else {
            Identifier pi = popupIcon(p);
            if (pi != null) header.add(new Icon(pi, 16).color(accent));
        }
        header.add(Label.of(heading, hasTitle ? accent : 0xFFE9EAEC)
                .width(Size.fill()).wrap(true));
        // A close box on every card; it only flags the toast, and advance handles the slide-out.
        header.add(Flow.row().size(Size.fixed(16), Size.fixed(16))
                .main(Flow.Main.CENTER).cross(Flow.Cross.CENTER).noAnim()
                .hover(Theme.alpha(0xFFE0533F, 0.5f), 0)
                .onClick(() -> dismiss(p))
                .add(new TexIcon(TexIcon.X, 8)));
        card.add(header);

        // The body is shown only when both a title and a non-blank message exist, so an untitled
        // message is never drawn twice.
        if (hasTitle && p.message != null && !p.message.isBlank()) {
            card.add(Ui.gap(7));
            card.add(Label.of(p.message, 0xFFCFD0D6).width(Size.fill()).wrap(true));
        }

        if (!p.buttons.isEmpty()) {
            card.add(Ui.gap(11));
            Flow row = Flow.row().size(Size.fill(), Size.content()).gap(8);
            for (Btn b : p.buttons) row.add(actionButton(b, p));
            card.add(row);
        }
        return card;
    }

    private static Flow actionButton(Btn b, Popup p) {
        return Flow.row().size(Size.fill(1), Size.fixed(28))
                .main(Flow.Main.CENTER).cross(Flow.Cross.CENTER).noAnim()
                .background(Theme.alpha(b.color, 0.16f)).border(b.color)
                .hover(Theme.alpha(b.color, 0.3f), b.color)
                .onClick(() -> {
                    // Errors thrown by the action are swallowed, so the toast still dismisses
                    // afterward.
                    try {
                        b.onClick.run();
                    } catch (Exception ignored) {
                    }
                    dismiss(p);
                })
                .add(Label.of(b.label, b.color).shadow(false));
    }

    /**
     * The category picks the icon first. Only FEEDBACK toasts fall through to an icon chosen by
     * kind, and BADGE gets none.
     */
    private static Identifier popupIcon(Popup p) {
        return switch (p.cat) {
            case FRIEND -> WlIcons.FRIENDS;
            case PROJECT -> WlIcons.TROPHY;
            case EVENT -> WlIcons.CALENDAR;
            case BADGE -> null;   // toast title says "Badge Unlocked" - no icon needed
            case BROADCAST -> WlIcons.BELL;
            case UPDATE -> WlIcons.BELL;
            default -> switch (p.kind) {
                case SUCCESS -> WlIcons.CHECK;
                case WARN -> WlIcons.WARNING;
                case ERROR -> WlIcons.CROSS;
                default -> WlIcons.BELL;
            };
        };
    }

    /**
     * INFO falls through to the default color. BROADCAST shares WARN's amber.
     */
    private static int kindColor(Kind k) {
        return switch (k) {
            case SUCCESS -> 0xFF5FCE6A;
            case WARN -> 0xFFF0B429;
            case ERROR -> 0xFFE0533F;
            case ACTION -> Theme.accent();
            case BROADCAST -> 0xFFF0B429;   // warm amber
            default -> 0xFF2FB6C4;
        };
    }

    private static float easeOut(float t) {
        // Cubic ease-out, clamped to 0..1: t = 0.5 gives 1 − 0.125 = 0.875.
        t = Math.max(0, Math.min(1, t));
        return 1 - (float) Math.pow(1 - t, 3);
    }

    /**
     * Send failures are swallowed, so a button action still shows its toast and refreshes the
     * screen.
     */
    private static void send(CustomPacketPayload payload) {
        try {
            ClientPacketDistributor.sendToServer(payload);
        } catch (Exception ignored) {
        }
    }

    private static void playSound(Kind k) {
        Minecraft mc = Minecraft.getInstance();
        // Without a client player there is no entity to play the sound through, so the toast stays
        // silent.
        if (mc.player == null) return;
        SoundEvent e;
        float vol = 0.5f, pitch = 1f;
        switch (k) {
            case SUCCESS -> { e = SoundEvents.EXPERIENCE_ORB_PICKUP; pitch = 1.3f; }
            case WARN -> { e = SoundEvents.UI_BUTTON_CLICK.value(); pitch = 0.9f; }
            case ERROR -> { e = SoundEvents.UI_BUTTON_CLICK.value(); pitch = 0.7f; }
            case ACTION -> { e = SoundEvents.UI_TOAST_IN; vol = 0.6f; pitch = 1f; }
            case BROADCAST -> { e = SoundEvents.UI_TOAST_IN; vol = 0.8f; pitch = 0.9f; }
            // INFO uses a quieter, higher-pitched click than WARN and ERROR.
            default -> { e = SoundEvents.UI_BUTTON_CLICK.value(); vol = 0.4f; pitch = 1.1f; }
        }
        mc.player.playSound(e, vol, pitch);
    }
}
