/*
 * Tests the launcher's app-update paths against the in-test UpdateServer. A newer base APK
 * published alone must start the classic ACTION_VIEW install through UpdateFileProvider. A base
 * plus assets split must be committed as a single PackageInstaller session whose status goes to
 * UpdateInstallActivity. serveApks refills the shared file map before each test so the manifests
 * built with publish can name base-v2.apk and assets-v3.apk, and installerSays replays the
 * installer's status callback into a real UpdateInstallActivity.
 */
package com.selbenex.mu6;

import static com.selbenex.mu6.Device.*;
import static com.selbenex.mu6.UpdateServer.publish;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    /**
     * BASE and ASSETS hold different bytes, so each byte comparison below shows which APK was
     * served, copied or installed.
     */
    private static final byte[] BASE = "apk base v2".getBytes();
    private static final byte[] ASSETS = "apk de assets v3".getBytes();

    @Before
    public void serveApks() throws Exception {
        // FILES is static, so it is cleared first; otherwise files put there by tests of other
        // classes in the same run would still be served.
        UpdateServer.FILES.clear();
        UpdateServer.FILES.put("update/base-v2.apk", BASE);
        UpdateServer.FILES.put("update/assets-v3.apk", ASSETS);
    }

    @Test
    public void newerBaseApkStartsTheClassicInstallThroughTheProvider() throws Exception {
        // Only the "apk" block is published, with no "apkAssets", so the launcher is expected to
        // take the one-file classic install rather than a session.
        publish(new JSONObject().put("apk", new JSONObject().put("versionCode", 2).put("file", "base-v2.apk")));
        LauncherActivity l = open();

        assertEquals(l.getString(R.string.lc_installing), text(l, R.id.headline));
        Intent install = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The URI carries only the file name, while the split test finds downloads under
        // files/updates, so the provider resolves names inside that folder.
        assertEquals("content://com.selbenex.mu6.updatefiles/base-v2.apk", install.getDataString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Opening the URI through the ContentResolver shows the provider really streams the
        // downloaded base bytes, not just that a URI was built.
        assertArrayEquals(BASE, read(app().getContentResolver().openInputStream(install.getData())));
    }

    @Test
    public void baseWithAssetsSplitCommitsOneSession() throws Exception {
        // Publishing both blocks sends the launcher down the split path: both APKs are downloaded
        // and handed to installSplitApks together.
        publish(new JSONObject().put("apk", new JSONObject().put("versionCode", 2).put("file", "base-v2.apk"))
                .put("apkAssets", new JSONObject().put("version", 3).put("file", "assets-v3.apk")));
        LauncherActivity l = open();

        assertEquals(l.getString(R.string.lc_installing), text(l, R.id.headline));
        assertArrayEquals(ASSETS, read(files("updates/assets-v3.apk")));
        // Exactly one session: the base and the split go into the same session, not one session
        // per file.
        assertEquals(1, app().getPackageManager().getPackageInstaller().getAllSessions().size());
        Intent status = shadowOf(app()).getNextStartedActivity();
        assertEquals(UpdateInstallActivity.class.getName(), status.getComponent().getClassName());
        assertEquals(UpdateInstallActivity.ACTION_INSTALL_STATUS, status.getAction());
        // The 3 is apkAssets.version from the manifest, carried through installSplitApks as
        // assetsVersion into EXTRA_ASSETS_VERSION.
        assertEquals(3, status.getIntExtra(UpdateInstallActivity.EXTRA_ASSETS_VERSION, 0));
    }

    @Test
    public void installResultIsHandledAndTheActivityFinishes() throws Exception {
        String[] apks = {write(files("updates/base.apk"), BASE).getPath(), write(files("updates/assets.apk"), ASSETS).getPath()};
        // Two paths make installSplitApks choose MODE_FULL_INSTALL; the assetsVersion 4 rides in
        // the status PendingIntent until a success is reported.
        assertTrue(MainActivity.installSplitApks(app(), apks, 4));

        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        UpdateInstallActivity pending = installerSays(new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        // On STATUS_PENDING_USER_ACTION the activity must start the installer's own confirmation
        // intent taken from EXTRA_INTENT, then finish.
        assertEquals(confirm.getAction(), shadowOf(pending).getNextStartedActivity().getAction());
        assertTrue(pending.isFinishing());

        UpdateInstallActivity failed = installerSays(new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "sem espaco"));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("sem espaco"));
        // A failure must only show the status message; the stored assets version stays at
        // getAssetsVersion's default of 0.
        assertEquals(0, MainActivity.getAssetsVersion(app()));
        assertTrue(failed.isFinishing());

        UpdateInstallActivity ok = installerSays(new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        // Only STATUS_SUCCESS stores the version, here the 4 given to installSplitApks.
        assertEquals(4, MainActivity.getAssetsVersion(app()));
        assertTrue(ok.isFinishing());
    }

    /** Envia o status pelo PendingIntent que a sessão recebeu, como o instalador faz. */
    private static UpdateInstallActivity installerSays(Intent fillIn) throws Exception {
        // FLAG_NO_CREATE returns the PendingIntent already registered by installSplitApks, because
        // intent matching ignores extras; the stored intent still carries the assets version 4,
        // and sender would be null if none had been registered.
        PendingIntent sender = PendingIntent.getActivity(app(), 0,
                new Intent(app(), UpdateInstallActivity.class).setAction(UpdateInstallActivity.ACTION_INSTALL_STATUS),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        // Earlier started activities are cleared so that getNextStartedActivity below returns the
        // one this send delivers.
        shadowOf(app()).clearNextStartedActivities();
        // The fill-in intent's status extras are merged into the stored intent, which FLAG_MUTABLE
        // permits, just as the installer reports a result.
        sender.send(app(), 0, fillIn);
        shadowOf(Looper.getMainLooper()).idle();
        Intent delivered = shadowOf(app()).getNextStartedActivity();
        // A real activity is built from the delivered intent, so its startup code handles the
        // status.
        return Robolectric.buildActivity(UpdateInstallActivity.class, delivered).setup().get();
    }

    @Test
    public void providerServesUpdatesReadOnly() throws Exception {
        // Settings.json sits outside updates/ as the target of the escape attempt below.
        write(files("Settings.json"), "{}".getBytes());
        File apk = write(files("updates/x.apk"), BASE);
        ContentResolver cr = app().getContentResolver();
        Uri uri = UpdateFileProvider.uriFor(app(), apk);

        try (Cursor c = cr.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("x.apk", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(BASE.length, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertArrayEquals(BASE, read(cr.openInputStream(uri)));
        assertEquals("application/vnd.android.package-archive", cr.getType(uri));

        // Write access is refused with SecurityException, and insert is unsupported, so the
        // provider is read-only.
        assertThrows(SecurityException.class, () -> cr.openFileDescriptor(uri, "w"));
        assertThrows(UnsupportedOperationException.class, () -> cr.insert(uri, new ContentValues()));
        // %2F keeps "..%2FSettings.json" as one path segment that decodes to ../Settings.json; the
        // provider must refuse it, with FileNotFoundException on open and null on query.
        Uri escape = Uri.parse("content://" + UpdateFileProvider.AUTHORITY + "/..%2FSettings.json");
        assertThrows(FileNotFoundException.class, () -> cr.openInputStream(escape));
        assertNull(cr.query(escape, null, null, null, null));
    }
}
