// Stand-in for the game: the humanoid model (only its arm poses).
package net.minecraft.client.model;

public class HumanoidModel {
    /**
     * Only EMPTY exists here. The game's enum also has ITEM, BLOCK, BOW_AND_ARROW and others.
     */
    public enum ArmPose { EMPTY }
}
