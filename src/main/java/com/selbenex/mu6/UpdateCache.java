/*
 * Keeps a persistent map from each relative path to its file size, modification time in seconds
 * and hash, so files that have not changed need not be hashed again. The constructor loads
 * local_manifest.json from the given directory. hashOf and put add or refresh entries and forget
 * drops them, and each of these marks the cache dirty. save writes the whole map back only when it
 * is dirty. The map is a ConcurrentHashMap and the flag is volatile, so calls from different
 * threads see each other's changes.
 */
package com.selbenex.mu6;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UpdateCache {
    private static final String TAG = "UpdateCache";
    private static final int CACHE_FORMAT_VERSION = 1;

    /**
     * Immutable record; mtime is stored in whole seconds, and a value of -1 for size or mtime in a
     * loaded row never equals a real file's values, so that file is always rehashed.
     */
    public static final class Entry {
        public final long size;
        public final long mtime;
        public final String hash;

        Entry(long s, long m, String h) {
            size = s;
            mtime = m;
            hash = h;
        }
    }

    private final File file;
    private final Map<String, Entry> map = new ConcurrentHashMap<>();
    private volatile boolean dirty = false;

    public UpdateCache(File dir) {
        this.file = new File(dir, LauncherConfig.LOCAL_MANIFEST_FILE);
        load();
    }

    /**
     * A format version that does not match, a missing files array or any parse error all leave the
     * map empty, never partly filled; rows with an empty path or a hash that normalizeHash rejects
     * are skipped one by one.
     */
    private void load() {
        if (!file.isFile()) return;
        try {
            byte[] data = readAll(file);
            if (data == null) return;
            JSONObject root = new JSONObject(new String(data, StandardCharsets.UTF_8));
            if (root.optInt("version", 0) != CACHE_FORMAT_VERSION) {
                Log.w(TAG, "[PATCH] local_manifest from another format, starting over");
                return;
            }
            JSONArray files = root.optJSONArray("files");
            if (files == null) return;
            for (int i = 0; i < files.length(); i++) {
                JSONObject o = files.optJSONObject(i);
                if (o == null) continue;
                String path = o.optString("path", "");
                String hash = UpdateFile.normalizeHash(o.optString("hash", ""));
                if (path.isEmpty() || hash == null) continue;
                map.put(path, new Entry(o.optLong("size", -1), o.optLong("mtime", -1), hash));
            }
        } catch (Throwable t) {
            Log.w(TAG, "[PATCH] local_manifest unreadable, starting over: " + t);
            map.clear();
        }
    }

    public void save() {
        if (!dirty) return;
        // Cleared before the key list is copied: an entry added meanwhile marks the cache dirty again.
        dirty = false;
        File tmp = new File(file.getAbsolutePath() + LauncherConfig.TMP_EXT);
        try {
            JSONArray files = new JSONArray();
            List<String> paths = new ArrayList<>(map.keySet());
            Collections.sort(paths);
            for (String p : paths) {
                // A key removed by forget after the list was copied gives null here and is
                // skipped.
                Entry e = map.get(p);
                if (e == null) continue;
                JSONObject o = new JSONObject();
                o.put("path", p);
                o.put("size", e.size);
                o.put("mtime", e.mtime);
                o.put("hash", e.hash);
                files.put(o);
            }
            JSONObject root = new JSONObject();
            root.put("version", CACHE_FORMAT_VERSION);
            root.put("files", files);
            // The data is written to a .tmp sibling and synced to disk before the old file is
            // deleted and the temp file is renamed over it; if the rename or the write fails, the
            // temp file is removed and dirty is set again so a later save retries.
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(root.toString().getBytes(StandardCharsets.UTF_8));
                out.flush();
                out.getFD().sync();
            }
            file.delete();
            if (!tmp.renameTo(file)) {
                tmp.delete();
                dirty = true;
                Log.w(TAG, "[PATCH] could not replace local_manifest");
                return;
            }
        } catch (Throwable t) {
            tmp.delete();
            dirty = true;
            Log.w(TAG, "[PATCH] could not write local_manifest: " + t);
        }
    }

    /**
     * Returns the live key set of the concurrent map, so it reflects later puts and forgets.
     */
    public Set<String> managedPaths() {
        return map.keySet();
    }

    public void forget(String rel) {
        if (map.remove(rel) != null) dirty = true;
    }

    public String hashOf(File f, String rel) {
        return hashOf(f, rel, false);
    }

    // forceRehash ignores the cached size/mtime match and always recomputes the hash
    public String hashOf(File f, String rel, boolean forceRehash) {
        long size = f.length();
        long mtime = f.lastModified() / 1000L;
        Entry e = map.get(rel);
        // A hit needs both the size and the seconds-resolution mtime to match; a file rewritten
        // within the same second with the same length still returns the stored hash unless
        // forceRehash is set.
        if (!forceRehash && e != null && e.size == size && e.mtime == mtime) {
            return e.hash;
        }
        String h = fileSha256(f);
        // When hashing fails, null is returned and any existing entry is left as it was.
        if (h == null) return null;
        map.put(rel, new Entry(size, mtime, h));
        dirty = true;
        return h;
    }

    /**
     * Records a hash computed elsewhere together with the file's current size and mtime, so the
     * next hashOf for this path is served from the cache.
     */
    public void put(File f, String rel, String hash) {
        if (hash == null) return;
        map.put(rel, new Entry(f.length(), f.lastModified() / 1000L, hash));
        dirty = true;
    }

    public static String fileSha256(File f) {
        try {
            MessageDigest md = MessageDigest.getInstance(LauncherConfig.HASH_ALGORITHM);
            byte[] buf = new byte[LauncherConfig.IO_BUFFER_SIZE];
            try (InputStream in = new FileInputStream(f)) {
                int n;
                while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            }
            return toHex(md.digest());
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Turns each byte into two lowercase hex digits, high nibble first: 0xA5 becomes a5, and x &
     * 0xFF maps negative bytes into 0..255 before the shifts.
     */
    static String toHex(byte[] b) {
        char[] hex = "0123456789abcdef".toCharArray();
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) {
            int v = x & 0xFF;
            sb.append(hex[v >> 4]).append(hex[v & 0x0F]);
        }
        return sb.toString();
    }

    private static byte[] readAll(File f) {
        // The 8 MiB cap also keeps the length within int range for the cast below.
        if (f.length() > 8L * 1024 * 1024) {
            Log.w(TAG, "[PATCH] local_manifest too large, ignoring");
            return null;
        }
        try (InputStream in = new FileInputStream(f)) {
            int len = (int) f.length();
            byte[] b = new byte[len];
            int off = 0;
            while (off < len) {
                int n = in.read(b, off, len - off);
                if (n <= 0) break;
                off += n;
            }
            // A short read returns null, so load treats truncated content as absent.
            return off == len ? b : null;
        } catch (Throwable t) {
            return null;
        }
    }

    public int size() {
        return map.size();
    }

    /**
     * Copies the entries into a LinkedHashMap in sorted path order; a key removed concurrently may
     * map to null.
     */
    public Map<String, Entry> snapshot() {
        Map<String, Entry> out = new LinkedHashMap<>();
        List<String> paths = new ArrayList<>(map.keySet());
        Collections.sort(paths);
        for (String p : paths) out.put(p, map.get(p));
        return out;
    }
}
