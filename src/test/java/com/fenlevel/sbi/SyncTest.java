package com.fenlevel.sbi;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.fenlevel.faiconandroid.services.DownloadService;
import com.fenlevel.sbi.extras.Globals;
import com.fenlevel.sbi.managers.SharedManager;
import com.fenlevel.sbi.models.Evidencia;
import com.fenlevel.sbi.models.Piso;
import com.fenlevel.sbi.models.Revistoria;
import com.fenlevel.sbi.models.Shopping;
import com.fenlevel.sbi.models.ShoppingOcorrencia;
import com.fenlevel.sbi.models.ShoppingRonda;
import com.fenlevel.sbi.models.ShoppingVerificacao;
import com.fenlevel.sbi.models.ShoppingVerificacaoFoto;
import com.fenlevel.sbi.models.Vistoria;
import com.fenlevel.sbi.services.SyncService;
import com.fenlevel.sbi.ui.MainActivity;
import com.fenlevel.sbi.ui.sync.SincronizarActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.orm.SugarRecord;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.stream.Collectors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sync screen, SyncService and the update through DownloadService.
 */
public class SyncTest extends SbiTest {

    @Test
    public void syncSendsEverythingAndReplacesTheLocalData() throws Exception {
        otherDevicePostsItsFirstRound();
        signedIn(3);
        Vistoria v1 = vistoria(21L), v2 = vistoria(22L);
        evidencia(v1, "1", null);
        evidencia(v1, "0", null);
        evidencia(v2, "0", base64("foto"));
        revistoria(33L, "RESOLVIDA");
        ShoppingRonda ronda = new ShoppingRonda();
        ronda.finalRonda = new Date();
        ronda.save();
        assertEquals("the other device's round id", Long.valueOf(1), ronda.getId());
        ShoppingOcorrencia o = new ShoppingOcorrencia();
        o.idShopping = 7L; o.idPiso = 1L; o.idSetor = 2L; o.idGrupo = 5L; o.idRecomendacao = 7L;
        o.idUsuario = 3L; o.idShoppingRonda = ronda.getId(); o.nova = true;
        o.save();
        ShoppingVerificacao sv = new ShoppingVerificacao();
        sv.setup();
        sv.idShoppingRonda = ronda.getId(); sv.idShoppingOcorrencia = o.getId(); sv.observacao = "Hidrante aberto";
        sv.save();
        ShoppingVerificacaoFoto f = new ShoppingVerificacaoFoto();
        f.idShoppingVerificacao = sv.getId(); f.foto = base64("ronda");
        f.save();
        serve("pictures/revistorias/31.jpg", "r31");
        serve("pictures/ocorrencias/1.jpg", "o1");
        SharedManager.edit().putBoolean("syncValid", false).apply();

        SincronizarActivity s = openSync();
        assertEquals("2 vistorias|1 loja com revistorias|1 ronda|Envio: -|Recebimento: 01/01/2026 08:00|Vistorias enviadas: 0",
                figures(s, R.id.bt_vistorias, R.id.bt_revistorias, R.id.bt_rondas, R.id.data_envio, R.id.data_recebimento, R.id.vistorias_enviadas));
        Date start = new Date();
        confirm(s);
        runSync();
        waitForStatus(s, "Dados sincronizados com sucesso.");

        assertEquals("only the filled evidences", "[1, 1]", server.received("vistoria").stream()
                .map(v -> v.getAsJsonArray("evidencias").size()).collect(Collectors.toList()).toString());
        JsonObject loja = server.received("revistoria").get(0);
        assertEquals("21 2", loja.get("id") + " " + loja.getAsJsonArray("revistorias").size());
        JsonArray verificacoes = server.received("ronda").get(1).getAsJsonArray("shoppingVerificacoes");
        assertEquals("only this round's verificacao", 1, verificacoes.size());
        JsonObject verificacao = verificacoes.get(0).getAsJsonObject();
        assertEquals("true 1", verificacao.getAsJsonObject("shoppingOcorrencia").get("nova") + " " + verificacao.getAsJsonArray("shoppingVerificacaoFotos").size());

        assertEquals(2, Vistoria.findByUserAndStatus(3L, "ENVIADA").size());
        assertTrue(ShoppingRonda.findById(ronda.getId()).enviada);
        Shopping shopping = Shopping.findById(7L);
        assertFalse(shopping.sendAt.before(start));
        assertFalse(shopping.updatedAt.before(start));
        assertEquals("0 vistorias|0 rondas|Envio: " + Globals.dateTimeFormater.format(shopping.sendAt) + "|Recebimento: "
                        + Globals.dateTimeFormater.format(shopping.updatedAt) + "|Vistorias enviadas: 2|Revistorias enviadas: 1|Rondas enviadas: 1",
                figures(s, R.id.bt_vistorias, R.id.bt_rondas, R.id.data_envio, R.id.data_recebimento, R.id.vistorias_enviadas,
                        R.id.revistorias_enviadas, R.id.rondas_enviadas));

        assertEquals("RESOLVIDA", Revistoria.findById(33L).status);
        ShoppingOcorrencia back = ShoppingOcorrencia.findById(3L);
        assertFalse(back.nova);
        ShoppingVerificacao backVerificacao = back.verificacoes().get(0);
        assertEquals("Hidrante aberto", backVerificacao.observacao);
        assertEquals("the ronda's photo as the server keeps it", "ronda",
                read(new File(app().getFilesDir(), backVerificacao.shoppingVerificacaoFotos().get(0).path)));
        assertEquals("r31", read(new File(app().getFilesDir(), "revistorias/31.jpg")));
        assertEquals("o1", read(new File(app().getFilesDir(), "ocorrencias/1.jpg")));
        assertTrue(SharedManager.get().getBoolean("syncValid", false));
        assertEquals("Baixando imagens (3 de 3)", SyncService.CURRENT_MESSAGE);
        assertEquals("Dados sincronizados com sucesso.", notificationText(1));
    }

    @Test
    public void canSendAllCountsTheWholeShopping() {
        signedIn(4);
        vistoria(21L);
        ShoppingRonda ronda = new ShoppingRonda();
        ronda.idUsuario = 3L;
        ronda.save();

        SincronizarActivity s = openSync();
        assertEquals("0 vistorias|0 lojas com revistorias|0 rondas", figures(s, R.id.bt_vistorias, R.id.bt_revistorias, R.id.bt_rondas));
        s.findViewById(R.id.cb_show_all).performClick();
        assertEquals("1 vistoria|2 lojas com revistorias|1 ronda", figures(s, R.id.bt_vistorias, R.id.bt_revistorias, R.id.bt_rondas));
    }

    @Test
    public void refusedVistoriaIsCountedAndReported() throws Exception {
        signedIn(3);
        Vistoria refused = vistoria(99L), accepted = vistoria(21L);
        revistoria(34L, "NÃO RESOLVIDA");

        SincronizarActivity s = openSync();
        s.findViewById(R.id.no_download).performClick();
        confirm(s);
        runSync();
        waitForStatus(s, "Alguns itens não foram enviados para o servidor.");

        assertEquals("[{\"tipo\":\"vistoria\",\"code\":422,\"message\":\"Loja não encontrada.\",\"idUsuario\":3}]",
                server.received("syncFail").toString());
        assertEquals("NÃO ENVIADA", Vistoria.findById(refused.getId()).status);
        assertEquals("ENVIADA", Vistoria.findById(accepted.getId()).status);
        assertTrue(Revistoria.findById(34L).enviada);
        assertEquals("1 vistoria|Vistorias enviadas: 1|Revistorias enviadas: 1", figures(s, R.id.bt_vistorias, R.id.vistorias_enviadas, R.id.revistorias_enviadas));
        assertEquals("nothing received with no download", "[GET /version, POST /vistoria, POST /syncFail, POST /vistoria, POST /revistoria]",
                server.requests().toString());
        assertEquals("Alguns itens não foram enviados para o servidor.", notificationText(1));
    }

    @Test
    public void unreachableServerFailsTheVistorias() throws Exception {
        signedIn(3);
        Vistoria v = vistoria(21L);
        SincronizarActivity s = openSync();
        confirm(s);
        Intent sync = syncStarted();
        try (ServerSocket closed = new ServerSocket(0)) {
            Globals.BASE_URL = "http://127.0.0.1:" + closed.getLocalPort();
        }
        Robolectric.buildService(SyncService.class, sync).create().startCommand(0, 1);
        waitForStatus(s, "Falha no envio das vistorias.");

        assertEquals("NÃO ENVIADA", Vistoria.findById(v.getId()).status);
        assertEquals(View.VISIBLE, s.findViewById(R.id.bt_sincronizar).getVisibility());
        assertEquals("Falha no envio das vistorias.", notificationText(1));
    }

    @Test
    public void refusedDownloadKeepsTheLocalData() throws Exception {
        signedIn(3);
        long pisos = SugarRecord.count(Piso.class);
        // A row that it cannot read makes the server answer /pisos/7 with status 500.
        data.getAsJsonArray("pisos").add(JsonNull.INSTANCE);
        SincronizarActivity s = openSync();
        confirm(s);
        runSync();
        waitForStatus(s, "Falha na atualização da base local.");
        assertEquals(pisos, SugarRecord.count(Piso.class));
    }

    @Test
    public void noDownloadWithNothingToSend() throws Exception {
        signedIn(3);
        SincronizarActivity s = openSync();
        s.findViewById(R.id.no_download).performClick();
        confirm(s);
        SyncService service = runSync();
        waitForStatus(s, "Sem dados para sincronizar.");
        assertTrue("a later sync creates the service again", shadowOf(service).isStoppedBySelf());

        assertEquals("[GET /version]", server.requests().toString());
        assertEquals("the sync can start again", View.VISIBLE, openSync().findViewById(R.id.bt_sincronizar).getVisibility());
    }

    @Test
    public void newerVersionDownloadsAndInstallsTheApk() throws Exception {
        data.addProperty("version", 54);
        serve("sbi.apk", "apk");
        signedIn(3);
        SincronizarActivity s = openSync();
        confirm(s);
        waitFor("the update dialog", () -> shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Nova versão disponível!"));
        yes();

        ShadowActivity.PermissionsRequest asked = shadowOf(s).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        assertNull(apps().peekNextStartedService());
        apps().grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        s.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        waitFor("DownloadService", () -> apps().peekNextStartedService() != null);
        Intent download = apps().getNextStartedService();
        assertEquals(DownloadService.class.getName() + " " + server.url() + "/files/sbi.apk",
                download.getComponent().getClassName() + " " + download.getStringExtra("url"));
        Robolectric.buildIntentService(DownloadService.class, download).create().startCommand(0, 1);
        waitFor("the install intent", () -> shadowOf(s).peekNextStartedActivity() != null);

        Intent install = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " application/vnd.android.package-archive content://com.fenlevel.sbi.easyphotopicker.fileprovider/easyimage/sbi.apk",
                install.getAction() + " " + install.getType() + " " + install.getData());
        assertEquals("apk", read(new File(app().getCacheDir(), "EasyImage/sbi.apk")));
        assertNull("no sync before the update", apps().peekNextStartedService());
    }

    @Test
    public void refusedApkAddressClosesTheProgress() throws Exception {
        data.addProperty("version", 54);
        signedIn(3);
        apps().grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SincronizarActivity s = openSync();
        confirm(s);
        waitFor("the update dialog", () -> shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Nova versão disponível!"));
        // At this address the server has no update to give: /sem-apk/apk answers 404.
        Globals.BASE_URL = server.url() + "/sem-apk";
        yes();

        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor("the answer", () -> !progress.isShowing() || apps().peekNextStartedService() != null);
        assertFalse(progress.isShowing());
        assertNull("no download", apps().peekNextStartedService());
    }

    private SincronizarActivity openSync() {
        MainActivity main = open(MainActivity.class);
        main.findViewById(R.id.sincronizacao).performClick();
        return next(SincronizarActivity.class);
    }

    private void confirm(SincronizarActivity s) {
        s.findViewById(R.id.bt_sincronizar).performClick();
        yes();
    }

    private void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Takes the SyncService that the version check started. */
    private Intent syncStarted() throws InterruptedException {
        waitFor("the version check to start the sync", () -> apps().peekNextStartedService() != null);
        Intent intent = apps().getNextStartedService();
        assertEquals(SyncService.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private SyncService runSync() throws InterruptedException {
        return Robolectric.buildService(SyncService.class, syncStarted()).create().startCommand(0, 1).get();
    }

    /** Posts, as another device's sync does, its local round 1 with a verificacao of occurrence 1. */
    private void otherDevicePostsItsFirstRound() throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL(server.url() + "/ronda").openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = post.getOutputStream()) {
            out.write(("{\"id\": 1, \"idShopping\": 7, \"idUsuario\": 4, \"shoppingVerificacoes\": [{\"id\": 1, \"idShoppingRonda\": 1, "
                    + "\"idShoppingOcorrencia\": 1, \"idUsuario\": 4, \"observacao\": \"Outro aparelho\"}]}").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, post.getResponseCode());
    }

    private void waitForStatus(SincronizarActivity s, String status) throws InterruptedException {
        waitFor(status, () -> status.equals(figures(s, R.id.status_text)));
    }

    private static String figures(SincronizarActivity s, int... ids) {
        return Arrays.stream(ids).mapToObj(id -> ((TextView) s.findViewById(id)).getText()).collect(Collectors.joining("|"));
    }

    private ShadowApplication apps() {
        return shadowOf((Application) app());
    }

    private static Vistoria vistoria(long idLoja) {
        Vistoria v = new Vistoria();
        v.idUsuario = 3L; v.idLoja = idLoja; v.idShopping = 7L; v.idTipoVistoria = 1L;
        v.status = "NÃO ENVIADA"; v.dtVistoria = new Date();
        v.save();
        return v;
    }

    private static void revistoria(long id, String status) {
        Revistoria r = Revistoria.findById(id);
        r.status = status; r.idUsuarioRevistoria = 3L; r.dtRevistoria = new Date();
        r.save();
    }

    private static void evidencia(Vistoria v, String ocorrencia, String foto) {
        Evidencia e = new Evidencia();
        e.idVistoria = v.getId(); e.idGrupo = 1L; e.idRecomendacao = 1L; e.ocorrencia = ocorrencia; e.foto = foto;
        e.save();
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private void serve(String path, String content) throws Exception {
        File file = new File(serverFiles, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
