/*
 * Plays fixed game sound events for UI feedback, each at its own volume and pitch, through the
 * client's local player.
 */
package com.zalbevio.wavelength.client.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

public final class Sounds {

    private Sounds() {}

    private static void play(SoundEvent sound, float vol, float pitch) {
        Minecraft mc = Minecraft.getInstance();
        // With no local player there is nothing to play the sound through, so the call does
        // nothing.
        if (mc.player != null) mc.player.playSound(sound, vol, pitch);
    }

    // Generic tap.
    public static void click() { play(SoundEvents.UI_BUTTON_CLICK.value(), 1f, 1f); }

    // Page flip - tab switches.
    public static void tab() { play(SoundEvents.BOOK_PAGE_TURN, 0.7f, 1f); }

    // Discrete tick (toggles, clicked controls).
    public static void tick() { play(SoundEvents.WOODEN_BUTTON_CLICK_ON, 1f, 1.5f); }

    // Positive confirmation.
    public static void success() { play(SoundEvents.EXPERIENCE_ORB_PICKUP, 1f, 1.2f); }

    // Negative feedback - lower-pitched click.
    public static void negative() { play(SoundEvents.UI_BUTTON_CLICK.value(), 1f, 0.7f); }
}
