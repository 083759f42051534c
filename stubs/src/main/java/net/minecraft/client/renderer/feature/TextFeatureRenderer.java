// Stand-in for the game: queued world text, drawn with the font when the frame is drawn.
package net.minecraft.client.renderer.feature;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.feature.submit.SubmitNode;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

public final class TextFeatureRenderer {
    private TextFeatureRenderer() {}

    public record Submit(Matrix4f pose, Font.DisplayMode displayMode, int lightCoords, Content content) implements SubmitNode {}

    public interface Content {
        record Text(float x, float y, FormattedCharSequence text, boolean dropShadow, int color,
                    int backgroundColor, int outlineColor) implements Content {}
    }
}
