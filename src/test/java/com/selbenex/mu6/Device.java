package com.selbenex.mu6;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** O lado do Android nos testes: abre o launcher como o sistema, espera a passada, lê a tela. */
final class Device {

    static Application app() { return RuntimeEnvironment.getApplication(); }

    static File files(String rel) { return new File(app().getFilesDir(), rel); }

    /** Abre a LauncherActivity num aparelho com espaço livre e espera a primeira passada. */
    static LauncherActivity open() {
        if (UpdateServer.HTTP == null) throw new IllegalStateException();   // host apontado antes do launcher
        ShadowStatFs.registerStats(app().getFilesDir(), 1 << 20, 1 << 20, 1 << 20);
        LauncherActivity l = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        await(l);
        return l;
    }

    /** Até a passada terminar: PLAY liberado (pronto ou erro), instalação iniciada ou diálogo aberto. */
    static void await(LauncherActivity l) {
        String installing = l.getString(R.string.lc_installing);
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog d = ShadowAlertDialog.getLatestAlertDialog();
            if (l.findViewById(R.id.play).isEnabled() || installing.equals(text(l, R.id.headline))
                    || (d != null && d.isShowing())) return;
            try { Thread.sleep(25); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        fail("a passada de atualizacao nao terminou");
    }

    static String text(LauncherActivity l, int id) { return ((TextView) l.findViewById(id)).getText().toString(); }

    static void click(LauncherActivity l, int id) {
        l.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static File write(File f, byte[] data) throws Exception {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(data); }
        return f;
    }

    static byte[] read(File f) throws Exception { return Files.readAllBytes(f.toPath()); }

    static byte[] read(InputStream in) throws Exception { try (InputStream i = in) { return i.readAllBytes(); } }

    /** Assets que um APK completo traz (a parte do host): um pacote só de assets somado ao do app. */
    static void giveAssets(String... namesAndTexts) throws Exception {
        File apk = new File(app().getCacheDir(), "extra-" + System.nanoTime() + ".apk");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(apk))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                z.putNextEntry(new ZipEntry("assets/" + namesAndTexts[i]));
                z.write(namesAndTexts[i + 1].getBytes("UTF-8"));
                z.closeEntry();
            }
        }
        ReflectionHelpers.callInstanceMethod(app().getAssets(), "addAssetPath",
                ClassParameter.from(String.class, apk.getPath()));
    }

    private Device() {}
}
