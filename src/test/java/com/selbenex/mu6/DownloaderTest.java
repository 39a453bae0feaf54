/*
 * Tests Downloader's resume and integrity rules using two extra handlers registered on the shared
 * UpdateServer.HTTP plus a regular served file. A refused Range must restart from zero, a body
 * shorter than its Content-Length must fail and leave no file, and only a partial of at least 1
 * MiB is resumed with a Range header.
 */
package com.selbenex.mu6;

import static com.selbenex.mu6.Device.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.OutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {

    /**
     * 1.5 MiB body, larger than the 1 MiB partials, so a resumed download still has bytes left to
     * fetch.
     */
    private static final byte[] BODY = new byte[1536 * 1024];

    static {
        Arrays.fill(BODY, (byte) 7);
        // Recusa qualquer Range (a cópia parcial não vale mais); sem Range, manda tudo.
        UpdateServer.HTTP.createContext("/dl/416", ex -> {
            // Any Range gets 416 with length -1, which sends no body; without Range the full body
            // is sent with 200.
            boolean ranged = ex.getRequestHeaders().containsKey("Range");
            ex.sendResponseHeaders(ranged ? 416 : 200, ranged ? -1 : BODY.length);
            if (!ranged) try (OutputStream out = ex.getResponseBody()) { out.write(BODY); }
            ex.close();
        });
        // Anuncia 1000 bytes e fecha depois de 500.
        UpdateServer.HTTP.createContext("/dl/short", ex -> {
            // Content-Length promises 1000 bytes, but only 500 are written before the exchange
            // closes, producing a truncated body.
            ex.sendResponseHeaders(200, 1000);
            ex.getResponseBody().write(new byte[500]);
            ex.getResponseBody().flush();
            ex.close();
        });
    }

    /**
     * The listener ignores progress and returns false to the metered-network question.
     */
    private static Downloader downloader() {
        return new Downloader(app(), new Downloader.Listener() {
            @Override public void onBytes(long readBytes, long totalBytes) { }
            @Override public boolean onAskMetered(long totalBytes) { return false; }
        });
    }

    @Test
    public void rangeRefusedWith416RestartsFromZero() throws Exception {
        // The existing 1 MiB file makes Downloader ask for a Range; after the 416, the result must
        // equal BODY exactly, not the old bytes followed by BODY.
        File dest = write(files("part.bin"), new byte[1024 * 1024]);
        assertTrue(downloader().fetch(UpdateServer.base() + "/dl/416", dest, true));
        assertArrayEquals(BODY, read(dest));
    }

    @Test
    public void truncatedBodyFails() throws Exception {
        File dest = files("short.bin");
        assertEquals(Downloader.FAIL, downloader().fetchAttempt(UpdateServer.base() + "/dl/short", dest, true));
        // A failed attempt must also delete the incomplete destination.
        assertFalse(dest.exists());
    }

    @Test
    public void partialOfOneMegabyteResumesWithRange() throws Exception {
        UpdateServer.FILES.put("update/big.bin", BODY);
        String url = UpdateServer.base() + "/updatemobile/update/big.bin";
        File dest = write(files("big.bin"), Arrays.copyOf(BODY, 1024 * 1024));
        assertEquals(Downloader.OK, downloader().fetchAttempt(url, dest, true));
        // 1024 * 1024 = 1048576 bytes are already present, so the request resumes at byte 1048576.
        assertEquals("bytes=1048576-", UpdateServer.lastRange);
        assertArrayEquals(BODY, read(dest));

        write(dest, Arrays.copyOf(BODY, 1024 * 1024 - 1));
        assertEquals(Downloader.OK, downloader().fetchAttempt(url, dest, true));
        // One byte short of 1 MiB, no Range is sent at all, and the full body replaces the
        // partial.
        assertNull(UpdateServer.lastRange);
        assertArrayEquals(BODY, read(dest));
    }
}
