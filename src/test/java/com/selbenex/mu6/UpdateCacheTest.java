/*
 * Checks that UpdateCache survives a save and reload through LOCAL_MANIFEST_FILE, and that a file
 * with another format version loads as empty. It also checks when hashOf answers from the cache: a
 * stored hash is returned until a rehash is forced or the file no longer matches its record.
 */
package com.selbenex.mu6;

import static com.selbenex.mu6.Device.*;
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateCacheTest {

    /**
     * 64 hex chars, the length of a SHA-256 hex string, and different from the digest of "alfa",
     * so a cached answer is told apart from a computed one.
     */
    private static final String FAKE = "ef".repeat(32);

    @Test
    public void savedCacheReloadsAndAnotherFormatStartsOver() throws Exception {
        File dir = app().getFilesDir();
        File f = write(files("Data/a.txt"), "alfa".getBytes());
        UpdateCache cache = new UpdateCache(dir);
        cache.put(f, "Data/a.txt", FAKE);
        cache.save();

        UpdateCache.Entry e = new UpdateCache(dir).snapshot().get("Data/a.txt");
        assertEquals(FAKE, e.hash);
        // 4 is the byte length of "alfa" recorded by put.
        assertEquals(4, e.size);

        File json = files(LauncherConfig.LOCAL_MANIFEST_FILE);
        // The test depends on the saved JSON containing "version":1 verbatim; after the change to
        // 2 the loader must discard every entry.
        write(json, new String(read(json)).replace("\"version\":1", "\"version\":2").getBytes());
        assertEquals(0, new UpdateCache(dir).size());
    }

    @Test
    public void cachedHashIsReusedUntilARehashIsForced() throws Exception {
        File f = write(files("Data/a.txt"), "alfa".getBytes());
        UpdateCache cache = new UpdateCache(app().getFilesDir());
        cache.put(f, "Data/a.txt", FAKE);

        assertEquals(FAKE, cache.hashOf(f, "Data/a.txt"));
        // Forcing a rehash must read the file and return its real digest.
        assertEquals(UpdateServer.sha256("alfa".getBytes()), cache.hashOf(f, "Data/a.txt", true));
        cache.put(f, "Data/a.txt", FAKE);
        // "alfa!" is 5 bytes against the recorded 4, so the record no longer matches and hashOf
        // must recompute without being forced.
        write(f, "alfa!".getBytes());
        assertEquals(UpdateServer.sha256("alfa!".getBytes()), cache.hashOf(f, "Data/a.txt"));
    }
}
