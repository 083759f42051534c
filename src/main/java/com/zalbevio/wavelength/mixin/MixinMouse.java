/*
 * Forwards left-button presses to TopBarHud as GUI-scaled coordinates, but only while no screen is
 * open and the cursor is not captured. It injects at the head of MouseHandler.onButton and never
 * cancels, so vanilla click handling still runs afterwards.
 */
package com.zalbevio.wavelength.mixin;

import com.zalbevio.wavelength.client.gui.TopBarHud;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.input.MouseButtonInfo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
public class MixinMouse {

    @Inject(method = "onButton", at = @At("HEAD"))
    private void wavelength$onButton(long window, MouseButtonInfo buttonInfo, int action, CallbackInfo ci) {
        // Releases and repeats return early; only the press fires a click.
        if (action != org.lwjgl.glfw.GLFW.GLFW_PRESS) return;
        if (buttonInfo.button() != com.zalbevio.wavelength.client.ui.Keys.MOUSE_LEFT) return;

        Minecraft client = Minecraft.getInstance();
        if (client.gui.screen() != null) return;
        if (client.getWindow() == null) return;
        // Ignore clicks while the cursor is captured by the game
        if (org.lwjgl.glfw.GLFW.glfwGetInputMode(window,
                org.lwjgl.glfw.GLFW.GLFW_CURSOR)
                == org.lwjgl.glfw.GLFW.GLFW_CURSOR_DISABLED) return;

        double scaleFactor = client.getWindow().getGuiScale();
        // A zero or negative scale would make the division below meaningless, so the click is
        // dropped.
        if (scaleFactor <= 0) return;
        // The cursor position is in window pixels, so dividing by the GUI scale gives HUD
        // coordinates: x 640 at scale 2 becomes 320.
        int guiX = (int) (client.mouseHandler.xpos() / scaleFactor);
        int guiY = (int) (client.mouseHandler.ypos() / scaleFactor);

        TopBarHud.onMouseClick(guiX, guiY);
    }
}
