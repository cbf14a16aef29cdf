/*
 * Runs the sync screen. It shows counts of unsent surveys, re-surveys and rounds, either the
 * user's own or, with the show-all switch on, those of the whole shopping. Sync starts only after
 * a server version check. While SyncService runs, each SYNC_PROGRESS broadcast makes the screen
 * reread the service's static MAX, CURRENT, step and CURRENT_MESSAGE, and a broadcast carrying
 * "message" ends the run as a failure. If the server reports a newer version, the APK is fetched
 * through DownloadService and handed to the installer once progress reaches 100.
 */
package com.fenlevel.sbi.ui.sync;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.fenlevel.faiconandroid.managers.DialogManager;
import com.fenlevel.faiconandroid.services.DownloadService;
import com.fenlevel.sbi.R;
import com.fenlevel.sbi.communication.API;
import com.fenlevel.sbi.extras.Globals;
import com.fenlevel.sbi.managers.SharedManager;
import com.fenlevel.sbi.models.Loja;
import com.fenlevel.sbi.models.Shopping;
import com.fenlevel.sbi.models.ShoppingRonda;
import com.fenlevel.sbi.models.Usuario;
import com.fenlevel.sbi.models.Vistoria;
import com.fenlevel.sbi.services.SyncService;
import com.fenlevel.sbi.ui.schedule.CronogramaActivity;
import com.fenlevel.sbi.ui.stores.LojaListVistoriaActivity;

import java.io.File;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SincronizarActivity extends AppCompatActivity {

    /**
     * onRequestPermissionsResult matches this code to retry the download after the user answers
     * the permission prompt.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE = 3456;
    /**
     * These static lists are refilled on every setupProperties call, and their sizes label the
     * three buttons.
     */
    public static List<Vistoria> vistorias;
    public static List<Loja> lojaRevistorias;
    public static List<ShoppingRonda> shoppingRondas;
    private LinearLayout syncStatus;
    private TextView vistoriasEnviadas;
    private TextView revistoriasEnviadas;
    private TextView rondasEnviadas;
    private TextView dataEnvio;
    private TextView dataRecebimento;
    private Button btVistorias;
    private Button btRevistorias;
    private Button btRondas;
    private Button btSincronizar;
    private ProgressBar progressBar;
    private ProgressBar progressSpinner;
    private ImageView confirmIcon;
    private ImageView problemIcon;
    private TextView statusText;
    private SwitchCompat cbShowAll;

    private ProgressDialog downloadProgressDialog;
    private SyncReceiver syncReceiver;

    /**
     * Copied from the no-download switch in sincronizar just before SyncService starts; the
     * service intent carries no extras.
     */
    public static Boolean noReceive = false;

    private SwitchCompat noDownload;
    /**
     * Set in downloadApk before the download begins, and read by DownloadReceiver to build the
     * install intent.
     */
    private File file;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sincronizar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        IntentFilter filter = new IntentFilter();
        filter.addAction(SyncService.SYNC_PROGRESS);

        syncReceiver = new SyncReceiver();
        // The receiver stays registered until onDestroy, so progress broadcasts update this screen
        // only while it exists.
        registerReceiver(syncReceiver, filter);

        setupViews();
        setupProperties();
        setupListeners();

        // Runs once before any broadcast, so a sync already under way when the screen opens shows
        // its progress at once.
        updateProgress();

        // A true "sync" extra goes straight to the version check, skipping the confirmation
        // dialog.
        boolean sync = getIntent().getBooleanExtra("sync", false);

        if (sync) {
            checkVersion();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(syncReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();
        return true;
    }

    private void setupViews() {
        syncStatus = (LinearLayout) findViewById(R.id.sync_status);
        progressSpinner = (ProgressBar) findViewById(R.id.progress_spinner);
        confirmIcon = (ImageView) findViewById(R.id.confirm_icon);
        problemIcon = (ImageView) findViewById(R.id.problem_icon);
        statusText = (TextView) findViewById(R.id.status_text);
        dataEnvio = (TextView) findViewById(R.id.data_envio);
        dataRecebimento = (TextView) findViewById(R.id.data_recebimento);
        vistoriasEnviadas = (TextView) findViewById(R.id.vistorias_enviadas);
        revistoriasEnviadas = (TextView) findViewById(R.id.revistorias_enviadas);
        rondasEnviadas = (TextView) findViewById(R.id.rondas_enviadas);
        cbShowAll = (SwitchCompat) findViewById(R.id.cb_show_all);
        noDownload = (SwitchCompat) findViewById(R.id.no_download);
        btVistorias = (Button) findViewById(R.id.bt_vistorias);
        btRevistorias = (Button) findViewById(R.id.bt_revistorias);
        btRondas = (Button) findViewById(R.id.bt_rondas);
        btSincronizar = (Button) findViewById(R.id.bt_sincronizar);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
    }

    private void setupProperties() {
        // The context is set before SharedManager.get() reads the stored user id below; that id
        // defaults to 0.
        SharedManager.setContext(this);

        if (Globals.usuario == null)
            Globals.usuario = Usuario.findById(SharedManager.get().getLong("user_id", 0L));

        Shopping shopping = Globals.usuario.getShopping();

        if (Globals.usuario.canSendAll)
            cbShowAll.setVisibility(View.VISIBLE);

        if (shopping.sendAt != null)
            dataEnvio.setText("Envio: " + Globals.dateTimeFormater.format(shopping.sendAt));

        if (shopping.updatedAt != null)
            dataRecebimento.setText("Recebimento: " + Globals.dateTimeFormater.format(shopping.updatedAt));

        vistoriasEnviadas.setText("Vistorias enviadas: " + shopping.vistoriasEnviadas);
        revistoriasEnviadas.setText("Revistorias enviadas: " + shopping.revistoriasEnviadas);
        rondasEnviadas.setText("Rondas enviadas: " + shopping.rondasEnviadas);

        // With show-all on, records are queried by the user's shopping id; otherwise only the
        // user's own unsent records are listed.
        if (cbShowAll.isChecked()) {
            vistorias = Vistoria.findByShoppingAndStatus(Globals.usuario.shoppingId, "N\u00c3O ENVIADA");
            lojaRevistorias = Loja.findForSend(Globals.usuario.shoppingId);
            shoppingRondas = ShoppingRonda.findByShopping(Globals.usuario.shoppingId);
        } else {
            vistorias = Globals.usuario.getVistoriasByStatus("N\u00c3O ENVIADA");
            lojaRevistorias = Globals.usuario.getRevistoriasForSend();
            shoppingRondas = Globals.usuario.shoppingRondas();
        }

        // The plural resources pick their wording from the count, so a list of size 1 and a list
        // of size 3 get different text.
        btVistorias.setText(getResources().getQuantityString(R.plurals.vistoria, vistorias.size(), vistorias.size()));
        btRevistorias.setText(getResources().getQuantityString(R.plurals.revistoria, lojaRevistorias.size(), lojaRevistorias.size()));
        btRondas.setText(getResources().getQuantityString(R.plurals.ronda, shoppingRondas.size(), shoppingRondas.size()));
    }

    private void setupListeners() {
        btVistorias.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SincronizarActivity.this, LojaListVistoriaActivity.class);
                // Request codes 1 and 2 are never told apart; any result only reloads the counts
                // through onActivityResult.
                startActivityForResult(intent, 1);
            }
        });

        btRevistorias.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SincronizarActivity.this, CronogramaActivity.class);
                startActivityForResult(intent, 2);
            }
        });

        btSincronizar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogSync();
            }
        });

        cbShowAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling the switch reruns setupProperties, which moves the counts between the
                // user's records and the whole shopping's.
                setupProperties();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setupProperties();
    }

    private void updateProgress() {
        // A sync counts as running while MAX >= CURRENT; with MAX 10 and CURRENT 4, the bar shows
        // 4 of 10. When the service reports step 5, the bar turns indeterminate instead of showing
        // CURRENT.
        if (SyncService.MAX >= SyncService.CURRENT) {
            btSincronizar.setVisibility(View.GONE);

            progressBar.setVisibility(View.VISIBLE);
            progressBar.setMax(SyncService.MAX);

            if (SyncService.step == 5)
                progressBar.setIndeterminate(true);
            else
                progressBar.setProgress(SyncService.CURRENT);

            syncStatus.setVisibility(View.VISIBLE);
            progressSpinner.setVisibility(View.VISIBLE);
            statusText.setText(SyncService.CURRENT_MESSAGE);
            confirmIcon.setVisibility(View.GONE);
            problemIcon.setVisibility(View.GONE);

        } else {
            // The sync button is hidden only while progress is shown, so a finished run is
            // reported once. Opening the screen with no sync running leaves the status area
            // untouched.
            if (btSincronizar.getVisibility() == View.GONE) {
                finishSync(null);
            }
        }
    }

    /**
     * A null error means success. The counts are refreshed at the end so the lists reflect what
     * the sync changed.
     */
    private void finishSync(String error) {
        btSincronizar.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        progressSpinner.setVisibility(View.GONE);

        if (error != null) {
            confirmIcon.setVisibility(View.GONE);
            problemIcon.setVisibility(View.VISIBLE);
            statusText.setText(error);
        } else {
            problemIcon.setVisibility(View.GONE);
            confirmIcon.setVisibility(View.VISIBLE);
            statusText.setText("Dados sincronizados com sucesso.");
        }

        setupProperties();
    }

    public void sincronizar() {
        noReceive = noDownload.isChecked();

        Intent i = new Intent(this, SyncService.class);
        startService(i);
    }

    private void dialogSync() {
        DialogManager.showAlert(this, "Confirma a sincronização?",
                "A sincronização envia os dados do aplicativo para o servidor e atualiza o aplicativo com as informações mais recentes.",
                "SINCRONIZAR",
                "NÃO",
                new SincronizarActivity.SyncDialog());
    }

    private class SyncDialog implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            checkVersion();
        }
    }

    /**
     * Both the confirmation dialog and the "sync" extra lead here. On an error response or a
     * network failure, no sync starts; the message is shown in a snackbar and logged to
     * Crashlytics.
     */
    public void checkVersion() {
        DialogManager.showProgress(this, "Aguarde", "Verificando versão do servidor");

        API.getApi().checkVersion().enqueue(new Callback<Integer>() {
            @Override
            public void onResponse(Call<Integer> call, Response<Integer> response) {
                DialogManager.dismissProgress();

                if (response.isSuccessful()) {
                    int version = response.body();

                    // 53 is the version code of this build
                    if (version > 53)
                        downloadApkDialog();
                    else
                        sincronizar();
                } else {
                    Crashlytics.getInstance().core.logException(new Exception(API.parseError(response).message()));
                    Snackbar.make(syncStatus, API.parseError(response).message(), Snackbar.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<Integer> call, Throwable t) {
                DialogManager.dismissProgress();
                Snackbar.make(syncStatus, getResources().getString(R.string.generic_server_error), Snackbar.LENGTH_LONG).show();
                Crashlytics.getInstance().core.logException(t);
            }
        });
    }

    private void downloadApkDialog() {
        DialogManager.showAlert(this, "Nova versão disponível!",
                "Para sincronizar o aplicativo, primeiro será necessário atualizar sua versão, deseja fazer isso agora?",
                "SIM",
                "NÃO",
                new SincronizarActivity.DownloadDialog());
    }

    private class DownloadDialog implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            downloadApk();
        }
    }

    /**
     * Receives progress from DownloadService on the thread of the Handler passed in. Only result
     * code 8344 is handled, and its "progress" int fills the dialog bar.
     */
    @SuppressLint("ParcelCreator")
    private class DownloadReceiver extends ResultReceiver {

        public DownloadReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);

            if (resultCode == 8344) {
                final int progress = resultData.getInt("progress");

                downloadProgressDialog.setProgress(progress);

                // At 100 the dialog closes and the file is opened with the package-archive MIME
                // type, so the system installer can take it.
                if (progress == 100) {
                    downloadProgressDialog.dismiss();

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        intent.setDataAndType(FileProvider
                                .getUriForFile(SincronizarActivity.this, "com.fenlevel.sbi" +
                                                ".easyphotopicker.fileprovider", SincronizarActivity.this.file),
                                "application/vnd.android.package-archive");
                    } else {
                        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                    }

                    startActivity(intent);
                }

            }
        }
    }

    /**
     * Without write permission, a rationale snackbar is shown if Android asks for one; otherwise
     * the permission is requested, and a grant re-enters this method. With permission, a
     * non-cancelable progress dialog opens, the target file is chosen, and the API supplies the
     * URL that DownloadService downloads.
     */
    private void downloadApk() {
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Snackbar.make(syncStatus, "Para atualizar o aplicativo permita o download do arquivo de instalação.", Snackbar
                        .LENGTH_LONG).show();
            } else {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_WRITE);
            }
        } else {
            downloadProgressDialog = new ProgressDialog(this);
            downloadProgressDialog.setCancelable(false);
            downloadProgressDialog.setMessage("Atualizando Aplicativo");
            downloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            downloadProgressDialog.setProgress(0);
            downloadProgressDialog.show();

            // From Android N the APK goes in a cache subfolder that is created if missing; older
            // versions write to external storage root.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                File cacheDir = new File(getCacheDir(), "EasyImage");

                if (!cacheDir.exists())
                    cacheDir.mkdirs();

                this.file = new File(cacheDir, "sbi.apk");
            } else {
                this.file = new File(Environment.getExternalStorageDirectory(), "sbi.apk");
            }

            API.getApi().apk().enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    if (!response.isSuccessful()) {
                        downloadProgressDialog.dismiss();
                        Crashlytics.getInstance().core.logException(new Exception(API.parseError(response).message()));
                        Snackbar.make(syncStatus, API.parseError(response).message(), Snackbar.LENGTH_LONG).show();
                        return;
                    }
                    String file_url = response.body();
                    Intent intent = new Intent(getApplicationContext(), DownloadService.class);
                    intent.putExtra("url", file_url);
                    intent.putExtra("file", file);
                    // Retrofit on Android runs this callback on the main thread, so the new
                    // Handler delivers download progress there and the dialog can be updated.
                    intent.putExtra("receiver", new SincronizarActivity.DownloadReceiver(new Handler()));

                    startService(intent);
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    downloadProgressDialog.dismiss();
                    Snackbar.make(syncStatus, getResources().getString(R.string.generic_server_error), Snackbar.LENGTH_LONG).show();
                    Crashlytics.getInstance().core.logException(t);
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {

                    downloadApk();

                }
                return;
            }
        }
    }

    public class SyncReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A "message" extra marks a failed run and ends the sync with that text; any other
            // broadcast just redraws progress.
            String error = intent.getStringExtra("message");

            if (error != null)
                finishSync(error);
            else
                updateProgress();
        }
    }

}
