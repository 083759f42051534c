// Stand-in for the game: the item a render state shows in one slot.
package net.minecraft.client.renderer.item;

import net.minecraft.world.item.ItemStack;

public class ItemStackRenderState {
    public ItemStack stack = ItemStack.EMPTY;

    public void clear() { stack = ItemStack.EMPTY; }
}
