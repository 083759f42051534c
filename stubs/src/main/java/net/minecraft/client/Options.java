// Stand-in for the game: the client options; the key bindings are kept in <gameDir>/options.txt.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class Options {
    public final KeyMapping keyPlayerList = new KeyMapping("key.playerlist", 43);
    /** F5: first person, third person back, third person front. */
    public final KeyMapping keyTogglePerspective = new KeyMapping("key.togglePerspective", 62);

    private static Path file() { return Minecraft.getInstance().gameDirectory.resolve("options.txt"); }

    /** Reads the saved key bindings (once the mods have made their key mappings). */
    public void load() {
        try {
            if (!Files.exists(file())) return;
            for (String line : Files.readAllLines(file())) {
                int i = line.indexOf(':');
                KeyMapping m = line.startsWith("key_") && i > 0 ? KeyMapping.ALL.get(line.substring(4, i)) : null;
                if (m != null) m.setKey(InputConstants.getKey(line.substring(i + 1)));
            }
            KeyMapping.resetMapping();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void save() {
        List<String> lines = new ArrayList<>();
        for (KeyMapping m : KeyMapping.ALL.values()) lines.add("key_" + m.getName() + ":" + m.saveString());
        try {
            Files.createDirectories(file().getParent());
            Files.write(file(), lines);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private CameraType cameraType = CameraType.FIRST_PERSON;

    public CameraType getCameraType() { return cameraType; }

    public void setCameraType(CameraType type) { cameraType = type; }
}
