// Stand-in for the game: a named render pipeline (no pixels are drawn).
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String name) {}
