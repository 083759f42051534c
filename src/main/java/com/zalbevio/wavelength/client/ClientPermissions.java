/*
 * Tracks per-player permission sets in a static map and reports which permissions flipped for the
 * local player. apply stores a copy of each incoming set and drops the entry when the set is
 * empty. It compares against the previous set only for the local player, and only after that
 * player's first update has primed the comparison. granted, isGranted and self read the map, and
 * reset clears both the map and the primed flag.
 */
package com.zalbevio.wavelength.client;

import com.zalbevio.wavelength.common.data.WlPermission;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;

public final class ClientPermissions {

    private static final Map<UUID, EnumSet<WlPermission>> grants = new HashMap<>();

    private ClientPermissions() { }

    /**
     * Stays false until the first apply for the local player, so the initial sync reports nothing
     * instead of treating every granted permission as a change.
     */
    private static boolean primedSelf = false;

    public static List<WlPermission> apply(UUID uuid, EnumSet<WlPermission> perms) {
        if (uuid == null) return List.of();
        EnumSet<WlPermission> next = perms == null
                ? EnumSet.noneOf(WlPermission.class) : EnumSet.copyOf(perms);
        EnumSet<WlPermission> prev = grants.getOrDefault(uuid, EnumSet.noneOf(WlPermission.class));

        Minecraft mc = Minecraft.getInstance();
        boolean isSelf = mc.player != null && mc.player.getUUID().equals(uuid);
        List<WlPermission> changed = new ArrayList<>();
        if (isSelf && primedSelf) {
            for (WlPermission p : WlPermission.values()) {
                if (prev.contains(p) != next.contains(p)) changed.add(p);
            }
        }
        if (isSelf) primedSelf = true;

        // Empty sets are removed rather than stored, so isGranted's null check covers both unknown
        // and permissionless players.
        if (next.isEmpty()) grants.remove(uuid);
        else grants.put(uuid, next);
        return changed;
    }

    public static EnumSet<WlPermission> granted(UUID uuid) {
        EnumSet<WlPermission> set = grants.get(uuid);
        return set == null ? EnumSet.noneOf(WlPermission.class) : EnumSet.copyOf(set);
    }

    public static boolean isGranted(UUID uuid, WlPermission perm) {
        EnumSet<WlPermission> set = grants.get(uuid);
        return set != null && set.contains(perm);
    }

    public static boolean self(WlPermission perm) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return false;
        return isGranted(mc.player.getUUID(), perm);
    }

    public static void reset() {
        grants.clear();
        primedSelf = false;
    }
}
