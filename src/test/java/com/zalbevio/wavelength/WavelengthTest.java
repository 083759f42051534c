package com.zalbevio.wavelength;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.zalbevio.wavelength.common.data.ServerPermissions;
import com.zalbevio.wavelength.common.data.ServerProfileData;
import com.zalbevio.wavelength.common.data.WlPermission;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WavelengthTest {

    @TempDir Path dir;

    @Test
    void serverKeepsItsDataInTheWorldAcrossRestarts() throws Exception {
        FMLLoader.load(Dist.DEDICATED_SERVER, dir);
        GameProfile alice = GameProfile.offline("Alice");
        Path legacy = dir.resolve("config/wavelength_permissions.json");
        // A legacy config file grants broadcast. The first start brings it into the world's own
        // data.
        Files.writeString(legacy, "{\"" + alice.id() + "\": [\"broadcast\"]}");
        Path world = dir.resolve("world");

        // The player joins on the first start so that a profile gets written.
        Thread thread = start(world, true);
        stop(thread);
        Path data = world.resolve("wavelength");
        assertTrue(Files.exists(data.resolve("wavelength_server_profiles.json")));
        assertTrue(Files.exists(data.resolve("wavelength_modules.json")));

        // The legacy copy was brought in once: the world's own file wins from now on.
        Files.writeString(legacy, "{}");
        stop(start(world, false));
        // Name and permission come back from the world's files, because the legacy file now grants
        // nothing.
        assertEquals("Alice", ServerProfileData.get(alice.id()).username);
        assertTrue(ServerPermissions.has(alice.id(), WlPermission.BROADCAST));
    }

    @Test
    void anUnreadableProfilesFileIsKeptAsideAndNotOverwritten() throws Exception {
        FMLLoader.load(Dist.DEDICATED_SERVER, dir);
        Path data = Files.createDirectories(dir.resolve("world/wavelength"));
        // This JSON is malformed. Starting must move it byte-for-byte to a .corrupt copy and must
        // not write over it.
        String unreadable = "{\"profiles\": {,}}";
        Files.writeString(data.resolve("wavelength_server_profiles.json"), unreadable);
        stop(start(dir.resolve("world"), true));
        assertEquals(unreadable, Files.readString(data.resolve("wavelength_server_profiles.json.corrupt")));
    }

    /**
     * Static so that stop() halts the server started last. Only one server runs at a time.
     */
    private static MinecraftServer server;

    /** Runs a server on its own thread; Alice logs in (a client without Wavelength's channels) when asked. */
    private static Thread start(Path world, boolean aliceJoins) throws InterruptedException {
        server = new MinecraftServer(world);
        Thread t = new Thread(server::run);
        t.start();
        if (aliceJoins) {
            Connection[] pair = Connection.memoryPair();
            pair[0].setHandler((kind, buf) -> { }, () -> { });
            server.connect(pair[1]);
            pair[0].login("Alice", Set.of());
        }
        // Waits for a queued task to run, so the server loop is up before the test goes on.
        CountDownLatch ran = new CountDownLatch(1);
        server.execute(ran::countDown);
        ran.await();
        return t;
    }

    private static void stop(Thread t) throws InterruptedException {
        // Halting and then joining ensures the server thread has ended before its files are read.
        server.halt();
        t.join();
    }
}
