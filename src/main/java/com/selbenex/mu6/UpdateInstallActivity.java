/*
 * Handles the status intents that PackageInstaller sends back after an update install. A
 * pending-user-action status forwards the system's confirmation intent, success stores the asset
 * version carried in the intent and shows a toast, and any other status shows a failure toast;
 * every path ends by finishing the activity.
 */
package com.selbenex.mu6;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

/**
 * Recebe o retorno do PackageInstaller.
 *   STATUS_PENDING_USER_ACTION | abre a confirmacao do sistema
 *   STATUS_SUCCESS             | grava a versao de assets, feedback e encerramento
 *   outro status               | aviso de falha e encerramento
 */
public final class UpdateInstallActivity extends Activity {
    static final String ACTION_INSTALL_STATUS = "com.selbenex.mu6.action.INSTALL_STATUS";
    static final String EXTRA_ASSETS_VERSION = "com.selbenex.mu6.extra.ASSETS_VERSION";
    private static final String TAG = "MU_Medieval";

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); handleStatus(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        // setIntent keeps getIntent() pointing at the latest installer status when an existing
        // instance is reused.
        super.onNewIntent(intent); setIntent(intent); handleStatus(intent);
    }

    private void handleStatus(Intent intent) {
        // Intents with any other action, or none at all, are closed without showing anything.
        if (intent == null || !ACTION_INSTALL_STATUS.equals(intent.getAction())) { finish(); return; }
        // A missing status defaults to STATUS_FAILURE, so it ends up in the failure toast.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        Log.i(TAG, "[AutoUpdate] retorno do instalador: status=" + status
                + (message == null ? "" : " detalhe=" + message));

        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // From API 33 the typed overload is used; older versions fall back to the untyped
            // call.
            Intent confirm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                    : intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm == null) { showFailure("O Android nao forneceu a tela de confirmacao."); return; }
            try {
                // NEW_TASK starts the confirmation in its own task, since this activity finishes
                // right after.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(confirm);
            } catch (Throwable t) {
                Log.e(TAG, "[AutoUpdate] nao abriu confirmacao", t);
                showFailure("Nao foi possivel abrir a confirmacao da atualizacao."); return;
            }
            finish(); return;
        }

        if (status == PackageInstaller.STATUS_SUCCESS) {
            // A missing extra reads as 0, and then no asset version is stored.
            int assets = intent.getIntExtra(EXTRA_ASSETS_VERSION, 0);
            if (assets > 0) MainActivity.setAssetsVersion(this, assets);
            Toast.makeText(this, "MU Invasion atualizado com sucesso.", Toast.LENGTH_LONG).show();
            finish(); return;
        }

        // Any status other than pending or success lands here, with the installer's message added
        // when there is one.
        showFailure(message == null || message.length() == 0
                ? "A instalacao da atualizacao foi cancelada ou recusada."
                : "A instalacao da atualizacao foi cancelada ou recusada.\n" + message);
    }

    private void showFailure(String text) {
        Log.w(TAG, "[AutoUpdate] " + text);
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        finish();
    }
}
