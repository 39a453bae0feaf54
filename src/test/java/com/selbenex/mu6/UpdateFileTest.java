/*
 * Checks manifest parsing in UpdateFile and the publication rule in UpdateVersionPolicy by feeding
 * JSON text to UpdateFile.parseText and reading the parsed fields. The manifest helper always
 * supplies manifestVersion 1, so each test varies only the part it checks.
 */
package com.selbenex.mu6;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateFileTest {

    /**
     * Sixty-four hex characters, the length of a hex SHA-256 digest, so entries using H or Z pass
     * the hash format check, while Z stays distinct from H.
     */
    private static final String H = "ab".repeat(32);
    private static final String Z = "cd".repeat(32);

    /**
     * The extra fragment is spliced in right after manifestVersion and must end with a comma when
     * not empty; files is the raw body of the files array.
     */
    private static UpdateFile manifest(String extra, String files) {
        return UpdateFile.parseText("{\"manifestVersion\":1," + extra + "\"files\":[" + files + "]}");
    }

    @Test
    public void manifestNeedsAValidSupportedVersionAndFiles() {
        // A missing, non-numeric or unsupported version, a missing files array and an HTML body
        // each give null rather than a partial object; an empty files array is still valid.
        assertNull(UpdateFile.parseText("{\"files\":[]}"));
        assertNull(UpdateFile.parseText("{\"manifestVersion\":\"um\",\"files\":[]}"));
        assertNull(UpdateFile.parseText("{\"manifestVersion\":2,\"files\":[]}"));
        assertNull(UpdateFile.parseText("{\"manifestVersion\":1}"));
        assertNull(UpdateFile.parseText("<html>portal</html>"));
        assertEquals(0, manifest("", "").entries.size());
    }

    @Test
    public void apkSectionsNeedAVersionAndABareFileName() {
        // A file name with "../" disables its whole section, leaving apkAssetsVer at 0 while apk
        // is kept; an empty name does the same for apk, and a bare name gives version 2.
        UpdateFile u = manifest("\"apk\":{\"versionCode\":3,\"file\":\"base.apk\"},"
                + "\"apkAssets\":{\"version\":2,\"file\":\"../assets.apk\"},", "");
        assertEquals(3, u.apkVer);
        assertEquals("base.apk", u.apkName);
        assertEquals(0, u.apkAssetsVer);
        assertEquals(0, manifest("\"apk\":{\"versionCode\":3,\"file\":\"\"},", "").apkVer);
        assertEquals(2, manifest("\"apkAssets\":{\"version\":2,\"file\":\"assets.apk\"},", "").apkAssetsVer);
    }

    @Test
    public void badEntriesAreSkippedAndBadCompressedBlocksDropped() {
        // Three of the six entries survive: the backslash path becomes "Data/a.txt" with its
        // uppercase hash lowercased, while the "../" path, the negative size and the malformed
        // hash each drop their entry.
        UpdateFile u = manifest("", "{\"path\":\"Data\\\\a.txt\",\"size\":5,\"hash\":\"" + H.toUpperCase() + "\"},"
                + "{\"path\":\"../b.txt\",\"size\":5,\"hash\":\"" + H + "\"},"
                + "{\"path\":\"c.txt\",\"size\":-1,\"hash\":\"" + H + "\"},"
                + "{\"path\":\"d.txt\",\"size\":5,\"hash\":\"xyz\"},"
                + "{\"path\":\"e.bin\",\"size\":900,\"hash\":\"" + H + "\",\"compressed\":{\"size\":40,\"hash\":\"" + Z + "\"}},"
                + "{\"path\":\"f.bin\",\"size\":900,\"hash\":\"" + H + "\",\"compressed\":{\"size\":40,\"hash\":\"zz\"}}");
        assertEquals(3, u.entries.size());
        assertEquals("Data/a.txt", u.entries.get(0).path);
        assertEquals(H, u.entries.get(0).hash);
        // A bad compressed hash drops only the block, not the entry: f.bin then downloads its full
        // 900 bytes, while e.bin keeps its block and downloads 40.
        assertTrue(u.entries.get(1).hasZ);
        assertEquals(40, u.entries.get(1).networkSize());
        assertFalse(u.entries.get(2).hasZ);
        assertEquals(900, u.entries.get(2).networkSize());
    }

    @Test
    public void onlySafeRelativePathsPass() {
        assertTrue(UpdateFile.isSafeRelPath("Data/Local/a.txt"));
        for (String bad : new String[]{"", "../a", "a/../b", "/a", "a//b", "C:/a", "a/", "./a", "a\\b"}) {
            assertFalse(bad, UpdateFile.isSafeRelPath(bad));
        }
    }

    @Test
    public void cdnServesMatchesButNeverBinaries() {
        // The prefix and suffix patterns match without regard to case, so "music/a.mp3" and
        // "Sound/B.OGG" both go to the CDN, whose base gets a trailing slash appended.
        UpdateFile u = manifest("\"cdn\":{\"base\":\"https://cdn.example/jogo\",\"match\":[\"Music/\",\"*.ogg\"]},",
                "{\"path\":\"music/a.mp3\",\"size\":1,\"hash\":\"" + H + "\"},"
                        + "{\"path\":\"Sound/B.OGG\",\"size\":1,\"hash\":\"" + H + "\"},"
                        + "{\"path\":\"Music/x.dll\",\"size\":1,\"hash\":\"" + H + "\"},"
                        + "{\"path\":\"Music/lib.so\",\"size\":1,\"hash\":\"" + H + "\"},"
                        + "{\"path\":\"Data/a.txt\",\"size\":1,\"hash\":\"" + H + "\"}");
        // The .dll and .so entries fall back to the default files URL even though they sit under
        // Music/, and Data/a.txt matches no pattern.
        String[] expected = {"https://cdn.example/jogo/", "https://cdn.example/jogo/",
                LauncherConfig.filesBaseUrl(), LauncherConfig.filesBaseUrl(), LauncherConfig.filesBaseUrl()};
        for (int i = 0; i < expected.length; i++) assertEquals(expected[i], u.entryBaseUrl(u.entries.get(i)));

        // A base without a scheme is not used, so even a matching path falls back to filesBaseUrl.
        UpdateFile relative = manifest("\"cdn\":{\"base\":\"cdn.example\",\"match\":[\"Music/\"]},",
                "{\"path\":\"Music/a.mp3\",\"size\":1,\"hash\":\"" + H + "\"}");
        assertEquals(LauncherConfig.filesBaseUrl(), relative.entryBaseUrl(relative.entries.get(0)));
    }

    @Test
    public void newerLocalVersionWaitsForItsPublication() {
        // The rows show waiting only with a false flag, a second argument above a nonzero third,
        // and a fourth below the third; each false row breaks exactly one of these.
        assertTrue(UpdateVersionPolicy.mustWaitForPublication(false, 5, 4, 0));
        assertTrue(UpdateVersionPolicy.mustWaitForPublication(false, 5, 4, 3));
        assertFalse(UpdateVersionPolicy.mustWaitForPublication(false, 5, 4, 4));
        assertFalse(UpdateVersionPolicy.mustWaitForPublication(true, 5, 4, 0));
        assertFalse(UpdateVersionPolicy.mustWaitForPublication(false, 5, 0, 0));
        assertFalse(UpdateVersionPolicy.mustWaitForPublication(false, 4, 5, 0));
    }
}
