package com.zalbevio.wavelength.mixin;

import com.zalbevio.wavelength.common.data.DimensionGateManager;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Blocks Nether portal travel for players while the Nether is closed.
 *
 * <p>Cancels {@link NetherPortalBlock#entityInside} at HEAD on the server side,
 * so players in the portal block are not sent to the Nether while it is closed.
 * Non-player entities are unaffected.</p>
 */
@Mixin(NetherPortalBlock.class)
public class MixinNetherPortalBlock {

    /**
     * Runs on every tick a player stands in the portal, so the cancel and the action-bar warning
     * repeat each tick while the Nether stays closed.
     */
    @Inject(method = "entityInside", at = @At("HEAD"), cancellable = true)
    private void wavelength$blockNetherPortal(BlockState state, Level level, BlockPos pos, Entity entity,
                                              InsideBlockEffectApplier applier, boolean intersects, CallbackInfo ci) {
        // Portal travel is handled on the server only; client calls go on unchanged and show no
        // warning.
        if (level.isClientSide()) return;
        if (DimensionGateManager.isNetherOpen()) return;
        // Only players are stopped; other entities still travel through even while the Nether is
        // closed.
        if (!(entity instanceof Player)) return;

        // Cancelling at HEAD skips the whole vanilla body, so the portal wait time and the
        // teleport are never started for the player.
        ci.cancel();

        // Warn the player on the action bar.
        if (entity instanceof ServerPlayer sp) {
            sp.sendOverlayMessage(Component.literal("§c⚠ The Nether is currently closed by the server."));
        }
    }
}
