package com.selbenex.mu6;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Launcher: verifica/baixa patches via {@link UpdateWorker}, libera o PLAY quando o cliente está pronto,
 * edita opções via GameSettings e abre links externos pelos tiles.
 */
public class LauncherActivity extends Activity {

    private static final String TAG = "LauncherActivity";

    /** Keyart de fundo (asset). */
    private static final String BG_ASSET = "Launcher/background.png";

    /** Idiomas (mesma ordem do Spinner de idioma). */
    private static final String[] LANG_CODES = { "Por", "Eng", "Spn" };

    /**
     * Written on the worker thread and read on the UI thread, so both flags are volatile.
     */
    private volatile boolean workerRunning = false;
    private volatile boolean clientReady   = false;

    // views
    private View stage, scrim, panel, panelContent, fill, sweep, playGlow, settingsModal;
    private ImageView art;
    private TextView headline, pct, meta, fileName, play;
    private FrameLayout track;
    private EditText settingsUserId;
    private Spinner settingsLanguage;
    private SeekBar settingsVolume;
    private CheckBox settingsSound, settingsMusic;

    // estado runtime
    private Bitmap artBitmap;
    /**
     * Kept so relayout can redraw the fill after the track width changes.
     */
    private int lastPercent = 0;
    private UpdateWorker worker;

    // estimativa de velocidade/tempo restante (EMA)
    private long  rateT0, rateB0;
    private float rateAvg;

    // guarda os tamanhos BASE de cada view (capturados 1x) pra escalar o painel
    private final Map<View, int[]> baseSizes = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        // Mantém a tela ligada enquanto o launcher está aberto.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        stage        = findViewById(R.id.stage);
        art          = findViewById(R.id.art);
        scrim        = findViewById(R.id.scrim);
        panel        = findViewById(R.id.panel);
        panelContent = findViewById(R.id.panel_content);

        headline = findViewById(R.id.headline);
        pct      = findViewById(R.id.pct);
        track    = findViewById(R.id.track);
        fill     = findViewById(R.id.fill);
        sweep    = findViewById(R.id.sweep);
        meta     = findViewById(R.id.meta);
        fileName = findViewById(R.id.file_name);
        play     = findViewById(R.id.play);
        playGlow = findViewById(R.id.play_glow);

        settingsModal    = findViewById(R.id.settings_modal);
        settingsUserId   = findViewById(R.id.settings_user_id);
        settingsLanguage = findViewById(R.id.settings_language);
        settingsVolume   = findViewById(R.id.settings_volume);
        settingsSound    = findViewById(R.id.settings_sound);
        settingsMusic    = findViewById(R.id.settings_music);

        applyEdgeToEdgeInsets(stage);
        loadArt();
        wireClicks();

        // PLAY começa desabilitado até o cliente estar verificado.
        setPlayReady(false);

        // Layout responsivo calculado APÓS o stage ter tamanho medido.
        stage.post(relayout);

        // Inicia o download/patch automaticamente ao abrir o launcher.
        startWorker(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Posted again so sizes are recomputed from the new layout pass, not the old dimensions.
        stage.post(relayout);
    }

    @Override
    protected void onDestroy() {
        if (worker != null) worker.cancel();
        if (sweepAnim != null) sweepAnim.cancel();
        if (glowAnim != null) glowAnim.cancel();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Fecha o modal de opções se estiver aberto; senão segue o comportamento padrão.
        if (settingsModal.getVisibility() == View.VISIBLE) { settingsModal.setVisibility(View.GONE); return; }
        super.onBackPressed();
    }

    // ----------------------------- LAYOUT RESPONSIVO (escala proporcional) -----------------------------

    // Escala proporcional: quando o conteúdo do painel não cabe na altura disponível, o CONTEÚDO inteiro
    // escala junto, mantendo as proporções. Limites: mínimo 0.62; nunca amplia acima de 1.
    private static final float FIT_MIN = 0.62f, FIT_MAX = 1.0f;

    /** Mede o conteúdo natural do painel e escala (sem deformar) só se não couber na altura disponível. */
    private void fitPanel() {
        if (panelContent == null || panel.getHeight() <= 0) return;
        // Base sizes must be recorded before any scaling. Views already captured keep their first
        // values.
        captureBase(panelContent);
        // Resets the tree to base sizes before measuring. Without it the measured height would
        // already be scaled, and the factor would compound on every relayout.
        scaleTree(panelContent, 1f);
        panelContent.measure(
                View.MeasureSpec.makeMeasureSpec(panelContent.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // An exact width with an unspecified height gives the content's natural height at the
        // current panel width.
        int natural = panelContent.getMeasuredHeight();
        if (natural <= 0) return;
        float avail = panel.getHeight();
        // Clamped to [0.62, 1]. For example, avail 600 and natural 800 give 0.75. Natural 1200
        // would give 0.5, which is held at 0.62, so the content may still overflow.
        float f = Math.max(FIT_MIN, Math.min(FIT_MAX, avail / natural));
        // Within 2% of 1 the tree stays at the base sizes just restored.
        if (Math.abs(f - 1f) < 0.02f) return;
        scaleTree(panelContent, f);
        panelContent.requestLayout();
    }

    /** Runnable pro post(): reaplica tamanhos ao painel e reconstrói o cenário após o 1º layout e a cada rotação. */
    private final Runnable relayout = new Runnable() {
        @Override public void run() {
            // layoutPanel sets the panel width before fitPanel measures. applyProgress comes last
            // because the fill width depends on the current track width.
            layoutPanel();
            fitPanel();
            layoutArt();
            paintScrim();
            clipTrack();
            startSweep();
            applyProgress(lastPercent);
        }
    };

    /** Captura 1x os tamanhos base (largura/altura, margens, paddings, texto) de cada view da árvore. */
    private void captureBase(View v) {
        if (!baseSizes.containsKey(v)) {
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            int mt = 0, mb = 0, ms = 0, me = 0;
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) lp;
                mt = m.topMargin; mb = m.bottomMargin; ms = m.getMarginStart(); me = m.getMarginEnd();
            }
            // Text size is stored as whole pixels. Index layout: 0-1 width/height, 2-5 margins
            // top/bottom/start/end, 6-9 paddings top/bottom/start/end, 10 text size.
            int textPx = (v instanceof TextView) ? Math.round(((TextView) v).getTextSize()) : 0;
            baseSizes.put(v, new int[]{
                    lp == null ? 0 : lp.width, lp == null ? 0 : lp.height, mt, mb, ms, me,
                    v.getPaddingTop(), v.getPaddingBottom(), v.getPaddingStart(), v.getPaddingEnd(), textPx});
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) captureBase(g.getChildAt(i));
        }
    }

    /** Escala a árvore: tamanhos/margens/paddings/texto = base * f. */
    private void scaleTree(View v, float f) {
        int[] b = baseSizes.get(v);
        if (b != null) {
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            if (lp != null) {
                // Only positive sizes are scaled. MATCH_PARENT (-1) and WRAP_CONTENT (-2) are left
                // as they are.
                if (b[0] > 0) lp.width = Math.round(b[0] * f);
                if (b[1] > 0) lp.height = Math.round(b[1] * f);
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) lp;
                    m.topMargin = Math.round(b[2] * f);    m.bottomMargin = Math.round(b[3] * f);
                    m.setMarginStart(Math.round(b[4] * f)); m.setMarginEnd(Math.round(b[5] * f));
                }
                v.setLayoutParams(lp);
            }
            // setPaddingRelative takes start, top, end, bottom, hence the index order 8, 6, 9, 7.
            v.setPaddingRelative(Math.round(b[8] * f), Math.round(b[6] * f), Math.round(b[9] * f), Math.round(b[7] * f));
            // Views whose base text size is 0 keep their text size.
            if (v instanceof TextView && b[10] > 0) ((TextView) v).setTextSize(TypedValue.COMPLEX_UNIT_PX, b[10] * f);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) scaleTree(g.getChildAt(i), f);
        }
    }

    /**
     * Largura do painel ~45% da tela, limitada por lc_panel_min/lc_panel_max.
     */
    private void layoutPanel() {
        int stageW = stage.getWidth();
        if (stageW <= 0) return;
        // For example, a 2000px stage wants 900px, then is clamped between lc_panel_min and
        // lc_panel_max.
        int wantPx = Math.round(stageW * 0.45f);
        int minPx  = getResources().getDimensionPixelSize(R.dimen.lc_panel_min);
        int maxPx  = getResources().getDimensionPixelSize(R.dimen.lc_panel_max);
        int target = Math.max(minPx, Math.min(maxPx, wantPx));

        ViewGroup.LayoutParams lp = panel.getLayoutParams();
        if (lp.width != target) { lp.width = target; panel.setLayoutParams(lp); }
    }

    /**
     * Encaixa a KEYART como background: escala o bitmap com Matrix para cobrir a largura do stage
     * (com zoom), desloca para a esquerda e centraliza verticalmente.
     */
    private void layoutArt() {
        if (artBitmap == null || stage.getWidth() <= 0) return;
        float sw = stage.getWidth();
        float sh = stage.getHeight();
        // Asset mais LARGO que a tela (zoom ~1.07): atravessa a tela e sobra um pouco.
        float zoom = 1.07f;
        // For example, a 2000px stage gives a 2140px drawn width. A 1920px bitmap then scales by
        // about 1.115. The height follows the same factor, so ty is negative when the art is
        // taller than the stage.
        float scale = (sw * zoom) / artBitmap.getWidth();   // limitado pela largura (cobre a tela toda, sobra dos lados)
        float drawH = artBitmap.getHeight() * scale;
        // Desloca para a ESQUERDA em 11% da largura desenhada; vertical centraliza.
        float tx = -(sw * zoom) * 0.11f;
        float ty = (sh - drawH) * 0.5f;                     // centraliza verticalmente
        Matrix m = new Matrix();
        m.setScale(scale, scale);
        m.postTranslate(tx, ty);
        // The matrix only takes effect when the ImageView's scale type is MATRIX.
        art.setImageMatrix(m);
    }

    /** Gradiente do scrim (diagonal 100deg, 5 paradas). */
    private void paintScrim() {
        int w = stage.getWidth(), h = stage.getHeight();
        if (w <= 0 || h <= 0) return;

        // Ângulo 100deg projetado na diagonal REAL do stage pra cobrir 100% da área.
        double angle = Math.toRadians(100.0);
        // Unit direction for 100deg: dx ≈ 0.985, dy ≈ 0.174.
        float dx = (float) Math.sin(angle);
        float dy = (float) -Math.cos(angle);
        // Length of the stage projected on that direction, so the gradient ends touch the extreme
        // corners. For example, 1000x500 gives 985 + 87 ≈ 1072.
        float span = Math.abs(w * dx) + Math.abs(h * dy);
        float cx = w * 0.5f, cy = h * 0.5f;

        int[] colors = {
                0x8C05040A,
                0x0005040A,
                0x6605040A,
                0xF0080510,
                0xFA080510
        };
        // Must have one stop per entry in colors.
        float[] pos = {0.00f, 0.26f, 0.52f, 0.74f, 1.00f};
        // Paint com gradiente na diagonal calculada acima.
        ShapeDrawable sd = new ShapeDrawable(new RectShape());
        sd.getPaint().setShader(new LinearGradient(cx - dx * span * 0.5f, cy - dy * span * 0.5f,
                cx + dx * span * 0.5f, cy + dy * span * 0.5f,
                colors, pos, Shader.TileMode.CLAMP));
        scrim.setBackground(sd);
    }

    /** Recorta a barra de progresso com cantos arredondados. */
    private void clipTrack() {
        // 2dp radius in pixels.
        final float radius = getResources().getDisplayMetrics().density * 2f;
        track.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        track.setClipToOutline(true);
    }

    /** Varredura da barra: retângulo 40% da trilha para a direita, repetindo (1800ms). */
    private void startSweep() {
        int trackW = track.getWidth();
        if (trackW <= 0) return;
        int sw = Math.round(trackW * 0.4f);
        ViewGroup.LayoutParams lp = sweep.getLayoutParams();
        lp.width = sw;
        sweep.setLayoutParams(lp);

        // Cancelled first so repeated relayouts don't stack animators on the same view.
        if (sweepAnim != null) sweepAnim.cancel();
        // Runs from fully left of the track to 2.2 track widths. Since the track clips, the last
        // part of each cycle is a pause. For example, at trackW 500 the sweep is visible for 700
        // of 1300px, about 970ms of the 1800ms cycle.
        sweepAnim = ObjectAnimator.ofFloat(sweep, "translationX", -sw, trackW * 2.2f);
        sweepAnim.setDuration(1800);
        sweepAnim.setInterpolator(new LinearInterpolator());
        sweepAnim.setRepeatCount(ObjectAnimator.INFINITE);
        sweepAnim.start();
    }

    private ObjectAnimator sweepAnim;
    private ObjectAnimator glowAnim;

    /** Inicia o brilho pulsante do PLAY (alpha 0.32 ↔ 0.6, 1300ms). */
    private void startPlayGlow() {
        // Cancelled first so startPlayGlow can be called repeatedly, from retry or ready, without
        // stacking animators.
        if (glowAnim != null) glowAnim.cancel();
        playGlow.setVisibility(View.VISIBLE);
        glowAnim = ObjectAnimator.ofFloat(playGlow, "alpha", 0.32f, 0.6f);
        glowAnim.setDuration(1300);
        glowAnim.setRepeatCount(ObjectAnimator.INFINITE);
        glowAnim.setRepeatMode(ObjectAnimator.REVERSE);
        glowAnim.start();
    }

    // ----------------------------- KEYART -----------------------------

    private void loadArt() {
        // Decodifica o bitmap inteiro e define como imageBitmap; layoutArt() escala com Matrix depois do layout.
        try (InputStream in = getAssets().open(BG_ASSET)) {
            artBitmap = BitmapFactory.decodeStream(in);
            // decodeStream can return null. The art then stays empty and layoutArt skips it.
            if (artBitmap != null) art.setImageBitmap(artBitmap); // layoutArt() aplica a Matrix após o layout
        } catch (Throwable t) {
            Log.w(TAG, "keyart ausente: " + t);
        }
    }

    /** Mantém o conteúdo do launcher fora dos cortes de câmera/insets do sistema (Android 11+). */
    private void applyEdgeToEdgeInsets(View root) {
        // Below Android 11 no inset padding is applied.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            Insets in = insets.getInsets(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            v.setPadding(in.left, in.top, in.right, in.bottom);
            // Consuming the insets means child views don't receive them. Only the root is padded.
            return WindowInsets.CONSUMED;
        });
    }

    // ----------------------------- WORKER (download/patch) -----------------------------

    private void startWorker(boolean repair) {
        // Only one worker at a time. PLAY and repair both pass through here.
        if (workerRunning) { toast(getString(R.string.lc_repair_running)); return; }
        workerRunning = true;
        // While false, PLAY starts a worker instead of launching the game.
        clientReady = false;
        rateReset();
        setPlayReady(false);

        headline.setText(R.string.lc_checking);
        meta.setSingleLine(true);
        meta.setText(R.string.lc_dash);
        fileName.setVisibility(View.INVISIBLE);
        applyProgress(0);

        worker = new UpdateWorker(this, new UpdateWorker.Listener() {
            @Override public void onManifestLoaded(int totalFiles, int apkVer, int apkAssetsVer) { /* sem UI extra no launcher */ }

            @Override public void onProgress(int percent, String status, String file,
                                             long downloaded, long total, boolean showFileLine) {
                // Velocidade/tempo calculados na thread do worker; anexados à linha "X / Y".
                final String rate = showFileLine ? rateSample(downloaded, total) : null;
                final String size = (showFileLine && total > 0) ? UpdateWorker.human(downloaded) + " / " + UpdateWorker.human(total) : null;
                runOnUiThread(() -> {
                    applyProgress(percent);
                    if (status != null) headline.setText(status);
                    if (size != null) {
                        meta.setText(rate != null ? size + "  ·  " + rate : size);
                    } else if (!showFileLine) {
                        meta.setText(R.string.lc_dash);
                        // Resetting drops the old baseline, so the next sample restarts the speed
                        // estimate.
                        rateReset();
                    }
                    if (file != null && !file.isEmpty()) {
                        fileName.setText(file);
                        fileName.setVisibility(View.VISIBLE);
                    } else {
                        fileName.setVisibility(View.INVISIBLE);
                    }
                });
            }

            @Override public void onInstallStarted() {
                workerRunning = false;
                runOnUiThread(() -> {
                    headline.setText(R.string.lc_installing);
                    meta.setText(R.string.lc_dash);
                    fileName.setVisibility(View.INVISIBLE);
                });
            }

            @Override public void onComplete() {
                workerRunning = false;
                clientReady = true;
                runOnUiThread(() -> {
                    applyProgress(100);
                    headline.setText(R.string.lc_ready);
                    meta.setText(R.string.lc_dash);
                    fileName.setVisibility(View.INVISIBLE);
                    setPlayReady(true);
                });
            }

            @Override public void onError(String userMsg, String technicalDetail) {
                workerRunning = false;
                runOnUiThread(() -> {
                    headline.setText(userMsg);
                    meta.setSingleLine(false);
                    meta.setMaxLines(3);
                    meta.setText(technicalDetail != null ? technicalDetail : "");
                    fileName.setVisibility(View.INVISIBLE);
                    showRetry();
                });
            }

            // Runs on the worker thread and blocks it until the user answers.
            @Override public boolean onAskMetered(long approxBytes) {
                return askMeteredBlocking(approxBytes);
            }
        }, repair);

        new Thread(worker, "UpdateWorker").start();
    }

    /** Pergunta (bloqueante) sobre rede medida via AlertDialog. */
    private boolean askMeteredBlocking(long approxBytes) {
        // The caller must not be on the UI thread. There runOnUiThread would show the dialog
        // inline and await would then block the thread that handles its buttons.
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicBoolean answer = new AtomicBoolean(false);
        runOnUiThread(() -> {
            AlertDialog dlg = new AlertDialog.Builder(LauncherActivity.this)
                    .setTitle(R.string.metered_title)
                    .setMessage(getString(R.string.metered_msg, UpdateWorker.human(approxBytes)))
                    .setPositiveButton(R.string.metered_yes, (d, w) -> { answer.set(true); latch.countDown(); })
                    .setNegativeButton(R.string.metered_no,  (d, w) -> { answer.set(false); latch.countDown(); })
                    .setOnCancelListener(d -> { answer.set(false); latch.countDown(); })
                    .create();
            // Outside touches don't dismiss. Back still cancels, which counts as a no.
            dlg.setCanceledOnTouchOutside(false);
            dlg.show();
        });
        // An interrupt is treated as a no, and the interrupt flag is restored.
        try { latch.await(); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); return false; }
        return answer.get();
    }

    // ----------------------------- estimativa velocidade/tempo -----------------------------

    private synchronized void rateReset() { rateT0 = 0; rateB0 = 0; rateAvg = 0f; }

    /** Retorna "X MB/s · MM:SS" suavizado (EMA) ou null se ainda sem amostra confiável. */
    private synchronized String rateSample(long done, long total) {
        long now = System.currentTimeMillis();
        // The first call only sets the baseline and returns no text.
        if (rateT0 == 0) { rateT0 = now; rateB0 = done; return null; }
        long dt = now - rateT0;
        // Calls less than 500ms after the baseline return null and leave the baseline in place.
        if (dt < 500) return null;
        long db = done - rateB0;
        rateT0 = now; rateB0 = done;
        // No new bytes since the last sample gives no text. The average is left unchanged.
        if (db <= 0) return null;
        float instant = (db * 1000f) / dt;
        // EMA with weight 0.25 for the new sample. For example, an average of 2 MB/s and an
        // instant rate of 4 MB/s give 2.5 MB/s.
        rateAvg = (rateAvg <= 0) ? instant : (rateAvg * 0.75f + instant * 0.25f);
        if (rateAvg <= 0) return null;
        // MB means 1048576 bytes. The decimal point becomes a comma, e.g. "2,5 MB/s".
        String spd = String.format(Locale.US, "%.1f MB/s", rateAvg / (1024f * 1024f)).replace('.', ',');
        long left = total - done;
        // Also the case when total is 0 or below done, where only the speed is shown.
        if (left <= 0) return spd;
        // For example, 300 MB left at 2.5 MB/s gives 120s, shown as "02:00".
        int secs = (int) (left / rateAvg);
        // Above 99 minutes only the speed is shown, keeping minutes to two digits.
        if (secs > 99 * 60) return spd;
        return spd + " · " + String.format(Locale.US, "%02d:%02d", secs / 60, secs % 60);
    }

    // ----------------------------- UI state -----------------------------

    /** Ajusta a largura do preenchimento da barra ao percentual e atualiza o texto. */
    private void applyProgress(int percent) {
        percent = Math.max(0, Math.min(100, percent));
        lastPercent = percent;
        int w = track.getWidth();
        ViewGroup.LayoutParams lp = fill.getLayoutParams();
        // For example, a 500px track at 37% gives a 185px fill. While the track is unmeasured the
        // fill is 0 until relayout reapplies lastPercent.
        lp.width = Math.round(w * percent / 100f);
        fill.setLayoutParams(lp);
        pct.setText(getString(R.string.lc_pct, percent));
    }

    /** PLAY habilitado usa lc_play_text; desabilitado, lc_play_off_text. Glow só quando ativo. */
    private void setPlayReady(boolean ready) {
        play.setEnabled(ready);
        // The text is restored because showRetry replaces it.
        play.setText(R.string.lc_play);
        play.setTextColor(getResources().getColor(ready ? R.color.lc_play_text : R.color.lc_play_off_text));
        if (ready) {
            startPlayGlow();
        } else {
            // desligado: para o glow e esconde o halo
            if (glowAnim != null) { glowAnim.cancel(); glowAnim = null; }
            playGlow.setVisibility(View.INVISIBLE);
            playGlow.setAlpha(0f);
        }
    }

    /** Após erro, o botão principal vira "Tentar novamente" e volta a ficar habilitado. */
    private void showRetry() {
        play.setEnabled(true);
        play.setText(R.string.lc_retry);
        play.setTextColor(getResources().getColor(R.color.lc_play_text));
        startPlayGlow();
    }

    // ----------------------------- wiring -----------------------------

    private void wireClicks() {
        play.setOnClickListener(v -> {
            // While the client isn't ready, PLAY doubles as retry and starts a normal, non-repair
            // run.
            if (!clientReady) { startWorker(false); return; }
            launchGame();
        });

        findViewById(R.id.repair).setOnClickListener(v -> startWorker(true));

        findViewById(R.id.options).setOnClickListener(v -> {
            loadSettingsIntoModal();
            settingsModal.setVisibility(View.VISIBLE);
        });
        findViewById(R.id.btn_apply).setOnClickListener(v -> {
            saveSettingsFromModal();
            settingsModal.setVisibility(View.GONE);
        });
        findViewById(R.id.btn_cancel).setOnClickListener(v -> settingsModal.setVisibility(View.GONE));

        // Tiles abrem links externos; tiles ausentes no layout são ignorados por wireLink().
        wireLink(R.id.tile_discord,  "https://discord.com/invite/example");
        wireLink(R.id.tile_whatsapp, "https://chat.whatsapp.com/example");
        wireLink(R.id.tile_youtube,  "https://www.youtube.com/@ExampleChannel");
        wireLink(R.id.tile_site,     "https://game-site.example/");
    }

    private void launchGame() {
        try {
            startActivity(new Intent(LauncherActivity.this, MainActivity.class));
            finish(); // tira o launcher da frente; o jogo assume via MainActivity
        } catch (Throwable t) {
            toast(getString(R.string.lc_game_error, String.valueOf(t)));
        }
    }

    /** Intent genérico pra abrir link em navegador/app externo. */
    private void wireLink(int viewId, String url) {
        View v = findViewById(viewId);
        // Tiles absent from the layout are skipped.
        if (v == null) return;
        v.setOnClickListener(x -> {
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
            catch (Throwable t) { toast(getString(R.string.lc_link_error)); }
        });
    }

    // ----------------------------- Opções: GameSettings -----------------------------

    private void loadSettingsIntoModal() {
        GameSettings gs = new GameSettings(this);
        gs.load();
        settingsUserId.setText(gs.get("ID", ""));

        String lang = gs.get("LangSelection", "Por");
        int langIdx = 0;
        // An unknown or missing code falls back to index 0. The comparison ignores case.
        for (int i = 0; i < LANG_CODES.length; i++) if (LANG_CODES[i].equalsIgnoreCase(lang)) { langIdx = i; break; }
        settingsLanguage.setSelection(langIdx);

        // Stored values outside the SeekBar range are clamped by setProgress.
        settingsVolume.setProgress(gs.getInt("VolumeLevel", 5));
        settingsSound.setChecked(gs.getInt("SoundOnOff", 1) != 0);
        settingsMusic.setChecked(gs.getInt("MusicOnOff", 1) != 0);
    }

    private void saveSettingsFromModal() {
        GameSettings gs = new GameSettings(this);
        gs.load();
        gs.set("ID", settingsUserId.getText().toString().trim());
        // The Spinner entries must match LANG_CODES in order and count.
        gs.set("LangSelection", LANG_CODES[settingsLanguage.getSelectedItemPosition()]);
        gs.setInt("VolumeLevel", settingsVolume.getProgress());
        gs.setInt("SoundOnOff", settingsSound.isChecked() ? 1 : 0);
        gs.setInt("MusicOnOff", settingsMusic.isChecked() ? 1 : 0);
        boolean ok = gs.save();
        toast(getString(ok ? R.string.settings_saved : R.string.settings_save_error));
    }

    private void toast(String m) { Toast.makeText(this, m, Toast.LENGTH_SHORT).show(); }
}
