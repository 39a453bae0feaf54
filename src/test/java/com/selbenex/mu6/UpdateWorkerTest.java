/*
 * Drives LauncherActivity against UpdateServer and checks the headline shown for each failing
 * update pass. Each test publishes a manifest and files into UpdateServer.FILES, opens the
 * launcher, and compares the on-screen Portuguese text.
 */
package com.selbenex.mu6;

import static com.selbenex.mu6.Device.*;
import static com.selbenex.mu6.UpdateServer.entry;
import static com.selbenex.mu6.UpdateServer.publish;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;


import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

/** Os caminhos de erro da passada, vistos pela tela do launcher. */
@RunWith(RobolectricTestRunner.class)
public class UpdateWorkerTest {

    @Before
    public void resetServer() {
        // Clearing per test starts with no manifest; touching FILES also loads UpdateServer, which
        // points the update host at it before any activity opens.
        UpdateServer.FILES.clear();
    }

    @Test
    public void refusesInvalidManifestsTooOldApksAndServersBehind() throws Exception {
        UpdateServer.FILES.put("manifest.json", "<html>portal</html>".getBytes());
        assertEquals("Resposta invalida do servidor", text(open(), R.id.headline));

        publish(new JSONObject().put("minimumApkVersion", 5));
        LauncherActivity old = open();
        assertEquals("Voce precisa atualizar o aplicativo", text(old, R.id.headline));
        assertEquals(old.getString(R.string.lc_retry), text(old, R.id.play));

        // The installed version code becomes 5 while the manifest offers apk 4, which the launcher
        // reports as a version the server has not yet published.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).setLongVersionCode(5);
        publish(new JSONObject().put("apk", new JSONObject().put("versionCode", 4).put("file", "base-v4.apk")));
        assertEquals("Servidor de atualizacao ainda nao publicou esta versao", text(open(), R.id.headline));
    }

    @Test
    public void stopsWhenTheDiskHasNoRoom() throws Exception {
        publish(new JSONObject(), entry("Data/a.txt", "alfa".getBytes(), false));
        // Registers very small stats for the files directory so the pass stops for lack of room,
        // and the exists check confirms nothing was written.
        ShadowStatFs.registerStats(app().getFilesDir(), 1 << 20, 1 << 10, 1 << 10);
        LauncherActivity l = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        await(l);
        assertEquals("Espaco insuficiente no aparelho", text(l, R.id.headline));
        assertFalse(files("Data/a.txt").exists());
    }

    @Test
    public void compressedFileInflatingLongerOrShorterThanAnnouncedFails() throws Exception {
        JSONObject[] entries = new JSONObject[2];
        int[] inflatedSizes = {120, 80};
        for (int i = 0; i < 2; i++) {
            // Each .z inflates to 120 or 80 zero bytes while its entry announces 100, yet its
            // compressed hash matches, so the failure comes from the inflated data, not the
            // download; neither file is left behind.
            byte[] z = UpdateServer.deflate(new byte[inflatedSizes[i]]);
            UpdateServer.FILES.put("update/f" + inflatedSizes[i] + ".bin.z", z);
            entries[i] = new JSONObject().put("path", "f" + inflatedSizes[i] + ".bin").put("size", 100)
                    .put("hash", UpdateServer.sha256(new byte[100]))
                    .put("compressed", new JSONObject().put("size", z.length).put("hash", UpdateServer.sha256(z)));
        }
        publish(new JSONObject(), entries);
        LauncherActivity l = open();
        assertEquals("Falha ao baixar um arquivo do cliente", text(l, R.id.headline));
        assertFalse(files("f120.bin").exists());
        assertFalse(files("f80.bin").exists());
    }
}
