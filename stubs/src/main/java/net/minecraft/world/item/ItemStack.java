// Stand-in for the game: a stack of items (only the empty stack is used).
package net.minecraft.world.item;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack();

    private ItemStack() {}
}
