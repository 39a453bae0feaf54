package com.selbenex.mu6;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Início do launcher à mão (não é teste da suíte): o Robolectric faz o papel do Android, abre a
 * LauncherActivity contra o servidor de -Dmu6.update.host, espera a passada terminar, imprime a
 * tela e a desenha em target/launcher.png. Ver o README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land")
public class LauncherStart {

    @Test
    public void start() throws Exception {
        assertNotNull("defina -Dmu6.update.host=127.0.0.1:<porta>", System.getProperty("mu6.update.host"));
        // Um aparelho em Wi-Fi, com espaço livre (o Robolectric diz 0 bytes sem isto).
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 1 << 20, 1 << 20, 1 << 20);
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        Activity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        View play = a.findViewById(R.id.play);
        for (int i = 0; i < 1200 && !play.isEnabled() && !a.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));   // quadros de layout
            Thread.sleep(50);
        }
        for (int id : new int[]{R.id.headline, R.id.pct, R.id.meta, R.id.file_name, R.id.play}) {
            TextView t = a.findViewById(id);
            if (t.getVisibility() == View.VISIBLE) System.out.println(a.getResources().getResourceEntryName(id) + ": " + t.getText());
        }
        View root = a.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
