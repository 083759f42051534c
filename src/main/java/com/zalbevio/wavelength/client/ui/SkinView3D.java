package com.zalbevio.wavelength.client.ui;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.ArmedEntityRenderState;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector2f;
import org.joml.Vector3f;

/**
 * Renders a living entity's full 3D body via the MC entity render pipeline.
 * The render state is captured each frame and reset to a clean, static
 * standing pose; the model slowly auto-rotates while idle, and mouse drag
 * rotates it (yaw) and tilts it (pitch).
 *
 * <p>When a {@code targetUuid} is provided and the entity is not that target,
 * its armor is stripped and all skin layers are shown, so the view shows the
 * skin rather than the stand-in entity's gear.
 */
public final class SkinView3D extends Widget<SkinView3D> {

    private final Supplier<LivingEntity> entitySupplier;
    private final Supplier<PlayerSkin> fallbackSkin;
    private final UUID targetUuid;

    private float yaw = 180f;
    private float pitch = 0f;
    private boolean dragging = false;
    private long lastInteractMs = 0;
    private float lastT = -1f;

    /** Outline-border colour drawn around the viewport. */
    private int borderColor = 0xFF34353A;

    /** Sets the outline-border colour (ARGB) drawn around the model area. */
    public SkinView3D borderColor(int color) { this.borderColor = color; return this; }

    private static final float MODEL_SCALE_FRAC = 0.46f;
    private static final float SPIN_DEG_PER_SEC = 16f;
    private static final long SPIN_RESUME_MS = 1800;

    /**
     * @param entitySupplier per-frame source for the rendered entity; a null
     *        supplier or null result shows the fallback face.
     * @param fallbackSkin skin shown as a face if the entity is missing or its
     *        rendering fails; also applied to the rendered body when present.
     * @param targetUuid UUID of the player being shown. When the entity
     *        matches it, its gear and layers are kept as-is. Null = no
     *        filtering.
     */
    public SkinView3D(Supplier<LivingEntity> entitySupplier, Supplier<PlayerSkin> fallbackSkin, UUID targetUuid) {
        this.entitySupplier = entitySupplier;
        this.fallbackSkin = fallbackSkin;
        this.targetUuid = targetUuid;
        hsize = Size.fill();
        vsize = Size.fixed(150);
    }

    @Override public int contentWidth() { return 0; }

    @Override public int contentHeight(int forWidth) { return Math.round(vsize.value); }

    // Press inside starts a rotate drag.
    @Override public boolean mouseDown(double mx, double my, int button) {
        if (!visible) return false;
        if (button != Keys.MOUSE_LEFT || !contains(mx, my)) return false;
        dragging = true;
        grabDrag(this);
        lastInteractMs = System.currentTimeMillis();
        return true;
    }

    @Override public void mouseUp(double mx, double my, int button) {
        dragging = false;
        releaseDrag();
    }

    @Override public boolean mouseDrag(double mx, double my, int button, double dx, double dy) {
        if (!dragging) return false;
        // Horizontal drag turns the yaw freely. Vertical tilt is limited to ±32° so the model
        // cannot flip over.
        yaw -= (float) dx * 0.85f;
        pitch = clamp(pitch - (float) dy * 0.5f, -32f, 32f);
        lastInteractMs = System.currentTimeMillis();
        return true;
    }

    @Override public void render(UiContext ctx) {
        float t = ctx.time;
        // The first frame has no previous time, so dt is 0. The gap is capped at 50 ms so a
        // stalled frame does not jump the spin.
        float dt = lastT < 0 ? 0 : Math.min(0.05f, t - lastT);
        lastT = t;
        // Auto-spin resumes only 1.8 s after the last press or drag, so it does not fight the
        // user.
        if (!dragging && System.currentTimeMillis() - lastInteractMs > SPIN_RESUME_MS)
            yaw = (yaw + dt * SPIN_DEG_PER_SEC) % 360f;

        ctx.rect(x, y, w, h, 0x22000000);
        ctx.border(x, y, w, h, borderColor);

        LivingEntity ent = entitySupplier != null ? entitySupplier.get() : null;
        if (ent == null) { drawFallback(ctx); return; }
        try {
            drawEntity(ctx, ent);
        } catch (Exception ignored) {
            drawFallback(ctx);
        }
    }

    private void drawEntity(UiContext ctx, LivingEntity ent) {
        Minecraft mc = Minecraft.getInstance();
        float tickDelta = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);

        // Override body + head rotation for a clean face-the-camera render so
        // mouse drag fully rotates (don't want the head to trail the body).
        float oBodyYaw = ent.yBodyRot, oLastBodyYaw = ent.yBodyRotO;
        float oHeadYaw = ent.yHeadRot, oLastHeadYaw = ent.yHeadRotO;
        float oYaw = ent.getYRot(), oPitch = ent.getXRot();
        float oLastYaw = ent.yRotO, oLastPitch = ent.xRotO;
        // Both current and previous rotations are set, so partial-tick interpolation gives exactly
        // the widget's yaw and the head does not lag the body.
        ent.yBodyRot = yaw; ent.yBodyRotO = yaw;
        ent.yHeadRot = yaw; ent.yHeadRotO = yaw;
        ent.setYRot(yaw); ent.yRotO = yaw;
        ent.setXRot(0); ent.xRotO = 0;

        EntityRenderState state;
        try {
            EntityRenderDispatcher dispatcher = mc.getEntityRenderDispatcher();
            state = dispatcher.getRenderer(ent).createRenderState(ent, tickDelta);
        } finally {
            ent.yBodyRot = oBodyYaw; ent.yBodyRotO = oLastBodyYaw;
            ent.yHeadRot = oHeadYaw; ent.yHeadRotO = oLastHeadYaw;
            ent.setYRot(oYaw); ent.yRotO = oLastYaw;
            ent.setXRot(oPitch); ent.xRotO = oLastPitch;
        }

        state.nameTag = null;
        state.shadowRadius = 0;
        // Full-bright light coordinates, so the model does not pick up the world lighting at the
        // entity's position.
        state.lightCoords = 0xF000F0;

        // Without a target UUID, or for the target itself, gear and layers are kept as they are.
        boolean isRealTarget = targetUuid == null || ent.getUUID().equals(targetUuid);

        PlayerSkin resolved = fallbackSkin != null ? fallbackSkin.get() : null;

        if (state instanceof LivingEntityRenderState l) {
            l.walkAnimationPos = 0; l.walkAnimationSpeed = 0;
            l.pose = Pose.STANDING;
            l.isUpsideDown = false; l.isAutoSpinAttack = false;
        }
        if (state instanceof ArmedEntityRenderState a) {
            a.swingAnimation = 0;
            a.rightArmPose = HumanoidModel.ArmPose.EMPTY;
            a.leftArmPose = HumanoidModel.ArmPose.EMPTY;
            a.rightHandItemStack = ItemStack.EMPTY;
            a.leftHandItemStack = ItemStack.EMPTY;
            a.rightHandItemState.clear();
            a.leftHandItemState.clear();
        }
        if (state instanceof HumanoidRenderState h) {
            h.isCrouching = false; h.isUsingItem = false;
            h.ticksUsingItem = 0; h.swimAmount = 0;
            h.isFallFlying = false; h.isVisuallySwimming = false;
            if (!isRealTarget) {
                h.headEquipment = ItemStack.EMPTY;
                h.chestEquipment = ItemStack.EMPTY;
                h.legsEquipment = ItemStack.EMPTY;
                h.feetEquipment = ItemStack.EMPTY;
            }
        }
        if (state instanceof AvatarRenderState ar) {
            if (resolved != null) ar.skin = resolved;
            ar.capeFlap = 0; ar.capeLean = 0; ar.capeLean2 = 0;
            ar.fallFlyingTimeInTicks = 0;
            ar.heldOnHead.clear();
            ar.parrotOnLeftShoulder = null; ar.parrotOnRightShoulder = null;
            if (!isRealTarget) {
                // The cape shows only when the fallback skin actually has one.
                ar.showCape = resolved != null && resolved.cape() != null;
                ar.showHat = true; ar.showJacket = true;
                ar.showLeftSleeve = true; ar.showRightSleeve = true;
                ar.showLeftPants = true; ar.showRightPants = true;
                ar.arrowCount = 0; ar.stingerCount = 0;
            }
        }

        // pose().m00 is the current x scale; map the widget box to screen coords.
        Matrix3x2fStack pose = ctx.dc.pose();
        // m00 is the current GUI x scale; the model size is multiplied by it so it matches the
        // scaled box in screen pixels.
        float matrixScale = pose.m00;
        Vector2f tl = pose.transformPosition(x, y, new Vector2f());
        Vector2f br = pose.transformPosition(x + w, y + h, new Vector2f());
        int gx1 = Math.round(tl.x), gy1 = Math.round(tl.y);
        int gx2 = Math.round(br.x), gy2 = Math.round(br.y);

        // Dividing by the entity's scale keeps scaled entities the same size on screen; the 0.1
        // floor stops a tiny scale from blowing up the size.
        float entScale = Math.max(0.1f, ent.getScale());
        int size = Math.max(1, Math.round(h * MODEL_SCALE_FRAC * matrixScale / entScale));

        float pitchRad = (float) Math.toRadians(pitch);
        // A half turn about Z sets the model upright in GUI space; the pitch is also passed
        // separately as the camera override.
        Quaternionf rotation = new Quaternionf().rotateZ((float) Math.PI);
        Quaternionf cameraOverride = new Quaternionf().rotateX(pitchRad);
        rotation.mul(cameraOverride);

        // Shifting by half the bounding-box height centres the body vertically in the box.
        Vector3f translation = new Vector3f(0, ent.getBbHeight() / 2f, 0);

        // The box is already in screen coords; draw with an identity pose
        // and restore it afterwards.
        pose.pushMatrix();
        // The corner coordinates are already transformed, so keeping the GUI transform would apply
        // it a second time.
        pose.identity();
        ctx.dc.entity(state, size, translation, rotation, cameraOverride, gx1, gy1, gx2, gy2);
        pose.popMatrix();
    }

    private void drawFallback(UiContext ctx) {
        PlayerSkin skin = fallbackSkin != null ? fallbackSkin.get() : null;
        // The face is the smaller side less a 40 px margin, clamped between 32 and 110 px.
        int face = Math.min(w, h) - 40;
        face = Math.max(32, Math.min(face, 110));
        int fx = x + (w - face) / 2;
        int fy = y + (h - face) / 2;
        if (skin != null) PlayerFaceExtractor.extractRenderState(ctx.dc, skin, fx, fy, face);
        else ctx.rect(fx, fy, face, face, 0xFF222327);
    }

    private static float clamp(float v, float lo, float hi) { return v < lo ? lo : Math.min(v, hi); }
}
