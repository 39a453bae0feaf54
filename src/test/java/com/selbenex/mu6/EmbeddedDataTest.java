/*
 * Follows a full APK, one whose assets carry main.xcore, through several launcher runs. The first
 * run copies the embedded data into files and writes the applied-snapshot marker. A later server
 * update adds files, and a run with nothing served still ends ready. Repair restores a damaged
 * main.xcore from the embedded copy.
 */
package com.selbenex.mu6;

import static com.selbenex.mu6.Device.*;
import static com.selbenex.mu6.UpdateServer.entry;
import static com.selbenex.mu6.UpdateServer.publish;
import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmbeddedDataTest {

    @Test
    public void fullApkRestoresItsDataThenUpdatesAndFallsBackOffline() throws Exception {
        UpdateServer.FILES.clear();
        // Names and texts come in pairs; the embedded version text has a trailing newline, and the
        // marker is expected without it.
        giveAssets("main.xcore", "dados embutidos", "embedded-snapshot.version", "snap-7\n");

        LauncherActivity first = open();
        assertEquals("dados embutidos", new String(read(files("main.xcore"))));
        assertEquals("snap-7", new String(read(files(".mu-embedded-snapshot-applied"))));
        assertEquals(first.getString(R.string.lc_ready), text(first, R.id.headline));

        publish(new JSONObject(), entry("Data/a.txt", "alfa".getBytes(), false));
        open();
        assertTrue(files("Data/a.txt").isFile());

        // With the map cleared the server has nothing to offer, yet the launcher must still end
        // ready.
        UpdateServer.FILES.clear();
        LauncherActivity offline = open();
        assertEquals(offline.getString(R.string.lc_ready), text(offline, R.id.headline));

        // Overwriting main.xcore lets the repair show that it restores the embedded content.
        write(files("main.xcore"), "estragado".getBytes());
        click(offline, R.id.repair);
        await(offline);
        assertEquals("dados embutidos", new String(read(files("main.xcore"))));
        assertEquals(offline.getString(R.string.lc_ready), text(offline, R.id.headline));
    }
}
