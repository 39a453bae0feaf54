/*
 * Checks the order in which GameSettings finds Settings.json, from lowest to highest priority:
 * defaults, the root asset, the Data/Local asset, then the copy in the files dir. Each step adds a
 * higher source, so the loaded ID changes. Truncated JSON falls back to the default value.
 */
package com.selbenex.mu6;

import static com.selbenex.mu6.Device.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameSettingsTest {

    private static String loadedId() {
        GameSettings gs = new GameSettings(app());
        gs.load();
        return gs.get("ID", "padrao");
    }

    @Test
    public void loadsFilesDirThenDataLocalAssetThenRootAssetThenDefaults() throws Exception {
        assertEquals("padrao", loadedId());
        giveAssets("Settings.json", "{\"Config\":{\"ID\":\"raiz\"}}");
        assertEquals("raiz", loadedId());
        giveAssets("Data/Local/Settings.json", "{\"Config\":{\"ID\":\"local\"}}");
        assertEquals("local", loadedId());
        write(files("Settings.json"), "{\"Config\":{\"ID\":\"salvo\"}}".getBytes());
        assertEquals("salvo", loadedId());
    }

    @Test
    public void unreadableJsonStartsEmpty() throws Exception {
        // The JSON stops mid-object, so loading must yield no values instead of failing.
        write(files("Settings.json"), "{\"Config\":{\"ID\":".getBytes());
        assertEquals("padrao", loadedId());
    }
}
