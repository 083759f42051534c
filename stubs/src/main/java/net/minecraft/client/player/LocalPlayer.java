// Stand-in for the game: the client's own player.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.stats.StatsCounter;

public class LocalPlayer extends AbstractClientPlayer {
    public LocalPlayer(ClientLevel level, GameProfile profile) { super(level, profile); }

    private final StatsCounter stats = new StatsCounter();

    public StatsCounter getStats() { return stats; }

    /** The stand-in has no audio. */
    public void playSound(SoundEvent sound, float volume, float pitch) {}
}
