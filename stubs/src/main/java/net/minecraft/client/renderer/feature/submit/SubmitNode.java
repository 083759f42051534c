// Stand-in for the game: one queued draw of a frame.
package net.minecraft.client.renderer.feature.submit;

public interface SubmitNode {
}
