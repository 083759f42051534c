// Stand-in for the game: render state of a humanoid (pose flags and worn equipment).
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.item.ItemStack;

public class HumanoidRenderState extends ArmedEntityRenderState {
    public boolean isCrouching, isUsingItem, isFallFlying, isVisuallySwimming;
    public float ticksUsingItem, swimAmount;
    public ItemStack headEquipment = ItemStack.EMPTY, chestEquipment = ItemStack.EMPTY;
    public ItemStack legsEquipment = ItemStack.EMPTY, feetEquipment = ItemStack.EMPTY;
}
