package com.zalbevio.wavelength.mixin;

import com.zalbevio.wavelength.common.data.DimensionGateManager;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EndPortalBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Blocks End portal travel for players while the End is closed.
 *
 * <p>Cancels {@link EndPortalBlock#entityInside} at HEAD so the vanilla
 * server-side teleport logic is never reached for players while the End
 * is closed.</p>
 */
@Mixin(EndPortalBlock.class)
public class MixinEndPortalBlock {

    /**
     * Runs on every tick a player stands in the portal, so the cancel and the action-bar warning
     * repeat each tick while the End stays closed.
     */
    @Inject(method = "entityInside", at = @At("HEAD"), cancellable = true)
    private void wavelength$blockEndPortal(BlockState state, Level level, BlockPos pos, Entity entity,
                                           InsideBlockEffectApplier applier, boolean intersects, CallbackInfo ci) {
        // The teleport is decided on the server only; the client side is left untouched and gets
        // no warning.
        if (level.isClientSide()) return;
        if (DimensionGateManager.isEndOpen()) return;
        // Only players are held back; items, mobs and other entities still pass through when the
        // End is closed.
        if (!(entity instanceof Player)) return;

        // Cancelling at HEAD skips the whole vanilla body, including the portal effect applier, so
        // nothing is queued for this entity.
        ci.cancel();

        // Warn the player on the action bar.
        if (entity instanceof ServerPlayer sp) {
            sp.sendOverlayMessage(Component.literal("§c⚠ The End is currently closed by the server."));
        }
    }
}
