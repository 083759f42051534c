/*
 * Runs a client in a singleplayer world against a local HTTP server that serves a versions.json
 * written by each test, then runs UpdateChecker again and looks for its toast in the recorded
 * frame. A newer build for the same game version must show a toast whose button opens the Modrinth
 * page; an equal, older or other-game build must leave the state UP_TO_DATE with no toast. The URL
 * property is set for each test and restored afterwards.
 */
package com.zalbevio.wavelength.common.network;

import static com.zalbevio.wavelength.Singleplayer.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.modrinth.ApiServer;
import com.mojang.blaze3d.Blaze3D;
import com.sun.net.httpserver.HttpServer;
import com.zalbevio.wavelength.Singleplayer;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor.Draw;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A client's update check against the stand-in version list (this build is 1.0.0+26.1.2). */
class UpdateCheckerTest {

    private static final String URL_PROPERTY = "wavelength.updateUrl";

    @TempDir Path dir;
    /**
     * Read when the instance is made, before join overrides the property; JUnit makes one instance
     * per test, so quit restores each test's own value.
     */
    private final String urlBefore = System.getProperty(URL_PROPERTY);
    private HttpServer api;
    private Minecraft mc;

    @BeforeEach
    void join() throws Exception {
        api = ApiServer.start(0, dir.resolve("versions.json"));
        // Port 0 lets the server pick a free port, read back here for the URL.
        System.setProperty(URL_PROPERTY, "http://127.0.0.1:" + api.getAddress().getPort() + "/");
        mc = Singleplayer.join(dir);
    }

    @AfterEach
    void quit() {
        mc.stop();
        api.stop(0);
        if (urlBefore == null) System.clearProperty(URL_PROPERTY); else System.setProperty(URL_PROPERTY, urlBefore);
    }

    @Test
    void aNewerBuildGivesAToastWhoseButtonOpensThePage() throws Exception {
        check(List.of("1.2.0+26.1.2"));
        Draw button = toastButton().orElseThrow();
        // Clicks at the centre of the toast button's recorded box.
        Main.run(mc, "click " + (button.x() + button.w() / 2) + " " + (button.y() + button.h() / 2));
        assertEquals(URI.create(UpdateChecker.MODRINTH_PAGE), Blaze3D.OPENED.get(Blaze3D.OPENED.size() - 1));
    }

    @Test
    void theSameOrAnOlderBuildOrOneForAnotherGameGivesNoToast() throws Exception {
        // 1.0 must not count as newer than 1.0.0, 0.9.12 is older, and 2.0.0 is listed only for
        // game 27.0.
        for (String newest : List.of("1.0+26.1.2", "0.9.12+26.1.2", "2.0.0+27.0")) {
            check(List.of(newest, "1.0.0+26.1.2"));
            assertEquals(UpdateChecker.State.UP_TO_DATE, UpdateChecker.getState(), newest);
            assertTrue(toastButton().isEmpty(), newest);
        }
    }

    /**
     * Serves the version list (each entry for the game after its "+") and runs the client's start-up
     * check again (the mod loads once per process), then lets the toast slide in (about 0.15 s).
     */
    private void check(List<String> versions) throws Exception {
        // Each entry's game version is the text after +, so 1.2.0+26.1.2 lists game 26.1.2.
        Files.writeString(dir.resolve("versions.json"), versions.stream().map(v -> "{\"version_number\":\"" + v
                + "\",\"game_versions\":[\"" + v.substring(v.indexOf('+') + 1) + "\"]}").toList().toString());
        UpdateChecker.reset();
        UpdateChecker.check();
        await(mc, () -> UpdateChecker.getState() != UpdateChecker.State.PENDING);
        for (int i = 0; i < 10; i++) {
            mc.tick();
            Thread.sleep(50);
        }
    }

    private Optional<Draw> toastButton() {
        return mc.frame.frame().stream().filter(d -> "Get on Modrinth".equalsIgnoreCase(d.text())).findFirst();
    }
}
