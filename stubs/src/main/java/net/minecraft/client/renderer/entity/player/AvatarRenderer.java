// Stand-in for the game: the player renderer. Only its name display is drawn here; the loader stand-in
// runs the mixins' HEAD handlers first, and the game's own name tag is skipped when one cancels.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Mixins;

public class AvatarRenderer {
    public void submitNameDisplay(AvatarRenderState state, PoseStack poseStack, SubmitNodeCollector collector,
                                  CameraRenderState camera) {
        if (Mixins.head(this, "submitNameDisplay", state, poseStack, collector, camera)) return;
        // The game also submits a below-name score line when there is one. Here only the name tag
        // is submitted.
        if (state.nameTag != null && state.nameTagAttachment != null)
            collector.submitNameTag(poseStack, state.nameTagAttachment, state.nameTag, state.lightCoords, camera);
    }

    /**
     * Host entry (the client's {@code world} command): draws the name display of every other player in
     * the client level, and the local player's in third person, and returns one line per player with
     * what was submitted.
     */
    public static List<String> renderNameDisplays(Minecraft mc) {
        List<String> lines = new ArrayList<>();
        if (mc.level == null || mc.player == null) return lines;
        AvatarRenderer renderer = new AvatarRenderer();
        CameraRenderState camera = new CameraRenderState();
        for (AbstractClientPlayer p : mc.level.players()) {
            boolean self = p == mc.player;
            if (self && mc.options.getCameraType().isFirstPerson()) continue;
            AvatarRenderState s = new AvatarRenderState();
            s.id = p.getId();
            s.lightCoords = 0xF000F0;
            // The game gives other players in range a name tag; its own player's stays empty.
            if (!self && p.distanceToSqr(mc.player) <= 64 * 64) {
                s.nameTag = p.getDisplayName();
                s.nameTagAttachment = new Vec3(0, p.getBbHeight(), 0);
            }
            SubmitNodeStorage storage = new SubmitNodeStorage();
            renderer.submitNameDisplay(s, new PoseStack(), storage, camera);
            String what = storage.describe();
            lines.add(p.getName().getString() + ": " + (what.isEmpty() ? "nothing" : what));
        }
        return lines;
    }
}
