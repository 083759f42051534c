// Stand-in for the game: the client's own player.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.stats.StatsCounter;

public class LocalPlayer extends AbstractClientPlayer {
    /** Sounds played to this player, oldest first (the stand-in has no audio). */
    public final List<SoundEvent> playedSounds = new ArrayList<>();

    public LocalPlayer(ClientLevel level, GameProfile profile) { super(level, profile); }

    private final StatsCounter stats = new StatsCounter();

    public StatsCounter getStats() { return stats; }

    public void playSound(SoundEvent sound, float volume, float pitch) { playedSounds.add(sound); }
}
