// Stand-in for the game: a portal block; standing in it lets the entity through (mixins may cancel).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.loading.Mixins;

public class EndPortalBlock extends Block {
    @Override
    public void entityInside(BlockState state, Level level, BlockPos pos, Entity entity,
                             InsideBlockEffectApplier applier, boolean intersects) {
        if (Mixins.head(this, "entityInside", state, level, pos, entity, applier, intersects)) return;
        // The game's body first checks entity.canUsePortal; this stub never does.
        entity.setAsInsidePortal(this, pos);
    }
}
