// Stand-in for the game: a stack of transforms that renderers push, pop and multiply (JOML matrices).
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;
import org.joml.Quaternionfc;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() { poses.push(new Pose(new Matrix4f())); }

    public void pushPose() { poses.push(last().copy()); }

    public void popPose() { poses.pop(); }

    public Pose last() { return poses.peek(); }

    public void translate(double x, double y, double z) { last().pose.translate((float) x, (float) y, (float) z); }

    public void scale(float x, float y, float z) { last().pose.scale(x, y, z); }

    public void rotate(Quaternionfc q) { last().pose.rotate(q); }

    public static final class Pose {
        /**
         * Position matrix only; the game's Pose also keeps a normal matrix, updated by scale and
         * rotate.
         */
        private final Matrix4f pose;

        Pose(Matrix4f pose) { this.pose = pose; }

        public Matrix4f pose() { return pose; }

        public Pose copy() { return new Pose(new Matrix4f(pose)); }
    }
}
