package com.zalbevio.wavelength;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLLoader;

/** Alice's stand-in client hosting singleplayer, and the waits and checks the client tests share. */
public final class Singleplayer {

    private Singleplayer() { }

    /** Loads the client side in {@code dir}, starts singleplayer and waits until Alice is in the world. */
    public static Minecraft join(Path dir) {
        Minecraft mc = new Minecraft(GameProfile.offline("Alice"), dir);
        FMLLoader.load(Dist.CLIENT, dir);
        mc.startSingleplayer();
        await(mc, () -> mc.player != null);
        return mc;
    }

    /** Runs the client's queued work until the condition holds (8 s at most). */
    public static void await(Minecraft mc, BooleanSupplier done) {
        // The deadline is wall-clock time. A condition that never holds fails the test after 8000
        // ms instead of hanging it.
        long end = System.currentTimeMillis() + 8000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Runs the client's queued tasks on this thread, so work posted to the client can land
            // between checks.
            mc.runAllTasks();
            Thread.onSpinWait();
        }
    }

    /** Whether the last frame drew {@code text} (ignoring case). */
    public static boolean drawn(Minecraft mc, String text) {
        // Matches a draw's whole text, ignoring case, so a substring does not count. Draws with no
        // text, such as fills, never match.
        return mc.frame.frame().stream().anyMatch(d -> text.equalsIgnoreCase(d.text()));
    }
}
