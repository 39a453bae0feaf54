package com.selbenex.mu6;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * FileProvider caseiro, so para o instalador de pacote do sistema ler APKs baixados no sandbox.
 *
 * Os arquivos ficam em "<filesDir>/updates/". Os Uris sao montados neste formato:
 *
 *   content://com.selbenex.mu6.updatefiles/<nome>
 *
 * <nome> chega como lastPathSegment; resolve() o junta a "<filesDir>/updates/" e valida o
 * caminho canonico contra o diretorio (defesa contra ".." escapar).
 * So ha leitura: openFile com modo diferente de "r" lanca SecurityException e os verbos de
 * escrita lancam UnsupportedOperationException.
 */
public class UpdateFileProvider extends ContentProvider {
    public static final String AUTHORITY = "com.selbenex.mu6.updatefiles";
    private static final String SUBDIR = "updates";

    /** Uri READ-ONLY para {@code file}, que deve estar em "<filesDir>/updates/" (validado em resolve). */
    public static Uri uriFor(Context ctx, File file) {
        // Only the file name goes into the Uri. A file outside "updates/" gives a Uri that fails
        // in resolve or names a same-named file there.
        return new Uri.Builder().scheme("content").authority(AUTHORITY)
                .appendPath(file.getName()).build();
    }

    private File resolve(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // Separators and ".." are refused before any File is built.
        if (name == null || name.contains("/") || name.contains("\\") || name.equals(".."))
            throw new FileNotFoundException("Uri invalida: " + uri);
        File dir = new File(getContext().getFilesDir(), SUBDIR);
        File f = new File(dir, name);
        try {
            // Canonical paths resolve symlinks, so a link leading out of "updates/" is refused.
            if (!f.getCanonicalPath().startsWith(dir.getCanonicalPath()))
                throw new FileNotFoundException("Fora de " + SUBDIR + "/: " + uri);
        } catch (IOException e) { throw new FileNotFoundException("Canonical falhou: " + uri); }
        // A missing file throws here. query turns this into a null cursor and openFile passes it
        // on.
        if (!f.exists()) throw new FileNotFoundException("Nao existe: " + f);
        return f;
    }

    @Override public boolean onCreate() { return true; }   // sem estado pra inicializar

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" is accepted. "w", "rw" and "rwt" all throw.
        if (!"r".equals(mode)) throw new SecurityException("Somente leitura");
        return ParcelFileDescriptor.open(resolve(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        File f;
        try { f = resolve(uri); } catch (FileNotFoundException e) { return null; }
        // With no projection requested, the name and size are returned.
        if (projection == null) projection = new String[]{ OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        MatrixCursor c = new MatrixCursor(projection, 1);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = f.getName();
            else if (OpenableColumns.SIZE.equals(projection[i])) row[i] = f.length();
            else row[i] = null;
        }
        c.addRow(row);
        return c;
    }

    /**
     * The same APK MIME type is returned for every Uri, even one that resolve would reject.
     */
    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

    /**
     * Write operations always throw, so the provider stays read-only.
     */
    @Override public Uri insert(Uri uri, ContentValues v) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String w, String[] a) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues v, String w, String[] a) { throw new UnsupportedOperationException(); }
}
