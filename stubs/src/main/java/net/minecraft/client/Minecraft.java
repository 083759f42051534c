// Stand-in for the game: the client instance. Holds what the mod reads on the client side.
package net.minecraft.client;

public class Minecraft {
    private static Minecraft instance;

    public static Minecraft getInstance() {
        return instance;
    }

    /** The running client sets itself as the instance. */
    protected static void setInstance(Minecraft mc) {
        instance = mc;
    }
}
