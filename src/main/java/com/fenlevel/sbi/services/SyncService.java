/*
 * Sends locally recorded vistorias, revistorias and rondas to the server, then can replace the
 * local reference tables and download missing photos, all while a foreground notification and
 * broadcasts report progress. The lists to send and the noReceive flag are copied in onCreate from
 * static fields of SincronizarActivity. onStartCommand builds the notification and either stops at
 * once or starts WorkThread. WorkThread works through the numbered steps held in the static step
 * field, and updateProgress reads that field to choose its message. The static MAX, CURRENT and
 * CURRENT_MESSAGE fields are shared with whatever screen draws the progress bar, and each
 * SYNC_PROGRESS broadcast tells it to read them again.
 */
package com.fenlevel.sbi.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.fenlevel.sbi.R;
import com.fenlevel.sbi.communication.API;
import com.fenlevel.sbi.extras.FileWithGcsPath;
import com.fenlevel.sbi.extras.Globals;
import com.fenlevel.sbi.extras.SyncFail;
import com.fenlevel.sbi.managers.SharedManager;
import com.fenlevel.sbi.models.CategoriaLoja;
import com.fenlevel.sbi.models.Category;
import com.fenlevel.sbi.models.Grupo;
import com.fenlevel.sbi.models.Local;
import com.fenlevel.sbi.models.Loja;
import com.fenlevel.sbi.models.Piso;
import com.fenlevel.sbi.models.Recomendacao;
import com.fenlevel.sbi.models.Revistoria;
import com.fenlevel.sbi.models.Setor;
import com.fenlevel.sbi.models.Shopping;
import com.fenlevel.sbi.models.ShoppingItem;
import com.fenlevel.sbi.models.ShoppingOcorrencia;
import com.fenlevel.sbi.models.ShoppingRonda;
import com.fenlevel.sbi.models.ShoppingVerificacao;
import com.fenlevel.sbi.models.ShoppingVerificacaoFoto;
import com.fenlevel.sbi.models.Status;
import com.fenlevel.sbi.models.TipoVistoria;
import com.fenlevel.sbi.models.Usuario;
import com.fenlevel.sbi.models.Vistoria;
import com.fenlevel.sbi.ui.MainActivity;
import com.fenlevel.sbi.ui.sync.SincronizarActivity;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit2.Call;
import retrofit2.Response;

public class SyncService extends Service {
    private static final int ONGOING_NOTIFICATION = 1;
    /**
     * Built in onStartCommand and reused by updateProgress and WorkThread, so updateProgress must
     * not run before onStartCommand.
     */
    NotificationCompat.Builder notificationBuilder;
    NotificationManager notificationManager;
    List<Vistoria> vistorias;
    List<Loja> lojaRevistorias;
    List<ShoppingRonda> shoppingRondas;
    /**
     * Set only when step 5 begins, and counted up by each DownloadTask. It is read by
     * updateProgress only while step is 5.
     */
    public AtomicInteger currentImage;
    public Integer maxImage;
    /**
     * Fixed number of updateProgress calls in the download branch of WorkThread, not counting the
     * extra revistoria pages or the images. The calls are at the start of step 4, after the first
     * batch of fetches, after pisos, setores and lojas, after itens and ocorrencias, after
     * recomendacoes, before the first delete, before pisos are saved, before itens are saved,
     * before revistorias are saved, at the start of step 5 and at the end, which makes 11.
     */
    public int receiveSteps = 11;
    public static final String SYNC_PROGRESS = "com.faicon.sbi.BROADCAST";
    /**
     * Current stage of WorkThread: 1 vistorias, 2 revistorias, 3 rondas, 4 server download, 5
     * image download. The error handler also reads it to pick its message.
     */
    public static int step;
    public static int MAX = -1;
    /** Variaveis static para atualizar a barra de progresso na tela */
    public static int CURRENT;
    public static String CURRENT_MESSAGE;

    /**
     * Copied from SincronizarActivity in onCreate. When true, only sending happens and the server
     * download branch is skipped.
     */
    Boolean noReceive = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // The static lists must already be filled when the service is created, because size() is
        // called on each of them below.
        vistorias = SincronizarActivity.vistorias;
        lojaRevistorias = SincronizarActivity.lojaRevistorias;
        shoppingRondas = SincronizarActivity.shoppingRondas;
        noReceive = SincronizarActivity.noReceive;
        // Gives the total number of updateProgress calls planned: one per item sent, plus the
        // fixed download calls unless noReceive is set. For example, with noReceive false, 2
        // vistorias, 1 loja and no rondas, MAX = 11 + 2 + 1 + 0 = 14.
        if(noReceive) {
            MAX = 0;
        } else {
            MAX = receiveSteps;
        }
        MAX += vistorias.size();
        MAX += lojaRevistorias.size();
        MAX += shoppingRondas.size();
        CURRENT = 0;

        initChannels(this.getBaseContext());
    }

    /**
     * Creates the "default" channel that the builder in onStartCommand posts to. Before Android O
     * channels do not exist, so the method returns early.
     */
    public void initChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

        NotificationChannel channel = new NotificationChannel("default",
                "Channel name",
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("Channel description");
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Advances CURRENT by one on every call and rebuilds the message from the step. It is
     * synchronized because DownloadTask threads call it from the pool at the same time as each
     * other.
     */
    public synchronized void updateProgress() {
        CURRENT++;
        switch(step) {
            case 1:
                CURRENT_MESSAGE = "Enviando vistoria " + CURRENT + " de " + vistorias.size() + ".";
                break;
            case 2:
                // CURRENT counts across all steps, so the vistorias already sent are subtracted.
                // For example, with 3 vistorias and 2 lojas, the first call in step 2 has CURRENT
                // 4 and shows "revistoria 1 de 2".
                CURRENT_MESSAGE = "Enviando revistoria " + (CURRENT - vistorias.size()) + " de " + lojaRevistorias.size() + ".";
                break;
            case 3:
                CURRENT_MESSAGE = "Enviando rondas " + (CURRENT - vistorias.size() - lojaRevistorias.size()) + " de " + shoppingRondas.size() + ".";
                break;
            case 4:
                CURRENT_MESSAGE = "Baixando dados do servidor.";
                break;
           default:
               break;
        }

        notificationBuilder.setContentText(CURRENT_MESSAGE);
        // In step 5 the notification turns indeterminate. The image count goes into
        // CURRENT_MESSAGE after the content text has been set, so the notification shows the
        // previous message while broadcast receivers read the count.
        if(step == 5) {
            notificationBuilder.setProgress(0, 0, true);
            CURRENT_MESSAGE = "Baixando imagens (" + currentImage.toString() + " de " + maxImage.toString() + ")";
        } else {
            notificationBuilder.setProgress(MAX, CURRENT, false);
        }

        notificationManager.notify(ONGOING_NOTIFICATION, notificationBuilder.build());

        Intent intent = new Intent(SYNC_PROGRESS);
        this.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The back stack puts MainActivity under SincronizarActivity, so tapping the notification
        // opens the sync screen with the main screen behind it.
        PendingIntent pendingIntent = TaskStackBuilder.create(this)
            .addNextIntentWithParentStack(new Intent(this, MainActivity.class))
            .addNextIntentWithParentStack(new Intent(this, SincronizarActivity.class))
            .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder = new NotificationCompat.Builder(this, "default");
        notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);

        notificationBuilder.setContentTitle(getResources().getString(R.string.app_name))
            .setSmallIcon(R.drawable.toolbar_logo)
            .setContentIntent(pendingIntent);

        // When nothing needs sending and receiving is off, MAX goes back to -1 and the service
        // stops without starting WorkThread or going foreground.
        if(noReceive && vistorias.size() == 0 && lojaRevistorias.size() == 0 && shoppingRondas.size() == 0) {
            MAX = -1;
            Intent res = new Intent(SYNC_PROGRESS);
            res.putExtra("message", "Sem dados para sincronizar.");
            this.sendBroadcast(res);

            notificationBuilder.setContentText("Sem dados para sincronizar.")
                .setProgress(0, 0, false);
            stopSelf();
        } else {
            new WorkThread().start();
            startForeground(ONGOING_NOTIFICATION, notificationBuilder.build());
        }

        // START_STICKY asks the system to restart the service if it is killed. onCreate then reads
        // the static lists from SincronizarActivity again.
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Downloads one photo to its local file on a pool thread. The Ion get() call blocks that
     * thread until the write finishes.
     */
    class DownloadTask implements Runnable {
        private String url;
        private File file;

        public DownloadTask(String url, File file) {
            this.url = url;
            this.file = file;
        }

        @Override
        public void run() {
            try {
                 Ion.with(getBaseContext())
                    .load(url)
                    .write(file)
                    .get();

                currentImage.incrementAndGet();
                updateProgress();
            } catch(Exception ex) {
                // A failed download is still counted, so currentImage and CURRENT reach their
                // totals and the progress bar can finish.
                Log.d("Imagem inexistente", this.url);
                currentImage.incrementAndGet();
                updateProgress();
            }
        }
    }

    /**
     * Gives the body of a fetch. An error status throws, as a failed request does.
     */
    private static <T> T body(Call<T> call) throws IOException {
        // Runs the request synchronously, so it has to be called from WorkThread and not the main
        // thread. A network failure comes out as the IOException from execute().
        Response<T> response = call.execute();
        if (!response.isSuccessful())
            throw new IOException(API.parseError(response).message());
        return response.body();
    }

    /**
     * Does all the network and database work off the main thread. A thrown exception from any step
     * skips the rest of the steps and goes to the catch at the end, which reports the failure by
     * step.
     */
    private class WorkThread extends Thread {

        @Override
        public void run() {
            try {
                // These count items the server answered with an error status. Such items are
                // logged, reported through syncFail, and the loop moves on to the next item.
                int vistoriaFail = 0;
                int revistoriaFail = 0;
                int rondaFail = 0;

                step = 1;
                for (Vistoria vistoria : vistorias) {
                    updateProgress();
                    // Attaches only the list from getEvidenciasPreenchidas, so the request carries
                    // it. A vistoria is saved with status "ENVIADA" only when the response is
                    // successful.
                    vistoria.evidencias = vistoria.getEvidenciasPreenchidas();
                    Response<String> response = API.getApi().vistoria(vistoria).execute();

                    if(response.isSuccessful()) {
                        vistoria.status = "ENVIADA";
                        vistoria.save();
                    }
                    else {
                        vistoriaFail++;
                        SyncFail syncFail = new SyncFail("vistoria", response);

                        Crashlytics.getInstance().core.logException(new Exception(API.parseError(response).message()));
                        API.getApi().syncFail(syncFail).execute();
                    }
                }

                Shopping shopping = Globals.usuario.getShopping();
                // The shopping's sent counters are updated only when at least one item got
                // through. For example, 5 vistorias with 2 failures store vistoriasEnviadas = 3.
                if(vistorias.size() - vistoriaFail > 0) {
                    shopping.vistoriasEnviadas = vistorias.size() - vistoriaFail;
                    shopping.sendAt = Calendar.getInstance().getTime();
                    shopping.save();
                }

                step = 2;
                for(Loja loja : lojaRevistorias) {
                    updateProgress();

                    loja.revistorias = loja.getRevistoriasForSend();
                    // Takes dtRevistoria from the first element returned by lastSurvey(), so that
                    // call has to return at least one element for each loja.
                    loja.lastSurvey = loja.lastSurvey().get(0).dtRevistoria;
                    Response<String> response = API.getApi().revistoria(loja).execute();

                    if(response.isSuccessful()) {
                        for (Revistoria revistoria : loja.revistorias) {
                            revistoria.enviada = true;
                            revistoria.save();
                        }
                    }
                    else {
                        revistoriaFail++;
                        Crashlytics.getInstance().core.logException(new Exception(API.parseError(response).message()));
                        SyncFail syncFail = new SyncFail("revistoria", response);

                        API.getApi().syncFail(syncFail).execute();
                    }
                }

                if(lojaRevistorias.size() - revistoriaFail > 0) {
                    shopping.revistoriasEnviadas = lojaRevistorias.size() - revistoriaFail;
                    shopping.sendAt = Calendar.getInstance().getTime();
                    shopping.save();
                }

                step = 3;
                for(ShoppingRonda ronda : shoppingRondas) {
                    updateProgress();

                    // Loads each verificacao's ocorrencia and photos into its fields before
                    // sending, so the ronda goes out with its full tree.
                    List<ShoppingVerificacao> shoppingVerificacoes = ronda.verificacoes();
                    for(ShoppingVerificacao verificacao : shoppingVerificacoes) {
                        verificacao.shoppingOcorrencia = verificacao.shoppingOcorrencia();
                        verificacao.shoppingVerificacaoFotos = verificacao.shoppingVerificacaoFotos();
                    }

                    ronda.shoppingVerificacoes = shoppingVerificacoes;
                    Response<String> response = API.getApi().ronda(ronda).execute();
                    if(response.isSuccessful()) {
                        ronda.enviada = true;
                        ronda.save();
                        for(ShoppingVerificacao verificacao : shoppingVerificacoes) {
                            verificacao.enviada = true;
                            verificacao.save();
                            // After a successful send, an ocorrencia marked nova is saved with
                            // nova cleared.
                            ShoppingOcorrencia shoppingOcorrencia = verificacao.shoppingOcorrencia();
                            if(shoppingOcorrencia.nova) {
                                verificacao.shoppingOcorrencia = shoppingOcorrencia;
                                shoppingOcorrencia.nova = false;
                                shoppingOcorrencia.save();
                            }
                        }
                    } else {
                        rondaFail++;
                        Crashlytics.getInstance().core.logException(new Exception(API.parseError(response).message()));
                        SyncFail syncFail = new SyncFail("ronda", response);
                        API.getApi().syncFail(syncFail).execute();
                    }
                }

                if(shoppingRondas.size() - rondaFail > 0) {
                    shopping.rondasEnviadas = shoppingRondas.size() - rondaFail;
                    shopping.sendAt = Calendar.getInstance().getTime();
                    shopping.save();
                }

                // The download branch runs only when every loja's revistorias were accepted and
                // receiving is on. Failures of vistorias or rondas do not block it.
                if(revistoriaFail == 0 && !noReceive) {
                    step = 4;
                    updateProgress();

                    // Everything is fetched before anything is deleted. If a request throws or is
                    // answered with an error status, the local tables are left as they were.
                    List<Status> statuses = body(API.getApi().statuses());
                    List<TipoVistoria> tipos = body(API.getApi().tipos());
                    List<CategoriaLoja> categoriaLojas = body(API.getApi().categoriaLojas());
                    List<Category> categories = body(API.getApi().categories());
                    List<Grupo> grupos = body(API.getApi().grupos());
                    List<Usuario> usuarios = body(API.getApi().users(shopping.getId()));
                    List<Local> locais = body(API.getApi().locais(shopping.getId()));

                    // The progress calls between the fetches are counted in receiveSteps. Adding
                    // or removing one means changing that constant as well.
                    updateProgress();
                    List<Piso> pisos = body(API.getApi().pisos(shopping.getId()));
                    List<Setor> setores = body(API.getApi().setores(shopping.getId()));
                    List<Loja> lojas = body(API.getApi().lojas(shopping.getId()));

                    updateProgress();
                    List<ShoppingItem> shoppingItems = body(API.getApi().shoppingItens(shopping.getId()));
                    List<ShoppingOcorrencia> shoppingOcorrencias = body(API.getApi().shoppingOcorrencias(shopping.getId()));

                    updateProgress();
                    List<Recomendacao> recomendacoes = body(API.getApi().recomendacoes(shopping.getId()));

                    updateProgress();
                    // Revistorias are fetched page by page until an empty page comes back
                    int page = 0;
                    List<Revistoria> revistorias = new ArrayList();
                    List<Revistoria> data = body(API.getApi().revistorias(shopping.getId(), page));
                    while (data.size() > 0) {
                        revistorias.addAll(data);
                        page++;
                        data = body(API.getApi().revistorias(shopping.getId(), page));
                        MAX++;
                        updateProgress();
                    }

                    updateProgress();
                    // Tables that are not tied to a shopping are cleared completely. The rest are
                    // cleared only for this shopping's id, so data belonging to other shoppings
                    // stays.
                    Status.deleteAll(Status.class);
                    Status.saveInTx(statuses);

                    TipoVistoria.deleteAll(TipoVistoria.class);
                    TipoVistoria.saveInTx(tipos);

                    CategoriaLoja.deleteAll(CategoriaLoja.class);
                    CategoriaLoja.saveInTx(categoriaLojas);

                    Category.deleteAll(Category.class);
                    Category.saveInTx(categories);

                    Grupo.deleteAll(Grupo.class);
                    Grupo.saveInTx(grupos);

                    Usuario.deleteByShopping(shopping.getId());
                    Usuario.saveInTx(usuarios);

                    Local.deleteByShopping(shopping.getId());
                    Local.saveInTx(locais);

                    updateProgress();
                    Piso.deleteByShopping(shopping.getId());
                    Piso.saveInTx(pisos);

                    Setor.deleteByShopping(shopping.getId());
                    Setor.saveInTx(setores);

                    Loja.deleteByShopping(shopping.getId());
                    Loja.saveInTx(lojas);

                    updateProgress();
                    ShoppingItem.deleteByShopping(shopping.getId());
                    ShoppingItem.saveInTx(shoppingItems);

                    ShoppingOcorrencia.deleteByShopping(shopping.getId());
                    ShoppingOcorrencia.saveInTxCascade(shoppingOcorrencias);

                    Recomendacao.deleteByShopping(shopping.getId());
                    Recomendacao.saveInTx(recomendacoes);

                    updateProgress();
                    Revistoria.deleteByShopping(shopping.getId());
                    Revistoria.saveInTx(revistorias);

                    // Photo paths are relative to the app's files directory. Only files not
                    // already on disk are queued, so a repeated sync downloads only new photos.
                    ArrayList<FileWithGcsPath> fotos = new ArrayList();
                    for(Revistoria revistoria : revistorias) {
                        if(revistoria.pathFoto != null && !revistoria.pathFoto.isEmpty()) {
                            File file = new File(getBaseContext().getFilesDir(), revistoria.pathFoto);
                            if (!file.exists()) {
                                fotos.add(new FileWithGcsPath(file, revistoria.pathFoto));
                            }
                        }
                    }

                    for(ShoppingOcorrencia ocorrencia : shoppingOcorrencias) {
                        for(ShoppingVerificacao verificacao : ocorrencia.shoppingVerificacoes) {
                            for(ShoppingVerificacaoFoto foto : verificacao.shoppingVerificacaoFotos) {
                                if(foto.path != null && !foto.path.isEmpty()){
                                    System.out.println(foto.path);
                                    File file = new File(getBaseContext().getFilesDir(), foto.path);
                                    if(!file.exists()) {
                                        fotos.add(new FileWithGcsPath(file, foto.path));
                                    }
                                }
                            }
                        }
                    }

                    // currentImage and maxImage are set before the updateProgress call, because
                    // its step 5 branch reads both. MAX grows by the image count because each
                    // DownloadTask makes one call.
                    step = 5;
                    currentImage = new AtomicInteger();
                    maxImage = fotos.size();
                    MAX += maxImage;
                    updateProgress();
                    ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(10);
                    for(FileWithGcsPath image : fotos) {
                        // Creates the photo's parent directories before the write, because the
                        // relative path can contain subdirectories.
                        image.file.getParentFile().mkdirs();
                        String url = Globals.PHOTO_URL + image.path;

                        Runnable worker = new DownloadTask(url, image.file);
                        executor.execute(worker);
                    }

                    // shutdown stops new tasks from being accepted and lets the queued ones run.
                    // awaitTermination with Long.MAX_VALUE then waits until all downloads end.
                    executor.shutdown();

                    try {
                        executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
                    }catch (InterruptedException e) {
                        Log.d("Error", "Falha download das iamgens");
                    }

                    // updatedAt and the syncValid flag are written only after the whole download
                    // branch has completed without an exception.
                    shopping.updatedAt = Calendar.getInstance().getTime();
                    shopping.save();
                    SharedManager.edit().putBoolean("syncValid", true).apply();

                    updateProgress();
                }

                // stopForeground(false) keeps the notification on screen so the final text below
                // can replace the progress.
                stopForeground(false);
                stopSelf();

                CURRENT = 0;
                MAX = -1;
                // The partial failure message is sent when any item of any kind was rejected. The
                // success broadcast carries no message extra.
                if(vistoriaFail + revistoriaFail + rondaFail > 0) {
                    Intent intent = new Intent(SYNC_PROGRESS);
                    intent.putExtra("message", "Alguns itens não foram enviados para o servidor.");
                    SyncService.this.sendBroadcast(intent);

                    notificationBuilder.setContentText("Alguns itens não foram enviados para o servidor.")
                        .setProgress(0, 0, false);
                } else {
                    notificationBuilder.setContentText("Dados sincronizados com sucesso.")
                        .setProgress(0, 0, false);

                    Intent intent = new Intent(SYNC_PROGRESS);
                    SyncService.this.sendBroadcast(intent);
                }

                notificationManager.notify(ONGOING_NOTIFICATION, notificationBuilder.build());
            } catch (Exception ex) {
                String message;
                // Steps 4 and 5 both fall to the default message about updating the local
                // database.
                switch(step) {
                    case 1:
                        message = "Falha no envio das vistorias.";
                        break;
                    case 2:
                        message = "Falha no envio das revistorias.";
                        break;
                    case 3:
                        message = "Falha no envio das rondas.";
                        break;
                    default:
                        message = "Falha na atualização da base local.";
                }

                stopForeground(false);
                stopSelf();

                Intent intent = new Intent(SYNC_PROGRESS);
                intent.putExtra("message", message);
                // MAX goes back to -1 here too, the same value onStartCommand uses when there is
                // nothing to sync.
                CURRENT = 0;
                MAX = -1;
                SyncService.this.sendBroadcast(intent);
                Crashlytics.getInstance().core.logException(ex);
                ex.printStackTrace();

                notificationBuilder.setContentText(message)
                    .setProgress(0, 0, false);

                notificationManager.notify(ONGOING_NOTIFICATION, notificationBuilder.build());
            }
        }
    }
}
