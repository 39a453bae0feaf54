package com.selbenex.mu6;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Baixa e instala as fatias {@code base.apk} / {@code assets.apk} quando um payload novo as
 * exige. Só a base vai por instalação clássica; havendo o split de assets, todas as fatias
 * baixadas vão numa sessão única ({@link MainActivity#installSplitApks}).
 */
public final class ApkInstaller {

    private static final String TAG = "ApkInstaller";

    /** Payload traz uma fatia que ainda não está instalada? */
    public static boolean hasPendingWork(Context ctx, UpdateFile u) {
        return needsBase(ctx, u) || needsAssets(ctx, u);
    }

    private static boolean needsBase(Context ctx, UpdateFile u) {
        if (u.apkVer <= 0 || u.apkName.isEmpty()) return false;
        int installed = MainActivity.getAppVersionCode(ctx);
        return installed >= 0 && u.apkVer > installed;
    }

    private static boolean needsAssets(Context ctx, UpdateFile u) {
        if (u.apkAssetsVer <= 0 || u.apkAssetsName.isEmpty()) return false;
        // Split de assets ausente: instalar.
        if (!MainActivity.isAssetsSplitInstalled(ctx)) return true;
        return u.apkAssetsVer > MainActivity.getAssetsVersion(ctx);
    }

    /**
     * Baixa e instala as fatias pendentes. Bloqueia a thread de trabalho.
     *
     * @return resultado da instalação; {@code false} se nada estava pendente ou se um download
     *         falhou.
     */
    public static boolean run(Context ctx, UpdateFile u, Downloader dl, File filesDir,
                               UpdateWorker.Listener listener) {
        boolean wantBase = needsBase(ctx, u);
        boolean wantAssets = needsAssets(ctx, u);
        if (!wantBase && !wantAssets) return false;

        File dir = new File(filesDir, LauncherConfig.UPDATES_DIR);
        dir.mkdirs();

        File base = null;
        File assets = null;
        if (wantBase) {
            listener.onProgress(0, "Baixando o aplicativo...", u.apkName, 0L, 0L, false);
            base = fetchPiece(ctx, dl, dir, u.apkName, u.apkVer, listener);
            if (base == null) return false;
        }
        if (wantAssets) {
            listener.onProgress(0, "Baixando os dados do jogo...", u.apkAssetsName, 0L, 0L, false);
            assets = fetchPiece(ctx, dl, dir, u.apkAssetsName, 0, listener);   // 0: reaproveita sem conferir versionCode
            if (assets == null) return false;
        }

        // Só a base: instalação clássica; com o split de assets: sessão única de split APKs.
        if (base != null && assets == null) {
            return MainActivity.installApk(ctx, base.getAbsolutePath());
        }
        return MainActivity.installSplitApks(ctx,
                base != null ? new String[]{base.getAbsolutePath(), assets.getAbsolutePath()}
                        : new String[]{assets.getAbsolutePath()},
                u.apkAssetsVer);
    }

    /** Garante {@code <dir>/<name>}: reaproveita o já baixado se confere, senão baixa. */
    private static File fetchPiece(Context ctx, Downloader dl, File dir, String name,
                                    int expectedVersionCode, UpdateWorker.Listener listener) {
        File f = new File(dir, name);
        if (!isInside(dir, f)) {
            Log.w(TAG, "nome de arquivo de atualizacao invalido: " + name);
            return null;
        }
        if (f.isFile() && f.length() > 0) {
            if (expectedVersionCode <= 0) {
                Log.i(TAG, "reaproveitando " + name + " ja baixado");
                return f;
            }
            int ver = MainActivity.getArchiveVersionCode(ctx, f.getAbsolutePath());
            if (ver == expectedVersionCode) {
                Log.i(TAG, "reaproveitando " + name + " (versionCode " + ver + ")");
                return f;
            }
            f.delete();
        }
        if (!dl.fetch(LauncherConfig.apkUrl(name), f, true)) {
            Log.w(TAG, "falha ao baixar " + name);
            return null;
        }
        // Download vazio conta como FALHA — não alimentar a instalação com lixo.
        if (!f.isFile() || f.length() == 0) {
            Log.w(TAG, "arquivo de atualizacao vazio: " + name);
            f.delete();
            return null;
        }
        return f;
    }

    /** {@code f} fica dentro de {@code dir}? */
    private static boolean isInside(File dir, File f) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return f.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private ApkInstaller() {}
}
