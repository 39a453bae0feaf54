package com.selbenex.mu6;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * O jogo. O motor dele é nativo e não faz parte destes fontes: a tela desta activity é só um
 * substituto simples que mostra o nome do app. Os helpers estáticos são reais e servem ao
 * launcher e ao auto-update (versões instaladas, dados embutidos, instalação de APKs).
 */
public class MainActivity extends Activity {

    private static final String TAG = "MainActivity";
    private static final String PREFS = "mu6_update";
    private static final String KEY_ASSETS_VERSION = "assets_version";
    private static final String APK_MIME = "application/vnd.android.package-archive";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView standIn = new TextView(this);
        standIn.setGravity(Gravity.CENTER);
        standIn.setText(R.string.app_name);
        setContentView(standIn);
    }

    /** versionCode instalado deste pacote; -1 se não der para ler. */
    static int getAppVersionCode(Context ctx) {
        try {
            return (int) ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).getLongVersionCode();
        } catch (Throwable t) {
            Log.w(TAG, "versionCode ilegivel: " + t);
            return -1;
        }
    }

    /** APK completo: traz os dados do jogo (main.xcore) nos assets. */
    static boolean hasEmbeddedAssets(Context ctx) {
        try (InputStream in = ctx.getAssets().open("main.xcore")) {
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** O split de assets é o único split deste app. */
    static boolean isAssetsSplitInstalled(Context ctx) {
        String[] splits = ctx.getApplicationInfo().splitNames;
        return splits != null && splits.length > 0;
    }

    static int getAssetsVersion(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_ASSETS_VERSION, 0);
    }

    static void setAssetsVersion(Context ctx, int version) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY_ASSETS_VERSION, version).apply();
    }

    /** Instalação clássica da base: o instalador do sistema lê o APK pelo UpdateFileProvider. */
    static boolean installApk(Context ctx, String path) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(UpdateFileProvider.uriFor(ctx, new File(path)), APK_MIME)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "instalacao classica nao iniciou", t);
            return false;
        }
    }

    /**
     * Sessão única com todas as fatias; o status vai para {@link UpdateInstallActivity}.
     * ApkInstaller passa mais de uma fatia só quando a base está entre elas: aí a instalação é
     * completa, senão o split herda o app instalado.
     */
    static boolean installSplitApks(Context ctx, String[] paths, int assetsVersion) {
        PackageInstaller installer = ctx.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(paths.length > 1
                ? PackageInstaller.SessionParams.MODE_FULL_INSTALL
                : PackageInstaller.SessionParams.MODE_INHERIT_EXISTING);
        params.setAppPackageName(ctx.getPackageName());
        try {
            try (PackageInstaller.Session session = installer.openSession(installer.createSession(params))) {
                byte[] buf = new byte[LauncherConfig.IO_BUFFER_SIZE];
                for (String path : paths) {
                    File f = new File(path);
                    try (InputStream in = new FileInputStream(f);
                         OutputStream out = session.openWrite(f.getName(), 0, f.length())) {
                        int n;
                        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                        session.fsync(out);
                    }
                }
                Intent status = new Intent(ctx, UpdateInstallActivity.class)
                        .setAction(UpdateInstallActivity.ACTION_INSTALL_STATUS)
                        .putExtra(UpdateInstallActivity.EXTRA_ASSETS_VERSION, assetsVersion);
                PendingIntent pi = PendingIntent.getActivity(ctx, 0, status,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                session.commit(pi.getIntentSender());
            }
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "sessao de instalacao falhou", t);
            return false;
        }
    }

    /** versionCode dentro de um APK baixado; -1 se ilegível. */
    static int getArchiveVersionCode(Context ctx, String path) {
        PackageInfo info = ctx.getPackageManager().getPackageArchiveInfo(path, 0);
        return info != null ? (int) info.getLongVersionCode() : -1;
    }
}
