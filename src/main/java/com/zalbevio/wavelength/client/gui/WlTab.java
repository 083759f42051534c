package com.zalbevio.wavelength.client.gui;

import com.zalbevio.wavelength.client.ClientPermissions;
import com.zalbevio.wavelength.client.ServerModules;
import com.zalbevio.wavelength.client.ServerSession;
import com.zalbevio.wavelength.client.render.OfflineSkin;
import com.zalbevio.wavelength.client.ui.Badge;
import com.zalbevio.wavelength.client.ui.Flow;
import com.zalbevio.wavelength.client.ui.Head;
import com.zalbevio.wavelength.client.ui.Icon;
import com.zalbevio.wavelength.client.ui.Insets;
import com.zalbevio.wavelength.client.ui.Label;
import com.zalbevio.wavelength.client.ui.Size;
import com.zalbevio.wavelength.client.ui.Theme;
import com.zalbevio.wavelength.client.ui.Ui;
import com.zalbevio.wavelength.client.ui.Widget;
import com.zalbevio.wavelength.client.ui.WlIcons;
import com.zalbevio.wavelength.common.data.Achievement;
import com.zalbevio.wavelength.common.data.PlayerData;
import com.zalbevio.wavelength.common.data.RemotePlayerCache;
import com.zalbevio.wavelength.common.data.WlModule;
import com.zalbevio.wavelength.common.data.WlPermission;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.player.PlayerSkin;

/**
 * Base class for a tab's content builder, with helpers shared by the tabs.
 */
abstract class WlTab {

    /**
     * Screen that owns this tab; helpers use it to open profiles, switch tabs and manage modals.
     */
    protected final WavelengthScreen s;

    WlTab(WavelengthScreen s) {
        this.s = s;
    }

    /**
     * Builds this tab's widget tree.
     */
    abstract Widget<?> build();

    /** True when this world is shared (multiplayer session). */
    protected static boolean onServer() {
        return ServerSession.isMultiplayer();
    }

    /** Shared "needs the server" notice (multiplayer tabs in singleplayer). */
    protected static Widget<?> serverNotice(String what) {
        Label l = Label.of(what + " need a shared world. Open to LAN or join a server.", 0xFF9A9BA1)
                .width(Size.fill()).wrap(true);
        return Flow.row().size(Size.fill(), Size.content())
                .cross(Flow.Cross.CENTER).gap(9)
                .padding(Insets.of(10, 12, 10, 12))
                .background(Theme.alpha(0xFFF0B429, 0.1f))
                .border(Theme.alpha(0xFFF0B429, 0.32f))
                .add(new Icon(WlIcons.WARNING, 13).color(0xFFF0B429)).add(l);
    }

    /**
     * Counts the player as an op when they hold the gamemaster command permission; with no local
     * player this is always false.
     */
    protected static boolean isOp() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return false;
        return mc.player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    protected static PlayerSkin skinFor(UUID uuid) {
        Minecraft mc = Minecraft.getInstance();
        // Prefer a loaded player's skin, then the tab list entry; otherwise
        // fall back to an offline skin for the UUID.
        if (mc.level != null) {
            for (AbstractClientPlayer p : mc.level.players()) {
                // Players in the loaded world come first because they carry a resolved skin.
                if (p.getUUID().equals(uuid)) return p.getSkin();
            }
        }
        if (mc.getConnection() != null) {
            for (PlayerInfo entry : mc.getConnection().getOnlinePlayers()) {
                // The tab list also covers players out of range who aren't loaded in the level.
                if (entry.getProfile().id().equals(uuid)) return entry.getSkin();
            }
        }
        return OfflineSkin.get(uuid);
    }

    /** A player's head fallback initial (first letter, uppercase). */
    protected static String initial(String name) {
        // Null or empty names show "?" in place of a letter.
        return (name == null || name.isEmpty()) ? "?" : name.substring(0, 1).toUpperCase();
    }

    /** A small player head (size x size) with a hover tooltip. */
    protected static Flow headWithTooltip(UUID uuid, String name, int size) {
        return Flow.row().size(Size.fixed(size), Size.fixed(size))
                .tooltip(name)
                .add(pvpHead(uuid, name, size));
    }

    /**
     * Whether the local player may use a permission. A disabled module always
     * denies; otherwise ops pass and everyone else needs the permission granted.
     */
    protected static boolean can(WlPermission perm) {
        // The module check comes first, so a disabled module denies even ops.
        if (!ServerModules.isEnabled(perm.module)) return false;
        return isOp() || ClientPermissions.self(perm);
    }

    /**
     * Whether this player is in PVP. Only meaningful while the PVP module is
     * enabled: own state reads PlayerData, other players come from
     * {@link RemotePlayerCache}.
     */
    protected static boolean isPvp(UUID uuid) {
        // With the PVP module off nobody is reported in PVP, so no heads get the red outline.
        if (!ServerModules.isEnabled(WlModule.PVP)) return false;
        Minecraft mc = Minecraft.getInstance();
        // The local player's own state is read from PlayerData, not the remote cache.
        if (mc.player != null && mc.player.getUUID().equals(uuid)) {
            return PlayerData.get().pvpMode;
        }
        return RemotePlayerCache.pvpMode(uuid);
    }

    /** A head outlined in red when the player is in PVP. */
    protected static Head pvpHead(UUID uuid, String name, int size) {
        Head h = new Head(skinFor(uuid), initial(name), size);
        if (isPvp(uuid)) h.outline(0xFFE0533F);
        return h;
    }

    /** A clickable head that opens that player's profile on click. */
    protected Flow clickableHead(UUID uuid, String name, int size) {
        return Flow.row().size(Size.fixed(size), Size.fixed(size))
                .tooltip(name + "\nClick to open profile")
                .onClick(() -> s.openPlayerProfile(uuid, name))
                .add(pvpHead(uuid, name, size));
    }

    /** Maps an achievement to its badge tier; anything else is locked. */
    protected static Badge.Tier badgeTier(Achievement a) {
        // The default branch covers any Achievement without a badge, such as a no-tier value, and
        // maps it to LOCKED.
        return switch (a) {
            case BRONZE -> Badge.Tier.BRONZE;
            case SILVER -> Badge.Tier.SILVER;
            case GOLD -> Badge.Tier.GOLD;
            case DIAMOND -> Badge.Tier.DIAMOND;
            default -> Badge.Tier.LOCKED;
        };
    }

    protected static Label title(String text) {
        return Label.of(text, 0xFFE9EAEC).scale(2f);
    }

    /**
     * Header row: title on the left, optional right-aligned action widget.
     * The title is drawn at 2× scale.
     */
    protected static Flow headerRow(String text, Widget<?> right) {
        Flow row = Flow.row().size(Size.fill(), Size.content())
                .cross(Flow.Cross.CENTER)
                .add(title(text))
                .add(Ui.grow());
        // A null right widget leaves only the title and the grow spacer.
        if (right != null) row.add(right);
        return row;
    }

    /** Centred, dim placeholder line for empty lists. */
    protected static Widget<?> empty(String text) {
        Label l = Label.of(text, 0xFF6E6F76).align(Label.Align.CENTER);
        // Full width is needed so the centre alignment spans the row.
        l.width(Size.fill());
        return Flow.column().size(Size.fill(), Size.content())
                .padding(Insets.vertical(14))
                .add(l);
    }
}
