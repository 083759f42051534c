// Stand-in for the game: a crop (wheat and the like); breaking one harvests it.
package net.minecraft.world.level.block;

public class CropBlock extends Block {}
