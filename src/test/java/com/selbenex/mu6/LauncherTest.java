/*
 * Drives LauncherActivity end to end against UpdateServer. The tests cover an update pass that
 * adds, replaces and removes files, retry after an unreachable server, and repair catching damage
 * that a normal pass trusts. They also cover starting the game, the settings modal that edits
 * Settings.json, the link tiles and the metered-network prompt. resetServer clears the shared
 * static server state before each test, and answer presses a dialog button and then waits for the
 * pass.
 */
package com.selbenex.mu6;

import static com.selbenex.mu6.Device.*;
import static com.selbenex.mu6.UpdateServer.entry;
import static com.selbenex.mu6.UpdateServer.publish;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Before
    public void resetServer() {
        // FILES and delayMs are static and shared, so leftovers from another test would change
        // what is served and how fast.
        UpdateServer.FILES.clear();
        UpdateServer.delayMs = 0;
    }

    @Test
    public void updateOnOpenBringsFilesInAndEndsReady() throws Exception {
        File old = write(files("Data/old.txt"), "velho".getBytes());
        UpdateCache cache = new UpdateCache(app().getFilesDir());
        // old.txt is recorded in the cache as managed; because the manifest below does not list
        // it, the pass is expected to delete it.
        cache.put(old, "Data/old.txt", UpdateCache.fileSha256(old));
        cache.save();
        byte[] a = "alfa".getBytes();
        // 40000 NUL chars replaced by 'b' give 40000 bytes of 'b'.
        byte[] b = new String(new char[40000]).replace('\0', 'b').getBytes();
        publish(new JSONObject(), entry("Data/a.txt", a, false), entry("Data/Textures/b.bin", b, true),
                new JSONObject().put("path", "../fora.txt").put("size", 1).put("hash", UpdateServer.sha256(a)));

        LauncherActivity l = open();

        assertArrayEquals(a, read(files("Data/a.txt")));
        assertArrayEquals(b, read(files("Data/Textures/b.bin")));
        assertFalse(old.exists());
        assertFalse(files("../fora.txt").exists());
        // The cache is reloaded from disk, so this also checks that the pass saved it.
        assertTrue(new UpdateCache(app().getFilesDir()).managedPaths().contains("Data/Textures/b.bin"));
        assertEquals(l.getString(R.string.lc_ready), text(l, R.id.headline));
        assertEquals("100%", text(l, R.id.pct));
        assertTrue(l.findViewById(R.id.play).isEnabled());
        assertEquals(l.getString(R.string.lc_play), text(l, R.id.play));
    }

    @Test
    public void withoutServerPlayBecomesRetryAndRunsThePassAgain() throws Exception {
        // Nothing is published, so the pass fails; PLAY turns into Retry, and clicking it must
        // rerun the pass.
        LauncherActivity l = open();
        assertEquals("Nao consegui falar com o servidor de atualizacao", text(l, R.id.headline));
        assertEquals(l.getString(R.string.lc_retry), text(l, R.id.play));
        assertTrue(l.findViewById(R.id.play).isEnabled());

        publish(new JSONObject(), entry("Data/a.txt", "alfa".getBytes(), false));
        click(l, R.id.play);
        await(l);
        assertEquals(l.getString(R.string.lc_ready), text(l, R.id.headline));
        assertTrue(files("Data/a.txt").isFile());
    }

    @Test
    public void repairDownloadsADamagedFileThatANormalPassTrusts() throws Exception {
        byte[] good = "conteudo original".getBytes();
        publish(new JSONObject(), entry("Data/a.txt", good, false));
        open();
        File f = files("Data/a.txt");
        long mtime = f.lastModified();
        // The damaged text has the same length, 17 bytes, as the original, and the mtime is
        // restored, so size and time still match the cache.
        write(f, "conteudo danifica".getBytes());
        f.setLastModified(mtime);

        LauncherActivity l = open();
        // A normal pass reuses the cached hash and leaves the damage in place; only repair
        // rehashes.
        assertEquals("conteudo danifica", new String(read(f)));

        // The 300 ms delay keeps the first repair running, so the second click must only show
        // lc_repair_running.
        UpdateServer.delayMs = 300;
        click(l, R.id.repair);
        click(l, R.id.repair);
        assertEquals(l.getString(R.string.lc_repair_running), ShadowToast.getTextOfLatestToast());
        await(l);
        assertArrayEquals(good, read(f));
        assertEquals(l.getString(R.string.lc_ready), text(l, R.id.headline));
    }

    @Test
    public void playStartsTheGameAndClosesTheLauncher() throws Exception {
        publish(new JSONObject());
        LauncherActivity l = open();
        click(l, R.id.play);
        Intent game = shadowOf(l).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), game.getComponent().getClassName());
        assertTrue(l.isFinishing());
    }

    @Test
    public void optionsShowAndSaveSettingsJson() throws Exception {
        // LangSelection "Eng" should map to spinner position 1 of 3; the "Outro" section is
        // unknown to the launcher and must survive the save.
        write(files("Settings.json"), ("{\"Config\":{\"ID\":\"heroi\",\"LangSelection\":\"Eng\",\"VolumeLevel\":3,"
                + "\"SoundOnOff\":0,\"MusicOnOff\":1},\"Outro\":{\"x\":1}}").getBytes());
        publish(new JSONObject());
        LauncherActivity l = open();
        View modal = l.findViewById(R.id.settings_modal);
        EditText id = l.findViewById(R.id.settings_user_id);
        Spinner lang = l.findViewById(R.id.settings_language);
        SeekBar volume = l.findViewById(R.id.settings_volume);
        CheckBox sound = l.findViewById(R.id.settings_sound);
        CheckBox music = l.findViewById(R.id.settings_music);

        click(l, R.id.options);
        assertEquals(View.VISIBLE, modal.getVisibility());
        assertEquals(3, lang.getCount());
        assertEquals("heroi", id.getText().toString());
        assertEquals(1, lang.getSelectedItemPosition());
        assertEquals(3, volume.getProgress());
        assertFalse(sound.isChecked());
        assertTrue(music.isChecked());

        id.setText("");
        lang.setSelection(2);
        volume.setProgress(7);
        sound.setChecked(true);
        click(l, R.id.btn_apply);
        assertEquals(View.GONE, modal.getVisibility());
        assertEquals(l.getString(R.string.settings_saved), ShadowToast.getTextOfLatestToast());
        JSONObject saved = new JSONObject(new String(read(files("Settings.json"))));
        JSONObject c = saved.getJSONObject("Config");
        // The emptied ID is saved as an empty string, and position 2 is saved as "Spn".
        assertEquals("", c.getString("ID"));
        assertEquals("Spn", c.getString("LangSelection"));
        assertEquals(7, c.getInt("VolumeLevel"));
        assertEquals(1, c.getInt("SoundOnOff"));
        assertEquals(1, c.getInt("MusicOnOff"));
        assertEquals(1, saved.getJSONObject("Outro").getInt("x"));

        click(l, R.id.options);
        click(l, R.id.btn_cancel);
        assertEquals(View.GONE, modal.getVisibility());
        click(l, R.id.options);
        // Back with the modal open must close only the modal and not finish the launcher.
        l.onBackPressed();
        assertEquals(View.GONE, modal.getVisibility());
        assertFalse(l.isFinishing());
    }

    @Test
    public void tilesOpenTheirLinks() throws Exception {
        publish(new JSONObject());
        LauncherActivity l = open();
        click(l, R.id.tile_youtube);
        Intent view = shadowOf(l).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.youtube.com/@ExampleChannel", view.getDataString());

        // checkActivities(true) makes starting an intent with no handling activity throw, so the
        // site tile must show lc_link_error instead of crashing.
        shadowOf(app()).checkActivities(true);
        click(l, R.id.tile_site);
        assertEquals(l.getString(R.string.lc_link_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void meteredNetworkAsksBeforeABigPass() throws Exception {
        // 8 << 20 = 8388608 bytes, an 8 MiB update for which the test expects a prompt before
        // downloading.
        byte[] big = new byte[8 << 20];
        publish(new JSONObject(), entry("Data/big.bin", big, false));
        LauncherActivity l = open();
        answer(DialogInterface.BUTTON_NEGATIVE, l);
        // Declining postpones the pass without downloading anything.
        assertEquals("Atualizacao adiada", text(l, R.id.headline));
        assertFalse(files("Data/big.bin").exists());

        click(l, R.id.play);
        await(l);
        answer(DialogInterface.BUTTON_POSITIVE, l);
        assertEquals(l.getString(R.string.lc_ready), text(l, R.id.headline));
        assertEquals(big.length, files("Data/big.bin").length());
    }

    private static void answer(int button, LauncherActivity l) {
        // The latest dialog must be showing; after the button click, await lets the resumed or
        // cancelled pass finish.
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        d.getButton(button).performClick();
        await(l);
    }
}
