// Stand-in for the game: render state of a player avatar (skin, cape and skin layers).
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.entity.player.PlayerSkin;

public class AvatarRenderState extends HumanoidRenderState {
    public PlayerSkin skin;
    public float capeFlap, capeLean, capeLean2, fallFlyingTimeInTicks;
    public final ItemStackRenderState heldOnHead = new ItemStackRenderState();
    /** Shoulder parrots (null = none). */
    public Object parrotOnLeftShoulder, parrotOnRightShoulder;
    public boolean showExtraEars;
    public boolean showCape, showHat, showJacket, showLeftSleeve, showRightSleeve, showLeftPants, showRightPants;
    public int arrowCount, stingerCount;
}
