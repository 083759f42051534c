// Stand-in for the game: the frame renderer, named by the mod's accessor mixin (which nothing calls).
package net.minecraft.client.renderer;

public class GameRenderer {
}
