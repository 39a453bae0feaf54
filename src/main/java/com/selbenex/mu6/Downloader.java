package com.selbenex.mu6;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HttpURLConnection do zero: retentativa com backoff (3x), retomada por Range, leitura em streaming,
 * cancelamento, e o pedido de consentimento em rede tarifada (8 MiB).
 */
public final class Downloader {

    private static final String TAG = "Downloader";

    /** Acima disto, em rede tarifada, PERGUNTA antes de baixar. */
    private static final long CONSENT_MIN_BYTES = 8L * 1024 * 1024;

    /** Parcial menor que isto nunca pede Range: recomeçar do zero custa pouco. */
    private static final long RESUME_MIN_BYTES = 1L * 1024 * 1024;

    /** Intervalo mínimo entre chamadas {@link Listener#onBytes} (≤ 4/s). */
    private static final long PROGRESS_MIN_MS = 250;

    private final Context ctx;
    private final Listener listener;
    private volatile boolean cancelled = false;

    // Tamanho que motivou o pedido de consentimento, e se o player já consentiu.
    private volatile long pendingBytes = 0;
    private volatile boolean meteredConsent = false;

    public Downloader(Context ctx, Listener listener) {
        this.ctx = ctx.getApplicationContext();
        this.listener = listener;
    }

    /** Interrompe o download em andamento e as próximas tentativas. */
    public void cancel() { cancelled = true; }

    /** True após {@link #cancel}. */
    public boolean isCancelled() { return cancelled; }

    /**
     * Baixa {@code url} para {@code dest} em até 3 tentativas com backoff. Arquivo parcial ≥ 1 MiB
     * vira Range (se {@code allowResume}); abaixo disso recomeça do zero.
     */
    public boolean fetch(String url, File dest, boolean allowResume) {
        for (int tentativa = 0; tentativa < LauncherConfig.DOWNLOAD_RETRIES; tentativa++) {
            if (cancelled) return false;
            if (tentativa > 0 && !sleepBackoff(tentativa - 1)) return false;
            int rc = fetchOnce(url, dest, allowResume);
            if (rc == OK) return true;
            if (rc == RESTART) allowResume = false;   // 416 invalidou a cópia parcial
            else if (rc == NEED_CONSENT) {
                if (!listener.onAskMetered(pendingBytes)) {
                    Log.i(TAG, "[PATCH] download refused by the player (mobile data)");
                    return false;
                }
                meteredConsent = true;
                tentativa--;                           // consentir não consome retentativa
            }
        }
        return false;
    }

    /**
     * Baixa o manifesto SEM cache: URL com {@code ?v=<millis>} e a cópia anterior em disco apagada
     * antes.
     */
    public boolean fetchManifest(String baseUrl, File dest) {
        dest.delete();
        String sep = baseUrl.indexOf('?') >= 0 ? "&" : "?";
        return fetch(baseUrl + sep + "v=" + System.currentTimeMillis(), dest, false);
    }

    /** Backoff entre retentativas, fatiado (~200 ms) para o cancelamento agir. */
    private boolean sleepBackoff(int idx) {
        long ms = LauncherConfig.RETRY_BACKOFF_MS[
                Math.min(idx, LauncherConfig.RETRY_BACKOFF_MS.length - 1)];
        long fim = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < fim) {
            if (cancelled) return false;
            long resta = fim - System.currentTimeMillis();
            if (resta <= 0) break;
            try { Thread.sleep(Math.min(200, resta)); }
            catch (InterruptedException e) { Thread.currentThread().interrupt(); return false; }
        }
        return !cancelled;
    }

    // Consentimento para rede tarifada decidido de antemão por quem chama.
    public void presetMeteredConsent(boolean granted) { this.meteredConsent = granted; }

    /**
     * Uma tentativa, sem retentativa e sem perguntar consentimento. Devolve {@link #OK},
     * {@link #FAIL}, {@link #NEED_CONSENT} ou {@link #RESTART}.
     */
    public int fetchAttempt(String url, File dest, boolean allowResume) {
        if (cancelled) return FAIL;
        return fetchOnce(url, dest, allowResume);
    }

    /** Resultado de UMA tentativa de download. */
    public static final int OK = 0;
    public static final int FAIL = 1;          // falha nesta tentativa
    public static final int NEED_CONSENT = 2;  // rede tarifada acima do limite & sem consentimento
    public static final int RESTART = 3;       // 416: a cópia parcial foi descartada, tentar do zero

    private int fetchOnce(String url, File dest, boolean allowResume) {
        HttpURLConnection c = null;
        FileOutputStream out = null;
        InputStream in = null;
        try {
            File parent = dest.getParentFile();
            if (parent != null) parent.mkdirs();

            // Tamanho da cópia parcial; só vira Range se for grande o bastante.
            long resumeFrom = dest.exists() ? dest.length() : 0;
            boolean ranged = allowResume && resumeFrom >= RESUME_MIN_BYTES;

            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(LauncherConfig.CONNECT_TIMEOUT_MS);
            c.setReadTimeout(LauncherConfig.READ_TIMEOUT_MS);
            c.setInstanceFollowRedirects(true);
            c.setRequestProperty("Cache-Control", "no-cache");
            c.setRequestProperty("Pragma", "no-cache");
            c.setRequestProperty("User-Agent", "Selbenex6Launcher/1.0 (Android)");
            // Sem compressão de transporte: os bytes recebidos casam com Content-Length/Content-Range.
            c.setRequestProperty("Accept-Encoding", "identity");
            if (ranged) c.setRequestProperty("Range", "bytes=" + resumeFrom + "-");

            int rc = c.getResponseCode();
            // Um pedido HTTPS cujo redirect termina fora de HTTPS é recusado.
            URL pedida = new URL(url);
            URL finalUrl = c.getURL();
            boolean hopHttpsDegradado = "https".equalsIgnoreCase(pedida.getProtocol())
                    && (finalUrl == null || !"https".equalsIgnoreCase(finalUrl.getProtocol()));
            if (hopHttpsDegradado) {
                Log.w(TAG, "redirect HTTPS para HTTP recusado");
                return FAIL;
            }
            if (rc == 416) {
                // Range recusado: a cópia parcial é descartada e quem chama baixa do zero.
                Log.w(TAG, "Range recusado (416) em " + dest.getName()
                        + ": parcial de " + resumeFrom + " byte(s) descartado");
                dest.delete();
                return RESTART;
            }
            if (rc != HttpURLConnection.HTTP_OK && rc != HttpURLConnection.HTTP_PARTIAL) {
                Log.w(TAG, "HTTP " + rc + " ao baixar " + dest.getName());
                return FAIL;
            }

            long total = c.getContentLengthLong();
            if (rc == HttpURLConnection.HTTP_PARTIAL) {
                long totalReal = totalFromContentRange(c.getHeaderField("Content-Range"));
                if (totalReal < 0 && total >= 0) total = resumeFrom + total;
                else total = totalReal;
                Log.i(TAG, "retomando " + dest.getName() + " de " + resumeFrom + " byte(s)");
            } else {
                if (ranged) {
                    Log.i(TAG, "servidor ignorou o Range em " + dest.getName() + ": recomecando do zero");
                }
                resumeFrom = 0;
            }

            if (total >= CONSENT_MIN_BYTES && !meteredConsent && isMetered()) {
                pendingBytes = total;
                return NEED_CONSENT;
            }

            in = new BufferedInputStream(c.getInputStream());
            out = new FileOutputStream(dest, resumeFrom > 0);
            byte[] buf = new byte[LauncherConfig.IO_BUFFER_SIZE];
            long received = resumeFrom, lastEmit = 0;
            while (true) {
                int n = in.read(buf);
                if (n <= 0) break;
                if (cancelled) return FAIL;
                out.write(buf, 0, n);
                received += n;
                long agora = System.currentTimeMillis();
                if (agora - lastEmit >= PROGRESS_MIN_MS) {
                    listener.onBytes(received, total);
                    lastEmit = agora;
                }
            }
            out.flush();
            closeQuietly(out); out = null;
            // Stream que termina antes do Content-Length conhecido é truncamento: parcial pequeno é
            // descartado, o maior fica para a próxima tentativa retomar.
            if (total >= 0 && received != total) {
                Log.w(TAG, "download truncado (" + dest.getName() + "): "
                        + received + " de " + total + " byte(s)");
                if (received < RESUME_MIN_BYTES) dest.delete();
                return FAIL;
            }
            listener.onBytes(received, total > 0 ? total : received);   // 100% mesmo sem Content-Length
            return OK;
        } catch (Throwable t) {
            if (String.valueOf(t).contains("CLEARTEXT")) {
                Log.w(TAG, "HTTP em claro bloqueado: ligue o TLS no servidor de update,"
                        + " ou use o APK de debug para testar");
            }
            Log.w(TAG, "download falhou (" + dest.getName() + "): " + t);
            return FAIL;   // cópia parcial fica em disco para a próxima tentativa retomar
        } finally {
            closeQuietly(out);
            closeQuietly(in);
            if (c != null) c.disconnect();
        }
    }

    /**
     * Parse de {@code Content-Range: bytes A-B/TOTAL} → TOTAL; {@code -1} se ausente, sem o
     * "/", {@code *} (tamanho desconhecido) ou inválido.
     */
    static long totalFromContentRange(String v) {
        if (v == null) return -1;
        int bar = v.indexOf('/');
        if (bar < 0 || bar + 1 >= v.length()) return -1;
        String t = v.substring(bar + 1).trim();
        if ("*".equals(t)) return -1;
        try { return Long.parseLong(t); } catch (NumberFormatException e) { return -1; }
    }

    /** Rede ativa tarifada (dados móveis)? */
    private boolean isMetered() {
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm != null && cm.isActiveNetworkMetered();
        } catch (Throwable t) {
            Log.w(TAG, "isActiveNetworkMetered indisponivel: " + t);
            return false;   // não consegue dizer → não pergunta
        }
    }

    private static void closeQuietly(java.io.Closeable stream) {
        if (stream != null) try { stream.close(); } catch (Throwable ignored) { }
    }

    /** Callbacks da transferência: o progresso e a pergunta da rede tarifada. */
    public interface Listener {
        /** Progresso (limitado a 4/s). {@code totalBytes < 0} quando o servidor não informa o tamanho. */
        void onBytes(long readBytes, long totalBytes);
        /**
         * Rede tarifada e o total passa do limite: retorna se PODE baixar.
         * O parâmetro é o tamanho total do arquivo.
         */
        boolean onAskMetered(long totalBytes);
    }
}
