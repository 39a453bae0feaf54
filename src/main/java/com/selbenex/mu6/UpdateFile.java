package com.selbenex.mu6;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parse e modelo do {@code manifest.json} (manifesto de integridade).
 *
 * Estrutura aceita:
 *
 *   {
 *     "manifestVersion": 1,
 *     "assetVersion": 42,
 *     "minimumApkVersion": 3,
 *     "clientVersion": "0040.84d",
 *     "apk": { "versionCode": 3, "file": "" },
 *     "apkAssets": { "version": 2, "file": "assets-v2.apk" },
 *     "cdn": { "base": "https://...", "match": ["Music/", "Sound/"] },
 *     "files": [
 *       { "path": "Data/Local/eng/x.txt", "size": 123,   "hash": "<sha256 do arquivo final>" },
 *       { "path": "Data/Textures/a.jpg",   "size": 99000, "hash": "<sha256 do arquivo final>",
 *         "compressed": { "size": 4000, "hash": "<sha256 da variante comprimida>" } }
 *     ]
 *   }
 */
public final class UpdateFile {
    private static final String TAG = "UpdateFile";
    // Teto de leitura do JSON; evita OOM na leitura.
    private static final int MAX_MANIFEST_BYTES = 32 * 1024 * 1024;

    /** Entrada 'files'. size e o tamanho final esperado do arquivo. */
    public static final class Entry {
        public final String path;    // relativo a pasta do jogo, '/', validado por isSafeRelPath
        public final long size;      // tamanho final em disco
        public final String hash;    // sha256 hex do arquivo final (lowercase)
        public final boolean hasZ;   // existe variante comprimida valida
        public final long zsize;
        public final String zhash;

        Entry(String path, long size, String hash, boolean hasZ, long zsize, String zhash) {
            this.path = path; this.size = size; this.hash = hash;
            this.hasZ = hasZ; this.zsize = zsize; this.zhash = zhash;
        }

        /** Bytes realmente transferidos pela rede (comprimido quando ha variante). */
        public long networkSize() { return hasZ ? zsize : size; }
    }

    public int manifestVersion;
    public int assetVersion;
    public int minimumApkVersion;
    public String clientVersion = "";

    public int apkVer;            // 0 = sem APK novo
    public String apkName = "";

    public int apkAssetsVer;      // 0 = sem pacote adicional
    public String apkAssetsName = "";

    public String cdnBase = "";             // base absoluta da CDN; "" = LauncherConfig.filesBaseUrl()
    public final List<String> cdnMatch = new ArrayList<>(); // prefixos (ou "*.ext") que usam a CDN

    public final List<Entry> entries = new ArrayList<>();

    /** Le + valida o manifesto. Retorna null (com log) em qualquer defeito bloqueante. */
    public static UpdateFile parse(File jsonFile) {
        String json = readAll(jsonFile);
        if (json == null) { Log.e(TAG, "[PATCH] Manifest unreadable"); return null; }
        // A manifest of only whitespace is rejected here, before the JSON parser sees it.
        if (json.trim().isEmpty()) { Log.e(TAG, "[PATCH] Manifest empty"); return null; }
        return parseText(json);
    }

    /** Rejeita o manifesto sem um manifestVersion valido e suportado. */
    static UpdateFile parseText(String json) {
        final UpdateFile u = new UpdateFile();
        final JSONObject root;
        try {
            root = new JSONObject(json);
        } catch (Throwable t) {
            Log.e(TAG, "[PATCH] Manifest is not valid JSON: " + head(json.trim(), 60));
            return null;
        }

        // The key is checked first because optInt returns 0 for a missing key. This gives a
        // missing version its own log line, apart from an invalid one.
        if (!root.has("manifestVersion")) {
            Log.e(TAG, "[PATCH] Manifest without manifestVersion: rejected"); return null;
        }
        // A non-numeric value becomes 0 and is rejected by the check below.
        u.manifestVersion = root.optInt("manifestVersion", 0);
        if (u.manifestVersion <= 0) {
            Log.e(TAG, "[PATCH] Manifest with invalid manifestVersion"); return null;
        }
        // Only schema 1 is understood. A newer manifest is rejected whole rather than read in
        // part.
        if (u.manifestVersion > LauncherConfig.MANIFEST_SCHEMA_VERSION) {
            Log.e(TAG, "[PATCH] Manifest schema " + u.manifestVersion
                    + " is newer than supported " + LauncherConfig.MANIFEST_SCHEMA_VERSION);
            return null;
        }

        u.assetVersion = root.optInt("assetVersion", 0);
        u.minimumApkVersion = root.optInt("minimumApkVersion", 0);
        u.clientVersion = root.optString("clientVersion", "");

        // --- APK ---
        JSONObject apk = root.optJSONObject("apk");
        if (apk != null) {
            int vc = apk.optInt("versionCode", 0);
            String fn = apk.optString("file", "").trim();
            // Accepted only with a positive version and a bare file name. A section with version 0
            // and an empty file means "no APK" and logs nothing. A half-filled section is logged
            // and leaves apkVer at 0.
            if (vc > 0 && !fn.isEmpty() && nameIsSafe(fn)) { u.apkVer = vc; u.apkName = fn; }
            else if (vc > 0 || !fn.isEmpty()) Log.e(TAG, "[PATCH] apk section rejected (versionCode/file)");
        }

        // --- Pacote adicional de assets ---
        JSONObject assets = root.optJSONObject("apkAssets");
        if (assets != null) {
            int ver = assets.optInt("version", 0);
            String fn = assets.optString("file", "").trim();
            if (ver > 0 && !fn.isEmpty() && nameIsSafe(fn)) { u.apkAssetsVer = ver; u.apkAssetsName = fn; }
            else if (ver > 0 || !fn.isEmpty()) Log.e(TAG, "[PATCH] apkAssets section rejected (version/file)");
        }

        // --- Roteamento CDN ---
        JSONObject cdn = root.optJSONObject("cdn");
        if (cdn != null) {
            String base = cdn.optString("base", "").trim();
            if (!base.isEmpty()) {
                if (!LauncherConfig.isAbsoluteUrl(base)) Log.e(TAG, "[PATCH] cdn.base rejected (needs http:// or https://)");
                else u.cdnBase = base.endsWith("/") ? base : base + "/";
            }
            JSONArray match = cdn.optJSONArray("match");
            if (match != null) {
                for (int i = 0; i < match.length(); i++) {
                    String p = match.optString(i, "").trim();
                    if (!p.isEmpty()) u.cdnMatch.add(p);
                }
            }
        }

        // --- files[] ---
        JSONArray files = root.optJSONArray("files");
        // A missing array rejects the manifest. An empty array is accepted with zero entries.
        if (files == null) { Log.e(TAG, "[PATCH] Manifest without \"files\" array: rejected"); return null; }

        int skipped = 0;
        for (int i = 0; i < files.length(); i++) {
            JSONObject o = files.optJSONObject(i);
            // Bad entries are counted and skipped. One bad entry never rejects the whole manifest.
            if (o == null) { skipped++; continue; }

            // Backslashes become '/' before validation, so "Data\x.txt" is checked as
            // "Data/x.txt".
            String path = o.optString("path", "").replace('\\', '/');
            if (!isSafeRelPath(path)) { Log.e(TAG, "[PATCH] Path rejected: " + head(path, 80)); skipped++; continue; }

            // A missing or negative size drops the entry. A size of 0 is allowed.
            long size = o.optLong("size", -1);
            if (size < 0) { skipped++; continue; }

            // sha256 (chave "hash"; "serial" aceito como alternativa)
            String hash = normalizeHash(o.has("hash") ? o.optString("hash", "") : o.optString("serial", ""));
            if (hash == null) { Log.e(TAG, "[PATCH] Entry without a valid sha256: " + head(path, 80)); skipped++; continue; }

            boolean hasZ = false; long zsize = 0; String zhash = "";
            JSONObject c = o.optJSONObject("compressed");
            if (c != null) {
                zsize = c.optLong("size", 0);
                zhash = normalizeHash(c.optString("hash", ""));
                // The variant is kept only when zsize > 0, its hash is valid and 0 < size <= 32
                // MiB. Otherwise the entry is downloaded uncompressed.
                if (zsize > 0 && zhash != null && size > 0 && size <= LauncherConfig.MAX_INFLATE) hasZ = true;
                else { zsize = 0; zhash = ""; }   // defeito no bloco comprimido => sem variante comprimida
            }
            u.entries.add(new Entry(path, size, hash, hasZ, zsize, zhash));
        }
        if (skipped > 0) Log.w(TAG, "[PATCH] " + skipped + " entry(ies) rejected by validation");

        Log.i(TAG, "[PATCH] Remote files: " + u.entries.size()
                + " (assetVersion=" + u.assetVersion + " minApk=" + u.minimumApkVersion + ")");
        return u;
    }

    /** Conserva apenas caminhos seguros e nao-ambiguos relativos a raiz do jogo. */
    public static boolean isSafeRelPath(String p) {
        if (p == null || p.isEmpty()) return false;
        if (p.indexOf('\\') >= 0) return false;          // manifesto usa '/'
        if (p.charAt(0) == '/') return false;            // caminho absoluto
        if (p.indexOf(':') >= 0) return false;           // "C:\..." ou ADS
        if (p.indexOf('\0') >= 0) return false;
        if (p.endsWith("/")) return false;               // aponta para diretorio
        // The limit -1 keeps trailing empty strings, so "a//b" yields an empty segment that is
        // rejected. "a/../b" fails on "..".
        String[] parts = p.split("/", -1);
        for (String part : parts) {
            if (part.isEmpty()) return false;            // "a//b"
            if (part.equals(".") || part.equals("..")) return false;  // traversal
        }
        return true;
    }

    /**
     * Only a bare file name passes. Any ".." substring is refused, so "a..b.apk" is rejected too.
     */
    private static boolean nameIsSafe(String fn) {
        return fn.indexOf('/') < 0 && fn.indexOf('\\') < 0 && !fn.contains("..") && fn.indexOf(':') < 0;
    }

    /** Valida o esperado sha256 como hex de 64 chars; devolve lowercase ou null. */
    static String normalizeHash(String h) {
        if (h == null) return null;
        // Locale.US keeps lowercasing independent of the device locale. Uppercase hex is accepted
        // and stored in lowercase.
        String s = h.trim().toLowerCase(Locale.US);
        if (s.length() != 64) return null;
        for (int i = 0; i < 64; i++) {
            char ch = s.charAt(i);
            boolean hex = (ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'f');
            if (!hex) return null;
        }
        return s;
    }

    /**
     * Base de rede efetiva para uma entrada. Padrao = LauncherConfig.filesBaseUrl().
     * So entradas que casam com cdn.match (e nao sao binarios) vao para cdn.base.
     */
    public String entryBaseUrl(Entry e) {
        String web = LauncherConfig.filesBaseUrl();
        if (cdnBase.isEmpty()) return web;
        if (cdnMatches(e.path)) {
            // Defesa em profundidade contra binarios marcados em cdn.match.
            String ext = extensionOf(e.path);
            if (ext.equalsIgnoreCase(".exe") || ext.equalsIgnoreCase(".dll")
                    || ext.equalsIgnoreCase(".apk") || ext.equalsIgnoreCase(".so")) {
                Log.w(TAG, "[PATCH] cdn.match ignored for " + e.path
                        + ": binaries only come from the manifest server");
            } else {
                return cdnBase;
            }
        }
        return web;
    }

    /**
     * A pattern starting with '*' is a case-insensitive suffix, so "*.ogg" matches "x/A.OGG". A
     * bare "*" never matches. Any other pattern is a case-insensitive prefix, so "Music/" matches
     * "music/a.ogg".
     */
    public boolean cdnMatches(String path) {
        for (String p : cdnMatch) {
            if (p.isEmpty()) continue;
            if (p.charAt(0) == '*') {                     // "*.ogg" / "*.apk"
                String ext = p.substring(1);
                if (!ext.isEmpty() && path.length() >= ext.length()
                        && path.regionMatches(true, path.length() - ext.length(), ext, 0, ext.length())) return true;
            } else if (path.length() >= p.length()
                    && path.regionMatches(true, 0, p, 0, p.length())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Searches the whole path, so "dir.v2/file" gives ".v2/file". A path without '.' gives "".
     */
    static String extensionOf(String path) {
        int dot = path.lastIndexOf('.');
        if (dot < 0) return "";
        return path.substring(dot);
    }

    private static String readAll(File f) {
        try (InputStream in = new FileInputStream(f)) {
            // The initial capacity is the file length clamped to 1 KiB..1 MiB. The buffer still
            // grows past that.
            ByteArrayOutputStream os = new ByteArrayOutputStream((int) Math.max(1024, Math.min(f.length(), 1 << 20)));
            byte[] buf = new byte[LauncherConfig.IO_BUFFER_SIZE];
            int n; long total = 0;
            while ((n = in.read(buf)) > 0) {
                total += n;
                // The cap is tested before writing, so at most 32 MiB is ever buffered.
                if (total > MAX_MANIFEST_BYTES) { Log.e(TAG, "[PATCH] Manifest too large, aborting read"); return null; }
                os.write(buf, 0, n);
            }
            // Decoded as UTF-8. Malformed bytes are replaced, not reported.
            return new String(os.toByteArray(), StandardCharsets.UTF_8);
        } catch (Throwable t) { Log.e(TAG, "[PATCH] Failed reading manifest: " + t); return null; }
    }

    private static String head(String s, int n) { return s.length() > n ? s.substring(0, n) : s; }
}
