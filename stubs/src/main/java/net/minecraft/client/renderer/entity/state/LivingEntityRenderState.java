// Stand-in for the game: render state of a living entity.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.Pose;

public class LivingEntityRenderState extends EntityRenderState {
    public float walkAnimationPos, walkAnimationSpeed;
    public Pose pose = Pose.STANDING;
    public boolean isUpsideDown, isAutoSpinAttack;
}
