package com.zalbevio.wavelength.mixin;

import com.zalbevio.wavelength.client.render.NameplateWorldRenderer;
import com.zalbevio.wavelength.config.WavelengthConfig;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces the vanilla player name display with custom nameplates drawn by
 * {@link NameplateWorldRenderer}, and optionally shows the own-player label in third person.
 */
@Mixin(AvatarRenderer.class)
public abstract class MixinEntityRenderer {

    private static final float NAMEPLATE_SCALE = 0.70f;
    private static final float SNEAK_FADE = 0.45f;
    /**
     * World-space subtitle scale relative to the name line.
     */
    private static final float SUB_SCALE = 0.80f;
    /**
     * Max width for the rank line text block.
     */
    private static final int RANK_MAX_W = 150;
    private static final int FONT_H = 9;
    /** Padding between row top/bottom and panel edge (name vs subtitle). */
    private static final int NAME_PAD_Y = 3;
    /** Smaller than name padding so the subtitle block stays a compact strip. */
    private static final int SUB_PAD_Y = 1;
    /** Gap below the name row before the subtitle. */
    private static final int PANEL_GAP = 2;
    private static final int RANK_TEXT = 0xFFDDBB55;
    private static final int RANK_TEXT_GHOST = 0xFF999966;
    /** Panel fill: single dark neutral. */
    private static final int PANEL_RGB = 0x202125;
    private static final int PANEL_BORDER_RGB = 0x6A6B73; // Lighter edge
    private static final float PANEL_PAD_X = 6f;
    private static final float PANEL_PAD_Y = 4f;

    @Inject(
            method = "submitNameDisplay(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V",
            at = @At("HEAD"),
            cancellable = true
    )
    private void wavelength$renderLabel(AvatarRenderState state, PoseStack matrices,
                                         SubmitNodeCollector renderQueue,
                                         CameraRenderState cameraState, CallbackInfo ci) {
        // ── Custom nameplates off: restore the own-player label in third person ──────────────────
        // When enabled, fill in the missing name tag fields for the local player so vanilla draws it.
        // Other players are left to vanilla.
        if (!WavelengthConfig.get().customNameplates) {
            // Vanilla leaves the name tag empty for the local player, so both fields are filled
            // here so vanilla draws it in third person.
            Minecraft mc = Minecraft.getInstance();
            if (WavelengthConfig.get().showOwnNameplateInF5
                    && mc.player != null
                    && state.id == mc.player.getId()
                    && !mc.options.getCameraType().isFirstPerson()) {
                // Existing values are kept; only null fields are filled, so a tag vanilla already
                // set is not replaced.
                if (state.nameTag == null) {
                    state.nameTag = mc.player.getDisplayName();
                }
                if (state.nameTagAttachment == null) {
                    // Anchors the label at the top of the bounding box, the same fallback the
                    // custom path uses below.
                    state.nameTagAttachment = new Vec3(0, mc.player.getBbHeight(), 0);
                }
            }
            // Never cancels in this branch, so vanilla always draws the name display when custom
            // nameplates are off.
            return;
        }

        Minecraft client = Minecraft.getInstance();
        if (client.level == null) return;

        AbstractClientPlayer player = null;
        UUID uuid = null;
        // The render state carries only the entity id, so the live player is found by a linear
        // scan of loaded players; no match means vanilla keeps drawing.
        for (AbstractClientPlayer p : client.level.players()) {
            if (p.getId() == state.id) { player = p; uuid = p.getUUID(); break; }
        }
        if (player == null || uuid == null) return;

        // Cancelled only after a matching player is found; from here on vanilla draws nothing,
        // even when a check below returns early.
        ci.cancel();

        if (client.player != null && client.player.getUUID().equals(uuid)) {
            boolean thirdPerson = !client.options.getCameraType().isFirstPerson();
            if (!WavelengthConfig.get().showOwnNameplateInF5 || !thirdPerson) {
                // Own-player nameplate not drawn for the local player.
                return;
            }
            // Falls through -> draws only in third person when explicitly enabled.
        }

        Vec3 labelPos = state.nameTagAttachment;
        // A null attachment means vanilla chose not to show a tag, so the distance and visibility
        // checks are redone here before drawing anyway.
        if (labelPos == null) {
            if (client.player == null) return;
            // Compares squared distance against 48 blocks squared (2304) to avoid a square root.
            if (client.player.distanceToSqr(player) > 48.0 * 48.0) return;
            if (player.isInvisibleTo(client.player)) return;
            labelPos = new Vec3(0, player.getBbHeight(), 0);
        }

        boolean isLocal = client.player != null
                && client.player.getUUID().equals(uuid);

        matrices.pushPose();
        // Lifts the panel half a block above the attachment point so it clears the head.
        matrices.translate(labelPos.x, labelPos.y + 0.5f, labelPos.z);
        // Turns the panel to face the camera.
        matrices.rotate(cameraState.orientation);
        float ws = 0.0175f; // World-space scale
        // The negative Y flips text coordinates to grow downward; 0.0175 turns one font pixel into
        // 0.0175 blocks, so the 9-pixel font is about 0.16 blocks tall.
        matrices.scale(ws, -ws, ws);
        NameplateWorldRenderer.drawNow(renderQueue, matrices, player, uuid, state.lightCoords, state.isDiscrete, state.showExtraEars, isLocal);
        // Must pair with pushPose above so the translation, rotation and scale do not leak into
        // later rendering.
        matrices.popPose();
    }
}
