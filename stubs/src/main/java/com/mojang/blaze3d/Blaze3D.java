// Stand-in for the game's platform layer: there is no browser, so an opened link is printed and recorded.
package com.mojang.blaze3d;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Blaze3D {
    /** Every URI opened, oldest first. */
    public static final List<URI> OPENED = new CopyOnWriteArrayList<>();

    private Blaze3D() {}

    public static void openUri(URI uri) {
        OPENED.add(uri);
        System.out.println("[Browser] " + uri);
    }
}
