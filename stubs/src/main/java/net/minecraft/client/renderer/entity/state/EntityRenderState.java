// Stand-in for the game: what an entity renderer draws, captured for one frame.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.network.chat.Component;

public class EntityRenderState {
    public int id;
    public boolean isDiscrete;
    public Component nameTag;
    public net.minecraft.world.phys.Vec3 nameTagAttachment;
    public float shadowRadius;
    public int lightCoords;
}
