/*
 * Checks portal gating on both the nether and end portal blocks: with the gate closed, a player
 * who steps in gets no portal set while a plain entity still does, and once the gate opens the
 * player does too. Each step calls entityInside directly, and the finally block reopens both gates
 * so the static gate state does not leak into later tests.
 */
package com.zalbevio.wavelength.mixin;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.mojang.authlib.GameProfile;
import com.zalbevio.wavelength.common.data.DimensionGateManager;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EndPortalBlock;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PortalMixinTest {

    @TempDir Path dir;

    @Test
    void closedPortalsHoldPlayersBackAndLetOtherEntitiesPass() {
        FMLLoader.load(Dist.DEDICATED_SERVER, dir);
        // A server built on a temporary world folder, whose overworld hosts the test entities.
        ServerLevel level = new MinecraftServer(dir.resolve("world")).overworld();
        try {
            for (Block portal : new Block[] {new NetherPortalBlock(), new EndPortalBlock()}) {
                // Gate names follow the block type: nether for NetherPortalBlock, end otherwise.
                String dim = portal instanceof NetherPortalBlock ? "nether" : "end";
                // A fresh player and item for each portal, so a portal set in one pass cannot
                // carry into the next.
                ServerPlayer player = new ServerPlayer(level, GameProfile.offline("Alice"));
                Entity item = new Entity(level, UUID.randomUUID());

                DimensionGateManager.set(dim, false, "", "", false);
                stepIn(portal, level, player);
                stepIn(portal, level, item);
                // The player's portal stays null while the item's is the portal block itself.
                assertNull(player.portal, dim);
                assertSame(portal, item.portal, dim);

                DimensionGateManager.set(dim, true, "", "", false);
                stepIn(portal, level, player);
                assertSame(portal, player.portal, dim);
            }
        } finally {
            DimensionGateManager.set("nether", true, "", "", false);
            DimensionGateManager.set("end", true, "", "", false);
        }
    }

    /** As the game calls it each tick an entity stands in the portal block. */
    private static void stepIn(Block portal, ServerLevel level, Entity e) {
        portal.entityInside(new BlockState(portal), level, new BlockPos(0, 64, 0), e, new InsideBlockEffectApplier() { }, true);
    }
}
