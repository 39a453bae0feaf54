/*
 * Holds constants for the update client and derives its URLs from them. buildUrl puts a scheme
 * chosen by USE_TLS and then HOST in front of a path. patchBaseUrl, manifestUrl, filesBaseUrl and
 * apkUrl each extend the result of the previous one.
 */
package com.selbenex.mu6;

public final class LauncherConfig {
    // IP or domain (host or host:port); the property mu6.update.host points it elsewhere
    public static final String HOST = System.getProperty("mu6.update.host", "203.0.113.10");
    public static final int PORT = 80;
    public static final boolean USE_TLS = true;
    public static final String DIR = "updatemobile";    // download folder:  /<DIR>/
    public static final String NAME = "update";         // file name:      /<DIR>/<NAME>.file
    public static final String PATCH_BASE_URL_OVERRIDE = "";
    public static final int MANIFEST_SCHEMA_VERSION = 1;

    // timeouts per request (ms)
    public static final int CONNECT_TIMEOUT_MS = 15000;
    public static final int READ_TIMEOUT_MS = 30000;

    // download: retries + parallelism
    public static final int DOWNLOAD_RETRIES = 3;
    public static final long[] RETRY_BACKOFF_MS = {1000, 2000, 4000};
    public static final int MAX_PARALLEL_DOWNLOADS = 4;
    public static final String HASH_ALGORITHM = "SHA-256";

    public static final long MAX_INFLATE = 32L * 1024 * 1024;
    public static final long FREE_SPACE_MARGIN = 64L * 1024 * 1024;
    public static final String UPDATES_DIR = "updates";
    public static final String MANIFEST_NAME = "manifest.json";
    public static final String LOCAL_MANIFEST_FILE = "local_manifest.json";
    public static final String TMP_EXT = ".tmp";
    public static final String ZEXT = ".z";
    public static final int IO_BUFFER_SIZE = 64 * 1024;

    public static String patchBaseUrl() {
        return buildUrl("/" + DIR + "/");
    }

    public static String manifestUrl() {
        return patchBaseUrl() + MANIFEST_NAME;
    }

    public static String filesBaseUrl() {
        return patchBaseUrl() + NAME + "/";
    }

    public static String apkUrl(String path) {
        return filesBaseUrl() + UpdateWorker.urlEncodePath(path);
    }

    public static String basePath() {
        return "/" + DIR + "/" + NAME + "/";
    }

    /**
     * Unlike manifestUrl, this is built from NAME with a .file suffix, giving
     * /updatemobile/update.file.
     */
    public static String manifestPath() {
        return "/" + DIR + "/" + NAME + ".file";
    }

    /**
     * Inputs that are already absolute http or https URLs come back untouched, so callers may pass
     * either a full URL or a path; a path is joined straight after HOST with no separator, so it
     * must begin with a slash.
     */
    public static String buildUrl(String pathAfterHost) {
        if (isAbsoluteUrl(pathAfterHost)) return pathAfterHost;
        return (USE_TLS ? "https://" : "http://") + HOST + pathAfterHost;
    }

    public static boolean isAbsoluteUrl(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    public static String logSafeUrl(String url) {
        if (url == null) return "";
        int schemeEnd = url.indexOf("://");
        if (schemeEnd < 0) return url;
        int pathStart = url.indexOf('/', schemeEnd + 3);
        return pathStart < 0 ? "/" : url.substring(pathStart);
    }

    private LauncherConfig() {}
}
