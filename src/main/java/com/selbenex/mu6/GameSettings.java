package com.selbenex.mu6;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * {@code Settings.json}: as preferências do jogo, num bloco {@code Config}. Gravação atômica
 * (temporário + rename); falhas de leitura ou gravação só geram um aviso no log.
 */
final class GameSettings {

    private static final String TAG = "GameSettings";
    private static final String SECTION = "Config";

    private final Context ctx;
    private JSONObject root = new JSONObject();

    GameSettings(Context ctx) { this.ctx = ctx.getApplicationContext(); }

    private File file() { return new File(ctx.getFilesDir(), "Settings.json"); }

    /**
     * Lê o arquivo salvo ou, na falta dele, o default empacotado nos assets, ou nenhum.
     * JSON ilegível começa vazio.
     */
    void load() {
        String src = readFile(file());
        if (src == null) src = readAsset("Data/Local/Settings.json");
        if (src == null) src = readAsset("Settings.json");
        if (src == null) { root = new JSONObject(); return; }
        try { root = new JSONObject(src); }
        catch (Exception e) { Log.w(TAG, "Settings.json ilegivel; comecando vazio", e); root = new JSONObject(); }
    }

    /** O bloco {@code Config}, criado se ainda não existe. */
    private JSONObject section() {
        JSONObject c = root.optJSONObject(SECTION);
        if (c == null) { c = new JSONObject(); try { root.put(SECTION, c); } catch (Exception ignored) {} }
        return c;
    }

    String  get(String key, String def) { JSONObject c = root.optJSONObject(SECTION); if (c == null) return def; String v = c.optString(key, null); return v != null ? v : def; }
    int     getInt(String key, int def) { JSONObject c = root.optJSONObject(SECTION); return c != null ? c.optInt(key, def) : def; }
    void    set(String key, String val) { try { section().put(key, val); } catch (Exception e) { Log.w(TAG, "set " + key, e); } }

    void setInt(String key, int val) { try { section().put(key, val); } catch (Exception e) { Log.w(TAG, "set " + key, e); } }

    /** Grava o arquivo; {@code false} se a gravação ou a troca falharem. */
    boolean save() {
        File dst = file();
        File tmp = new File(dst.getAbsolutePath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(root.toString(2).getBytes(StandardCharsets.UTF_8));
            out.write('\n');
            out.flush();
            out.getFD().sync();             // sobrevive a uma queda de energia
        } catch (Exception e) {
            Log.w(TAG, "falha gravando Settings.json", e);
            tmp.delete();
            return false;
        }
        // rename sobre o arquivo existente; se o sistema recusar o overwrite, apaga e tenta de novo.
        if (!tmp.renameTo(dst)) {
            dst.delete();
            if (!tmp.renameTo(dst)) { tmp.delete(); return false; }
        }
        return true;
    }

    private static String readFile(File f) {
        if (!f.isFile()) return null;
        try (InputStream in = new FileInputStream(f)) { return slurp(in); }
        catch (Exception e) { return null; }
    }

    private String readAsset(String name) {
        try (InputStream in = ctx.getAssets().open(name)) { return slurp(in); }
        catch (Exception e) { return null; }
    }

    private static String slurp(InputStream in) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] tmp = new byte[8192];
        int n; while ((n = in.read(tmp)) > 0) buf.write(tmp, 0, n);
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }
}
