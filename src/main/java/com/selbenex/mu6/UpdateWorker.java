/*
 * Brings the app's files directory in line with a remote manifest, or with a data snapshot bundled
 * in the APK. run() drives doUpdate(), which either restores the bundled main.xcore and writes a
 * marker holding its version, or fetches the manifest, applies the APK version rules, hashes each
 * listed local file, deletes files the cache tracks but the manifest no longer lists, and hands
 * the rest to downloadAll(). downloadAll() starts worker threads that share one queue, an abort
 * flag and the progress counters committedBytes and inFlight; each worker fetches, optionally
 * inflates, checks size and SHA-256, then renames into place. Every manifest or cache path is
 * resolved through resolveInsideRoot() before use, and cancel() may be called from another thread
 * to stop downloaders, retries and loops.
 */
package com.selbenex.mu6;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.StatFs;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Meant for a background thread: run() blocks on network I/O and waits for worker threads, and
 * Listener callbacks arrive on that thread or on the download workers.
 */
public final class UpdateWorker implements Runnable {

    public static final String STATUS_CHECKING_UPDATE = "Verificando atualizacao...";
    public static final String STATUS_SCANNING_FILES = "Verificando arquivos...";
    public static final String STATUS_DOWNLOADING = "Atualizando arquivos...";

    private static final String TAG = "UpdateWorker";
    /**
     * Asset whose text is the version of the bundled snapshot; an empty or invalid value makes an
     * embedded install fail at once.
     */
    private static final String EMBEDDED_VERSION_ASSET = "embedded-snapshot.version";
    /**
     * Marker in baseDir holding the last bundled version that was restored; a match with the asset
     * version means the snapshot is already applied.
     */
    private static final String EMBEDDED_APPLIED_MARKER = ".mu-embedded-snapshot-applied";
    /**
     * Minimum gap between throttled progress callbacks, shared by reportUi and reportSerial
     * through uiLastMs.
     */
    private static final long PROGRESS_MIN_MS = 250L;
    /**
     * 8 MiB, that is 8,388,608 bytes; smaller passes never ask for metered-network consent.
     */
    private static final long CONSENT_MIN_BYTES = 8L * 1024L * 1024L;

    /**
     * Methods may be called from download worker threads as well as from the thread running run().
     */
    public interface Listener {
        void onManifestLoaded(int totalFiles, int apkVer, int apkAssetsVer);

        /**
         * When measured is false during the scan, the two long values carry the entry count so far
         * and the total entry count, not bytes; reportSerial passes a null status.
         */
        void onProgress(
                int percent,
                String status,
                String currentFile,
                long downloadedBytes,
                long totalBytes,
                boolean measured);

        /**
         * Returning false for the pass-wide question makes doUpdate stop with a postponed message;
         * downloaders forward their own questions here too.
         */
        boolean onAskMetered(long planned);

        /**
         * Called after ApkInstaller.run reports success; the pass then ends without touching game
         * files.
         */
        void onInstallStarted();

        void onComplete();

        /**
         * detail may be null, as when the local repair cannot start.
         */
        void onError(String title, String detail);
    }

    private final Context ctx;
    private final Listener listener;
    private final boolean forceVerify;
    private final File baseDir;
    /**
     * Computed once; when canonicalisation fails it is null, and resolveInsideRoot then refuses
     * every path.
     */
    private final String rootCanonical;

    /**
     * Holds each Downloader made by newDownloader so cancel() can reach them; this class never
     * removes entries.
     */
    private final List<Downloader> liveDownloaders = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean cancelled = false;
    /**
     * Shown in progress callbacks; with several workers it names whichever file was started most
     * recently.
     */
    private volatile String currentFile = "";
    /**
     * Time of the last throttled callback; compareAndSet on it lets only one thread report per
     * interval.
     */
    private final AtomicLong uiLastMs = new AtomicLong(0L);
    /**
     * Sum of networkSize() for files verified and installed during the current pass.
     */
    private final AtomicLong committedBytes = new AtomicLong(0L);
    /**
     * Bytes received for the file each slot is fetching. Slot 0 is the manifest downloader and
     * slots 1 to MAX_PARALLEL_DOWNLOADS are workers, hence the extra element.
     */
    private final AtomicLongArray inFlight =
            new AtomicLongArray(LauncherConfig.MAX_PARALLEL_DOWNLOADS + 1);
    /**
     * Zero until downloadAll sets it; while zero, byte callbacks go to reportSerial instead of the
     * pass-wide counters.
     */
    private volatile long passTotalBytes = 0L;
    /**
     * Canonical paths of parent directories keyed by their plain path, each tagged with the device
     * and inode seen when it was stored.
     */
    private final ConcurrentHashMap<String, ParentCanon> parentCanon = new ConcurrentHashMap<>();

    public UpdateWorker(Context ctx, Listener listener, boolean forceVerify) {
        // The application context is kept, so the worker does not hold on to an Activity.
        this.ctx = ctx.getApplicationContext();
        this.listener = listener;
        this.forceVerify = forceVerify;
        this.baseDir = ctx.getFilesDir();
        this.rootCanonical = canonical(baseDir);
    }

    public void cancel() {
        // The flag is set before downloaders are stopped, so newDownloader's check after adding
        // catches any downloader created during this call.
        cancelled = true;
        // Iterating a synchronizedList needs its lock held by hand, or a concurrent add could
        // break the loop.
        synchronized (liveDownloaders) {
            for (Downloader downloader : liveDownloaders) {
                downloader.cancel();
            }
        }
    }

    @Override
    public void run() {
        try {
            doUpdate();
        } catch (Throwable error) {
            // Exceptions thrown while a cancel is under way are swallowed with no callback at all.
            if (cancelled) {
                return;
            }
            Log.e(TAG, "[PATCH] unexpected error in update pass", error);
            listener.onError(
                    "Falha na atualizacao",
                    String.valueOf(error));
        }
    }

    private void doUpdate() {
        listener.onProgress(
                0,
                STATUS_CHECKING_UPDATE,
                "",
                0L,
                0L,
                false);

        int installedApk = MainActivity.getAppVersionCode(ctx);
        boolean embeddedInstall = MainActivity.hasEmbeddedAssets(ctx);
        File embeddedMarker = new File(baseDir, EMBEDDED_APPLIED_MARKER);
        String embeddedVersion = embeddedInstall ? bundledSnapshotVersion() : "";
        // Example: bundled version r12 with a marker holding r11 leaves embeddedApplied false, so
        // the bundled data is restored again.
        boolean embeddedApplied = embeddedInstall
                && !embeddedVersion.isEmpty()
                && embeddedVersion.equals(appliedSnapshotVersion(embeddedMarker));

        // An empty bundled version means the asset was missing or failed validSnapshotVersion.
        if (embeddedInstall && embeddedVersion.isEmpty()) {
            listener.onError(
                    "APK completo sem versao de dados embutida",
                    "Reinstale um APK Release valido.");
            return;
        }

        // APK completo: restaura os dados embutidos quando ainda não aplicados ou
        // quando o reparo local foi pedido, sem consultar o manifesto.
        if (embeddedInstall && (!embeddedApplied || forceVerify)) {
            // The marker goes first, so a repair that fails midway cannot leave it claiming the
            // snapshot is applied.
            if (forceVerify && embeddedMarker.exists() && !embeddedMarker.delete()) {
                listener.onError("Nao consegui iniciar o reparo local", null);
                return;
            }
            // The || short-circuits, so the marker is written only after main.xcore is in place.
            if (!restoreBundledFile("main.xcore", new File(baseDir, "main.xcore"))
                    || !writeAppliedMarker(embeddedMarker, embeddedVersion)) {
                listener.onError(
                        "Nao consegui preparar os dados desta versao",
                        "Feche o aplicativo, libere espaco e tente novamente.");
                return;
            }
            listener.onProgress(
                    100,
                    forceVerify ? "Reparo local preparado" : "Dados embutidos preparados",
                    "",
                    0L,
                    0L,
                    false);
            listener.onComplete();
            return;
        }

        // Slot 0 is reserved for this manifest downloader, which ApkInstaller.run may also use
        // later.
        Downloader meta = newDownloader(0);

        File tmpManifest = new File(baseDir, LauncherConfig.MANIFEST_NAME + LauncherConfig.TMP_EXT);
        String manifestUrl = LauncherConfig.manifestUrl();

        currentFile = LauncherConfig.MANIFEST_NAME;

        Log.i(TAG, "[PATCH] Downloading manifest " + LauncherConfig.logSafeUrl(manifestUrl));

        if (!meta.fetchManifest(manifestUrl, tmpManifest)) {
            // Remove o parcial independentemente da causa da falha.
            tmpManifest.delete();
            if (cancelled) {
                return;
            }
            // Past the embedded branch above, an embedded install is always applied and not in
            // repair mode, so any embedded install falls back to its local snapshot here.
            if (embeddedInstall && embeddedApplied) {
                Log.w(TAG,
                        "[PATCH] update offline; using validated embedded snapshot " +
                                embeddedVersion);
                listener.onProgress(100, "Cliente local pronto", "", 0L, 0L, false);
                listener.onComplete();
                return;
            }
            listener.onError(
                    "Nao consegui falar com o servidor de atualizacao",
                    "Verifique sua conexao com a internet e tente de novo.");
            return;
        }

        // The temporary manifest is deleted whether parsing succeeded or not.
        UpdateFile manifest = UpdateFile.parse(tmpManifest);
        tmpManifest.delete();

        if (manifest == null) {
            if (cancelled) {
                return;
            }
            if (embeddedInstall && embeddedApplied) {
                Log.w(TAG,
                        "[PATCH] invalid manifest; using validated embedded snapshot " +
                                embeddedVersion);
                listener.onProgress(100, "Cliente local pronto", "", 0L, 0L, false);
                listener.onComplete();
                return;
            }
            listener.onError(
                    "Resposta invalida do servidor",
                    "Se voce esta numa rede publica, abra o navegador e aceite o acesso antes de tentar de novo.");
            return;
        }

        listener.onManifestLoaded(
                manifest.entries.size(),
                manifest.apkVer,
                manifest.apkAssetsVer);

        int localManifestVersion = ctx.getResources().getInteger(
                R.integer.local_test_manifest_version);
        // UpdateVersionPolicy decides from these four values whether the server has yet to publish
        // the installed version.
        if (UpdateVersionPolicy.mustWaitForPublication(
                embeddedInstall,
                installedApk,
                manifest.apkVer,
                localManifestVersion)) {
            Log.e(TAG, "[PATCH] server behind: published=" +
                    manifest.apkVer + " installed=" + installedApk);
            listener.onError(
                    "Servidor de atualizacao ainda nao publicou esta versao",
                    "Tente novamente mais tarde.");
            return;
        }

        // Uma instalação de APK pendente tem prioridade sobre a atualização de arquivos.
        if (ApkInstaller.hasPendingWork(ctx, manifest)) {
            // Names the APK when the manifest has one, else the assets package, for progress
            // display.
            currentFile = !manifest.apkName.isEmpty()
                    ? manifest.apkName
                    : manifest.apkAssetsName;
            if (ApkInstaller.run(ctx, manifest, meta, baseDir, listener)) {
                listener.onInstallStarted();
                return;
            }
            if (cancelled) {
                return;
            }
            listener.onError(
                    "Instalacao da nova versao nao concluida",
                    "O cliente atual foi preservado; tente novamente.");
            return;
        }

        // The check is skipped when either version is zero or below; with installed 40 and minimum
        // 42 the pass stops here.
        if (manifest.minimumApkVersion > 0
                && installedApk > 0
                && installedApk < manifest.minimumApkVersion) {
            Log.e(TAG, "[PATCH] APK too old: installed=" + installedApk
                    + " minimum=" + manifest.minimumApkVersion);
            listener.onError(
                    "Voce precisa atualizar o aplicativo",
                    "Esta versao do jogo (" + installedApk + ") e' antiga demais "
                            + "para esta atualizacao (minimo "
                            + manifest.minimumApkVersion
                            + "). Baixe o aplicativo novo no site.");
            return;
        }

        // A newer APK is announced but no install work is pending, so the files are left as they
        // are.
        if (manifest.apkVer > installedApk) {
            listener.onError(
                    "Nova versao do APK obrigatoria",
                    "O cliente atual foi preservado; tente novamente mais tarde.");
            return;
        }

        UpdateCache cache = new UpdateCache(baseDir);
        List<UpdateFile.Entry> toDownload = new ArrayList<>();
        Set<String> manifestPaths = new HashSet<>();

        // max(1, ...) keeps the percent division defined for an empty manifest.
        int totalFiles = Math.max(1, manifest.entries.size());
        int missingCount = 0;
        int changedCount = 0;
        int verified = 0;
        long passBytes = 0L;

        for (UpdateFile.Entry entry : manifest.entries) {
            if (cancelled) {
                return;
            }

            // Counts every entry, skipped ones included, so the scan percent follows position in
            // the manifest.
            verified++;

            // Recorded before any skip, so skipped or unsafe entries still count as listed and are
            // never removed as obsolete.
            manifestPaths.add(entry.path);

            String ext = UpdateFile.extensionOf(entry.path);

            // .exe and .dll entries are never checked or downloaded.
            if (ext.equalsIgnoreCase(".exe") || ext.equalsIgnoreCase(".dll")) {
                continue;
            }

            // Reports on every 64th entry and on the last: with 130 entries, calls come at 64, 128
            // and 130 with percent 49, 98 and 100.
            if ((verified & 63) == 0 || verified == manifest.entries.size()) {
                int percent = (int) ((100L * verified) / totalFiles);
                listener.onProgress(
                        percent,
                        STATUS_SCANNING_FILES,
                        entry.path,
                        verified,
                        totalFiles,
                        false);
            }

            // An entry that resolves outside baseDir is logged and neither checked nor downloaded.
            File local = resolveInsideRoot(entry.path);
            if (local == null) {
                Log.e(TAG, "[PATCH] Path escapes the game root, skipped: " + entry.path);
                continue;
            }

            if (!local.isFile()) {
                toDownload.add(entry);
                passBytes += entry.networkSize();
                missingCount++;
                continue;
            }

            // A size mismatch is queued without hashing, which avoids reading the file.
            if (local.length() != entry.size) {
                toDownload.add(entry);
                passBytes += entry.networkSize();
                changedCount++;
                continue;
            }

            // Hashing runs only once the size matches; forceVerify is passed to the cache, and a
            // null hash counts as changed.
            String hash = cache.hashOf(local, entry.path, forceVerify);
            if (hash == null || !hash.equals(entry.hash)) {
                toDownload.add(entry);
                passBytes += entry.networkSize();
                changedCount++;
            }
        }

        Log.i(TAG, "[PATCH] Missing: " + missingCount + " | Changed: " + changedCount);

        // Obsolete removal and the save happen before downloading, so the cache reflects the
        // deletions even if the download later fails.
        removeObsolete(cache, manifestPaths);
        cache.save();

        if (toDownload.isEmpty()) {
            Log.i(TAG, "[PATCH] Update completed (nothing to download)");

            listener.onProgress(100, "Cliente atualizado", "", 0L, 0L, false);
            listener.onComplete();

            return;
        }

        Log.i(TAG, "[PATCH] Download required: " + toDownload.size() + " file(s), "
                + passBytes + " byte(s)");

        // Space needed is the planned network bytes plus FREE_SPACE_MARGIN.
        long required = passBytes + LauncherConfig.FREE_SPACE_MARGIN;
        long free = freeBytes(baseDir);

        // freeBytes returns -1 when StatFs fails, and the check is then skipped.
        if (free >= 0 && free < required) {
            listener.onError(
                    "Espaco insuficiente no aparelho",
                    "Necessario " + human(required) + " / Disponivel " + human(free)
                            + ". Libere espaco e tente de novo.");
            return;
        }

        // Em rede tarifada, downloads grandes pedem o consentimento do jogador.
        boolean consentFirst = true;
        // Only passes of at least CONSENT_MIN_BYTES on a metered network ask the player.
        if (passBytes >= CONSENT_MIN_BYTES && isMetered()) {
            consentFirst = listener.onAskMetered(passBytes);
            if (!consentFirst) {
                Log.i(TAG, "[PATCH] player postponed a " + passBytes + " byte download");
                listener.onError(
                        "Atualizacao adiada",
                        "Conecte-se a uma rede Wi-Fi e toque em Tentar de novo.");
                return;
            }
        }

        boolean ok = downloadAll(manifest, toDownload, passBytes, cache, consentFirst);

        // Salva os hashes já verificados mesmo quando o download falhou.
        cache.save();

        // downloadAll has already reported the failure, or the pass was cancelled or interrupted,
        // so nothing more is reported.
        if (!ok) {
            return;
        }

        Log.i(TAG, "[PATCH] Update completed");

        listener.onProgress(
                100,
                "Atualizacao concluida",
                "",
                passBytes,
                passBytes,
                true);

        listener.onComplete();
    }

    // Progresso da passada = bytes de arquivos já validados + os parciais em voo.
    private long progressBytes() {
        long sum = committedBytes.get();
        for (int i = 0; i < inFlight.length(); i++) {
            // Negative slot values are counted as zero.
            sum += Math.max(0L, inFlight.get(i));
        }
        return sum;
    }

    /**
     * Returns true only when every queued entry was verified and installed. A file failure calls
     * onError here; cancellation and interruption return false with no callback.
     */
    private boolean downloadAll(
            UpdateFile manifest,
            List<UpdateFile.Entry> toDownload,
            long passBytes,
            UpdateCache cache,
            boolean consentFirst) {
        ConcurrentLinkedQueue<UpdateFile.Entry> queue =
                new ConcurrentLinkedQueue<>(toDownload);
        AtomicBoolean abort = new AtomicBoolean(false);
        AtomicReference<String> failedFile = new AtomicReference<>("");

        // Counters are reset, so each pass starts its progress from zero.
        committedBytes.set(0L);
        for (int i = 0; i < inFlight.length(); i++) {
            inFlight.set(i, 0L);
        }
        uiLastMs.set(0L);
        passTotalBytes = passBytes;

        // Example: with MAX_PARALLEL_DOWNLOADS of 4 and two files, two workers start; the minimum
        // of one keeps the latch count positive.
        int workers = Math.max(1,
                Math.min(LauncherConfig.MAX_PARALLEL_DOWNLOADS, toDownload.size()));
        CountDownLatch done = new CountDownLatch(workers);
        List<Thread> threads = new ArrayList<>(workers);

        listener.onProgress(0, STATUS_DOWNLOADING, "", 0L, passBytes, true);

        for (int i = 0; i < workers; i++) {
            // Workers use slots 1 and up; slot 0 is the manifest downloader's.
            final int slot = i + 1;
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    Downloader downloader = newDownloader(slot);
                    downloader.presetMeteredConsent(consentFirst);

                    try {
                        // Once abort is set, other workers stop after the file they are fetching.
                        while (!cancelled && !abort.get()) {
                            // poll() does not block; an empty queue ends the worker.
                            UpdateFile.Entry entry = queue.poll();

                            if (entry == null) {
                                return;
                            }

                            currentFile = entry.path;
                            inFlight.set(slot, 0L);

                            if (!downloadAndVerify(manifest, entry, downloader, cache, slot)) {
                                // A failure caused by cancelling is not recorded, so no error
                                // dialog follows a cancel.
                                if (!cancelled) {
                                    abort.set(true);
                                    // If several workers fail, the file reported is whichever was
                                    // set last.
                                    failedFile.set(entry.path);
                                }

                                return;
                            }

                            // Adding before clearing the slot means progressBytes() may briefly
                            // count this file twice, which reportUi caps at the total, but never
                            // drops it.
                            committedBytes.addAndGet(entry.networkSize());
                            inFlight.set(slot, 0L);
                            // Forced so the bar moves on each finished file, though the
                            // compareAndSet in reportUi can still drop it.
                            reportUi(true);
                        }
                    } finally {
                        inFlight.set(slot, 0L);
                        // Counting down in finally lets await() return even when a worker throws.
                        done.countDown();
                    }
                }
            }, "PatchDl-" + slot);

            threads.add(worker);
            worker.start();
        }

        try {
            done.await();
        } catch (InterruptedException interrupted) {
            // The interrupt status is restored, then downloaders and workers are told to stop;
            // this returns without waiting for them.
            Thread.currentThread().interrupt();
            cancel();
            for (Thread worker : threads) {
                worker.interrupt();
            }
            return false;
        }

        if (cancelled) {
            return false;
        }

        if (abort.get()) {
            listener.onError(
                    "Falha ao baixar um arquivo do cliente",
                    failedFile.get());
            return false;
        }

        return true;
    }

    /**
     * Returns true only once the file at entry.path holds content matching entry.size and
     * entry.hash and the cache has it; uses DOWNLOAD_RETRIES counted attempts plus at most one
     * uncounted restart.
     */
    private boolean downloadAndVerify(
            UpdateFile manifest,
            UpdateFile.Entry entry,
            Downloader downloader,
            UpdateCache cache,
            int slot) {
        // Resolved again because only the manifest entry, not a File, is queued.
        File target = resolveInsideRoot(entry.path);
        if (target == null) {
            Log.e(TAG, "[PATCH] Path escapes the game root, refused: " + entry.path);
            return false;
        }

        File parent = target.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            Log.e(TAG, "[PATCH] Could not create directory for " + entry.path);
            return false;
        }

        String base = manifest.entryBaseUrl(entry);
        // Plain URL is the entry's base plus the percent-encoded path; the compressed URL adds
        // ZEXT.
        String plainUrl = base + urlEncodePath(entry.path);
        String zUrl = plainUrl + LauncherConfig.ZEXT;

        // The temporary file sits beside the target, so the final renameTo stays in one directory.
        File tmp = new File(target.getAbsolutePath() + LauncherConfig.TMP_EXT);
        long expected = entry.networkSize();
        boolean forceFull = false;
        boolean fullRetryUsed = false;

        for (int attempt = 0; attempt < LauncherConfig.DOWNLOAD_RETRIES; attempt++) {
            if (cancelled) {
                return false;
            }

            // Each counted retry waits first; attempt - 1 makes the first retry use the first
            // backoff entry.
            if (attempt > 0 && !sleepBackoff(attempt - 1)) {
                return false;
            }

            inFlight.set(slot, 0L);

            // A partial larger than the expected download cannot belong to this file, so it is
            // dropped before the fetch.
            if (tmp.isFile() && tmp.length() > expected) {
                tmp.delete();
            }

            String url = entry.hasZ ? zUrl : plainUrl;
            // The third argument is true unless a RESTART has set forceFull.
            int result = downloader.fetchAttempt(url, tmp, !forceFull);

            // RESTART: repete sem retomar o parcial; a primeira vez não conta
            // como tentativa.
            if (result == Downloader.RESTART) {
                if (!fullRetryUsed) {
                    forceFull = true;
                    // A first RESTART is not counted as an attempt. The decrement cancels the
                    // loop's increment, so attempt keeps its value and no backoff is added. A
                    // second RESTART counts normally and leaves forceFull set.
                    attempt--;
                    fullRetryUsed = true;
                } else {
                    forceFull = true;
                }

                continue;
            }

            // Other failures keep tmp and leave forceFull unchanged for the next attempt.
            if (result != Downloader.OK) {
                if (cancelled) {
                    return false;
                }

                Log.w(TAG, "[PATCH] download failed for " + entry.path
                        + " (attempt " + (attempt + 1) + ")");
                continue;
            }

            if (entry.hasZ) {
                String zHash = UpdateCache.fileSha256(tmp);
                // The compressed download must match its own size and hash before it is inflated.
                if (tmp.length() != entry.zsize
                        || zHash == null
                        || !zHash.equals(entry.zhash)) {
                    Log.w(TAG, "[PATCH] compressed validation failed for "
                            + entry.path + " (attempt " + (attempt + 1) + ")");
                    tmp.delete();
                    // tmp is gone, so there is nothing left to resume.
                    forceFull = false;
                    continue;
                }

                File inflated = new File(target.getAbsolutePath() + ".inf");
                boolean inflatedOk = inflateFile(tmp, inflated, entry.size);
                // The compressed file is deleted whether or not inflation succeeded.
                tmp.delete();

                if (!inflatedOk) {
                    inflated.delete();
                    continue;
                }

                // Moving the inflated output to tmp lets the common size and hash check below
                // serve both plain and compressed entries.
                if (!inflated.renameTo(tmp)) {
                    inflated.delete();
                    continue;
                }
            }

            // len is -1 when tmp is missing, and SHA-256 is computed only on a size match.
            long len = tmp.isFile() ? tmp.length() : -1L;
            String sha256 = len == entry.size ? UpdateCache.fileSha256(tmp) : null;

            if (len == entry.size && sha256 != null && sha256.equals(entry.hash)) {
                boolean installed = tmp.renameTo(target);
                // If the direct rename fails, the old target is deleted and the rename tried once
                // more.
                if (!installed && target.exists() && target.delete()) {
                    installed = tmp.renameTo(target);
                }

                if (!installed) {
                    Log.w(TAG, "[PATCH] could not replace " + entry.path);
                    // The cached hash is dropped because the target may now be deleted or still
                    // hold old content.
                    cache.forget(entry.path);
                    continue;
                }

                cache.put(target, entry.path, sha256);
                Log.i(TAG, "[PATCH] SHA256 OK " + entry.path);
                return true;
            }

            Log.w(TAG, String.format(
                    Locale.US,
                    "[PATCH] validation failed for %s (attempt %d): size=%d/%d",
                    entry.path,
                    attempt + 1,
                    len,
                    entry.size));
            // A bad full file is deleted and forceFull reset, since it cannot be resumed.
            tmp.delete();
            forceFull = false;
        }

        // Every counted attempt failed.
        return false;
    }

    // Limita as atualizações da barra a uma a cada PROGRESS_MIN_MS, salvo quando forçada.
    private void reportUi(boolean force) {
        long now = System.currentTimeMillis();
        long last = uiLastMs.get();

        // A forced call skips only the time check.
        if (!force && now - last < PROGRESS_MIN_MS) {
            return;
        }

        // If another thread moved uiLastMs since it was read, this call yields and reports
        // nothing, even when forced.
        if (!uiLastMs.compareAndSet(last, now)) {
            return;
        }

        long total = passTotalBytes;
        // Capped at the total because progressBytes() can briefly count a file twice.
        long done = Math.min(progressBytes(), total);
        listener.onProgress(percentOf(done, total), STATUS_DOWNLOADING, currentFile, done, total, true);
    }

    /**
     * Reports one download's own progress outside a pass, throttled like reportUi but with a null
     * status.
     */
    private void reportSerial(long downloaded, long total) {
        long now = System.currentTimeMillis();
        long last = uiLastMs.get();

        if (now - last < PROGRESS_MIN_MS) {
            return;
        }

        if (!uiLastMs.compareAndSet(last, now)) {
            return;
        }

        listener.onProgress(
                percentOf(downloaded, total),
                null,
                currentFile,
                downloaded,
                total,
                true);
    }

    private boolean sleepBackoff(int attempt) {
        // The index is clamped to the last table entry, so late attempts reuse the longest listed
        // delay.
        long ms = LauncherConfig.RETRY_BACKOFF_MS[
                Math.min(attempt, LauncherConfig.RETRY_BACKOFF_MS.length - 1)];

        long wake = System.currentTimeMillis() + ms;

        while (!cancelled) {
            long remaining = wake - System.currentTimeMillis();
            if (remaining <= 0) {
                break;
            }

            try {
                // Sleeping in slices of at most 200 ms notices a cancel quickly; returns false on
                // cancel or interrupt.
                Thread.sleep(Math.min(200L, remaining));
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return false;
            }
        }

        return !cancelled;
    }

    private Downloader newDownloader(final int slot) {
        Downloader downloader = new Downloader(ctx, new Downloader.Listener() {
            @Override
            public void onBytes(long downloaded, long total) {
                // During a pass bytes go to this slot and the pass-wide bar; otherwise a known
                // total drives reportSerial.
                if (passTotalBytes > 0) {
                    inFlight.set(slot, Math.max(0L, downloaded));
                    reportUi(false);
                } else if (total > 0) {
                    reportSerial(downloaded, total);
                }
            }

            @Override
            public boolean onAskMetered(long planned) {
                return listener.onAskMetered(planned);
            }
        });

        // Registering first and then checking cancelled covers a cancel() that ran before the add.
        liveDownloaders.add(downloader);
        if (cancelled) {
            downloader.cancel();
        }

        return downloader;
    }

    /**
     * Deletes local files that the cache tracks but the current manifest does not list, and
     * forgets their cache entries.
     */
    private void removeObsolete(UpdateCache cache, Set<String> manifestPaths) {
        List<String> remove = new ArrayList<>();

        // Paths are collected first, so forget() is not called while managedPaths() is being
        // iterated.
        for (String cachePath : cache.managedPaths()) {
            if (!manifestPaths.contains(cachePath)) {
                remove.add(cachePath);
            }
        }

        for (String relPath : remove) {
            File local = resolveInsideRoot(relPath);

            if (local != null && local.isFile()) {
                if (local.delete()) {
                    Log.i(TAG, "[PATCH] Removed obsolete " + relPath);
                } else {
                    Log.w(TAG, "[PATCH] Could not remove obsolete " + relPath);
                }
            }

            // Forgotten even when the file is absent or its path is unsafe, so the entry is not
            // seen again.
            cache.forget(relPath);
        }

        if (!remove.isEmpty()) {
            Log.i(TAG, "[PATCH] Obsolete: " + remove.size() + " file(s)");
        }
    }

    // Nenhum caminho de escrita pode resolver para fora do diretório de dados do
    // aplicativo.
    private File resolveInsideRoot(String relPath) {
        // isSafeRelPath screens the raw text before any file system lookup.
        if (!UpdateFile.isSafeRelPath(relPath)) {
            return null;
        }

        File candidate = new File(baseDir, relPath);

        if (rootCanonical == null) {
            return null;
        }

        String childCanon = canonicalFast(candidate);
        if (childCanon == null) {
            return null;
        }

        // The separator stops prefix look-alikes: with root /data/x/files, /data/x/files2/a is
        // refused, and so is the root itself.
        if (!childCanon.startsWith(rootCanonical + File.separator)) {
            return null;
        }

        return candidate;
    }

    // Canonicaliza o pai com cache por (dev, ino) e junta o último componente de
    // forma léxica. Symlinks, falhas de lstat diferentes de ENOENT e nomes "." ou
    // ".." usam a canonicalização completa.
    private String canonicalFast(File candidate) {
        File parent = candidate.getParentFile();
        String leaf = candidate.getName();

        // With no parent, an empty leaf, or a "." or ".." leaf, lexical joining would be wrong, so
        // full canonicalisation is used.
        if (parent == null
                || leaf.isEmpty()
                || leaf.equals(".")
                || leaf.equals("..")) {
            return canonical(candidate);
        }

        String parentCanon = parentCanonical(parent);
        if (parentCanon == null) {
            return canonical(candidate);
        }

        try {
            StructStat info = Os.lstat(candidate.getPath());
            // A symlink leaf can point anywhere, so its real target is resolved instead.
            if (OsConstants.S_ISLNK(info.st_mode)) {
                return canonical(candidate);
            }
        } catch (ErrnoException known) {
            // Destino ainda inexistente segue pelo caminho léxico.
            if (known.errno != OsConstants.ENOENT) {
                return canonical(candidate);
            }
        } catch (Throwable unexpected) {
            return canonical(candidate);
        }

        // Avoids a doubled separator when the parent canonical is "/".
        return parentCanon.endsWith(File.separator)
                ? parentCanon + leaf
                : parentCanon + File.separator + leaf;
    }

    /**
     * Returns the canonical path of a real directory, cached by path and reused only while the
     * device and inode are unchanged, so a directory replaced at the same path is resolved again.
     */
    private String parentCanonical(File parent) {
        String path = parent.getPath();
        StructStat info;

        try {
            // lstat does not follow links, so a symlinked parent is not S_ISDIR and returns null,
            // making the caller canonicalise in full.
            info = Os.lstat(path);
        } catch (Throwable failure) {
            return null;
        }

        if (!OsConstants.S_ISDIR(info.st_mode)) {
            return null;
        }

        ParentCanon cached = parentCanon.get(path);
        if (cached != null && cached.dev == info.st_dev && cached.ino == info.st_ino) {
            return cached.canon;
        }

        String resolved = canonical(parent);
        if (resolved == null) {
            return null;
        }

        parentCanon.put(path, new ParentCanon(resolved, info.st_dev, info.st_ino));
        return resolved;
    }

    /**
     * Returns null instead of throwing on failure, which every caller treats as unusable.
     */
    private static String canonical(File candidate) {
        try {
            String path = candidate.getCanonicalPath();
            // Trailing separators are stripped, but a lone "/" is kept.
            while (path.length() > 1 && path.endsWith(File.separator)) {
                path = path.substring(0, path.length() - 1);
            }
            return path;
        } catch (Throwable failure) {
            return null;
        }
    }

    /**
     * Returns "" on any read or validation failure, which doUpdate treats as a broken embedded
     * install.
     */
    private String bundledSnapshotVersion() {
        try {
            try (InputStream in = ctx.getAssets().open(
                    EMBEDDED_VERSION_ASSET)) {
                String version = readSmallText(in);
                if (validSnapshotVersion(version)) {
                    return version;
                }
                Log.e(TAG,
                        "[PATCH] invalid embedded marker: " + version);
            }
        } catch (Throwable failure) {
            Log.e(TAG,
                    "[PATCH] embedded marker missing/invalid", failure);
        }
        return "";
    }

    /**
     * A missing, unreadable or invalid marker yields "", which never equals a valid bundled
     * version.
     */
    private String appliedSnapshotVersion(File marker) {
        if (!marker.isFile()) {
            return "";
        }
        try {
            try (InputStream in = new FileInputStream(marker)) {
                String version = readSmallText(in);
                if (validSnapshotVersion(version)) {
                    return version;
                }
                Log.w(TAG,
                        "[PATCH] invalid applied marker: " + version);
            }
        } catch (Throwable failure) {
            Log.w(TAG,
                    "[PATCH] applied marker unreadable", failure);
        }
        return "";
    }

    private static boolean writeAppliedMarker(File marker, String version) {
        try (FileOutputStream out = new FileOutputStream(marker)) {
            // US-ASCII is enough because validSnapshotVersion only admits ASCII characters.
            out.write(version.getBytes(StandardCharsets.US_ASCII));
            // The sync makes the marker durable before success is reported.
            out.getFD().sync();
            return true;
        } catch (Throwable failure) {
            Log.e(TAG, "[PATCH] failed writing applied marker", failure);
            return false;
        }
    }

    /**
     * Replaces target with the asset through a temporary file and a backup; on failure the old
     * target is put back when possible.
     */
    private boolean restoreBundledFile(String asset, File target) {
        File parent = target.getParentFile();
        if (parent != null
                && !parent.isDirectory()
                && !parent.mkdirs()) {
            return false;
        }
        File temporary = new File(target.getAbsolutePath() + ".embedded.tmp");
        File backup = new File(target.getAbsolutePath() + ".embedded.bak");
        // Leftovers from an earlier interrupted run are cleared first.
        temporary.delete();
        backup.delete();

        long copied = 0L;
        try (InputStream in = ctx.getAssets().open(asset);
             FileOutputStream out = new FileOutputStream(temporary)) {
            byte[] buffer = new byte[LauncherConfig.IO_BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
                copied += read;
            }
            out.flush();
            // Data is synced before any rename, so the target never points at unflushed content.
            out.getFD().sync();
        } catch (Throwable failure) {
            Log.e(TAG,
                    "[PATCH] failed restoring embedded asset " + asset,
                    failure);
            temporary.delete();
            return false;
        }

        // An empty asset is treated as a failure.
        if (copied <= 0L) {
            temporary.delete();
            return false;
        }

        // The current target is moved aside so it can be restored if the next rename fails.
        if (target.exists()
                && !target.renameTo(backup)) {
            temporary.delete();
            return false;
        }
        if (!temporary.renameTo(target)) {
            if (backup.exists()) {
                backup.renameTo(target);
            }
            temporary.delete();
            return false;
        }
        backup.delete();
        return true;
    }

    private static boolean validSnapshotVersion(String version) {
        // Accepts 1 to 63 characters from letters, digits, '-', '_' and '.'; readSmallText already
        // yields at most 32.
        if (version == null || version.isEmpty() || version.length() >= 64) {
            return false;
        }
        for (int index = 0; index < version.length(); index++) {
            char current = version.charAt(index);
            boolean allowed = current >= 'a' && current <= 'z'
                    || current >= 'A' && current <= 'Z'
                    || current >= '0' && current <= '9'
                    || current == '-'
                    || current == '_'
                    || current == '.';
            if (!allowed) {
                return false;
            }
        }
        return true;
    }

    private static String readSmallText(InputStream in) {
        try {
            // At most 32 bytes are read.
            byte[] buffer = new byte[32];
            int used = 0;
            while (used < buffer.length) {
                int read = in.read(
                        buffer,
                        used,
                        buffer.length - used);
                if (read <= 0) {
                    break;
                }
                used += read;
            }
            // A full buffer with more data after it means the text is too long, so "" is returned.
            if (used == buffer.length && in.read() >= 0) {
                return "";
            }
            // Surrounding whitespace, such as a trailing newline, is trimmed.
            return new String(buffer, 0, used,
                    StandardCharsets.US_ASCII).trim();
        } catch (Throwable failure) {
            return "";
        }
    }

    private boolean inflateFile(File compressed, File out, long expectedSize) {
        long written = 0;

        // Rejects non-positive or over-MAX_INFLATE sizes and empty input before any decompression.
        if (expectedSize <= 0
                || expectedSize > LauncherConfig.MAX_INFLATE
                || !compressed.isFile()
                || compressed.length() == 0) {
            return false;
        }

        Inflater inflater = new Inflater();
        try (InputStream raw = new InflaterInputStream(
                new FileInputStream(compressed),
                inflater,
                LauncherConfig.IO_BUFFER_SIZE);
             OutputStream fos = new FileOutputStream(out)) {
            byte[] buffer = new byte[LauncherConfig.IO_BUFFER_SIZE];
            int read;

            while ((read = raw.read(buffer)) > 0) {
                written += read;
                // Stops as soon as output passes the announced size: with expectedSize 1000, a
                // buffer bringing the total to 1200 fails before it is written.
                if (written > expectedSize) {
                    Log.w(TAG, "[PATCH] inflate exceeded announced size in " + compressed.getName());
                    return false;
                }
                fos.write(buffer, 0, read);
            }
        } catch (Throwable error) {
            Log.w(TAG, "[PATCH] inflate failed in " + compressed.getName() + ": " + error);
            return false;
        } finally {
            // InflaterInputStream does not end an Inflater handed to it.
            inflater.end();
        }

        // Short output also fails, so only an exact length succeeds.
        if (written != expectedSize) {
            Log.w(TAG, "[PATCH] incomplete inflate in " + compressed.getName()
                    + " (" + written + " of " + expectedSize + ")");
            return false;
        }
        return true;
    }

    private static int percentOf(long done, long total) {
        if (total <= 0) {
            return 0;
        }

        // Example: 3 MB of 12 MB gives 25; results are clamped to 0..100.
        return (int) Math.max(0L, Math.min(100L, (done * 100L) / total));
    }

    private static long freeBytes(File dir) {
        try {
            return new StatFs(dir.getAbsolutePath()).getAvailableBytes();
        } catch (Throwable ignored) {
            // -1 marks that free space could not be read.
            return -1L;
        }
    }

    private boolean isMetered() {
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm != null && cm.isActiveNetworkMetered();
        } catch (Throwable error) {
            Log.w(TAG, "[PATCH] isActiveNetworkMetered unavailable: " + error);
            // On failure the network counts as unmetered, so no consent is asked.
            return false;
        }
    }

    /**
     * Examples: 500 gives "500 B", 1536 gives "2 KB", 5,242,880 gives "5.0 MB".
     */
    static String human(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }

        double kb = bytes / 1024.0;

        if (kb < 1024) {
            return String.format(Locale.US, "%.0f KB", kb);
        }

        double mb = kb / 1024.0;

        if (mb < 1024) {
            return String.format(Locale.US, "%.1f MB", mb);
        }

        return String.format(Locale.US, "%.2f GB", mb / 1024.0);
    }

    static String urlEncodePath(String path) {
        final char[] hex = "0123456789ABCDEF".toCharArray();
        StringBuilder out = new StringBuilder(path.length() + 16);
        byte[] bytes = path.getBytes(StandardCharsets.UTF_8);

        // Encodes the UTF-8 bytes; letters, digits, '/', '-', '_', '.' and '~' stay as they are,
        // so directory separators survive.
        for (byte byteValue : bytes) {
            int value = byteValue & 0xFF;

            if ((value >= 'A' && value <= 'Z')
                    || (value >= 'a' && value <= 'z')
                    || (value >= '0' && value <= '9')
                    || value == '/'
                    || value == '-'
                    || value == '_'
                    || value == '.'
                    || value == '~') {
                out.append((char) value);
            } else {
                // Each other byte becomes '%' and two upper-case hex digits: a space is %20 and
                // 'é' is %C3%A9.
                out.append('%').append(hex[value >> 4]).append(hex[value & 0xF]);
            }
        }

        return out.toString();
    }

    /**
     * Cached canonical path of a parent directory together with the device and inode it had when
     * resolved.
     */
    private static final class ParentCanon {
        final String canon;
        final long dev;
        final long ino;

        ParentCanon(String canon, long dev, long ino) {
            this.canon = canon;
            this.dev = dev;
            this.ino = ino;
        }
    }
}
