/*
 * Robolectric tests of app start, sign-in, the main menu and the database upload. With no stored
 * user, opening the main screen leads to the login screen; a failed sign-in stores nothing, and a
 * successful one stores the user id, the user and the shopping, then returns to the main screen,
 * which forwards to the sync screen that starts SyncService. With a stored user the menu opens at
 * once, and its sync and status bars are recomputed from the database on each resume. The upload
 * menu item starts UploadLocalDbService, which the test runs by hand and which copies sbi.db into
 * the folder named by a system property and reports the outcome in notification 1.
 */
package com.fenlevel.sbi;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.fenlevel.sbi.managers.SharedManager;
import com.fenlevel.sbi.models.Revistoria;
import com.fenlevel.sbi.models.Shopping;
import com.fenlevel.sbi.models.Usuario;
import com.fenlevel.sbi.models.Vistoria;
import com.fenlevel.sbi.services.UploadLocalDbService;
import com.fenlevel.sbi.ui.ScanCodeActivity;
import com.fenlevel.sbi.ui.schedule.CronogramaActivity;
import com.fenlevel.sbi.ui.shopping.menu.ShoppingActivity;
import com.fenlevel.sbi.ui.stores.LojaListVistoriaActivity;
import com.fenlevel.sbi.services.SyncService;
import com.fenlevel.sbi.ui.LoginActivity;
import com.fenlevel.sbi.ui.MainActivity;
import com.fenlevel.sbi.ui.sync.SincronizarActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Start, sign-in, main menu and the database upload.
 */
public class StartMenuTest extends SbiTest {

    @Test
    public void signInKeepsTheUserAndOpensTheSync() throws Exception {
        // With no user stored, the main screen hands over to the login screen, which next() picks
        // up.
        open(MainActivity.class);
        final LoginActivity login = next(LoginActivity.class);

        ((EditText) login.findViewById(R.id.et_email)).setText("ana@teste.com");
        ((EditText) login.findViewById(R.id.et_senha)).setText("errada");
        login.findViewById(R.id.bt_entrar).performClick();
        // The server's error text must appear and the user table must stay empty, so a failed
        // attempt leaves nothing behind.
        waitFor("the server's message", () -> shows(login, "E-mail ou senha inválidos."));
        assertEquals(0, Usuario.count(Usuario.class));

        ((EditText) login.findViewById(R.id.et_senha)).setText("segredo");
        login.findViewById(R.id.bt_entrar).performClick();
        // The login screen finishes itself only once the asynchronous sign-in succeeds, so
        // finishing is polled rather than checked once.
        waitFor("sign-in", login::isFinishing);

        // User id 3 and shopping 7 come from the server's answer and are the same ids that
        // signedIn(3) relies on in the other tests.
        assertEquals(3L, SharedManager.get().getLong("user_id", 0));
        assertEquals("Ana Souza", Usuario.findById(3L).name);
        assertEquals("Shopping Teste", Shopping.findById(7L).nomeShopping);

        // After sign-in the main screen opens again and, this first time, forwards to the sync
        // screen with the "sync" extra set to true.
        next(MainActivity.class);
        SincronizarActivity sync = next(SincronizarActivity.class);
        assertTrue(sync.getIntent().getBooleanExtra("sync", false));
        // The sync screen checks the version first and only then starts SyncService, so the
        // started service is peeked until one appears.
        waitFor("the version check to start the sync",
                () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        assertEquals(SyncService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void storedUserSeesTheMenuAtOnce() {
        signedIn(3);
        MainActivity main = open(MainActivity.class);

        assertFalse(main.isFinishing());
        // No activity was started, so a stored user never passes through the login screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(shows(main, "Ana Souza"));
        assertTrue(shows(main, "ana@teste.com"));

        // Closing the menu must also stop its repeating sync-age update: after idling the main
        // looper nothing is left scheduled, which the shadow looper reports as Duration.ZERO.
        close(main);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("the sync-age tick ends with the menu", Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
    @Test
    public void menuShowsTheShoppingAndWhatIsPending() throws Exception {
        signedIn(3);
        // The controller is kept so the same activity can be paused and resumed, which is when the
        // menu recomputes its bars.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        draw(main);

        // The logo is fetched from the test server under the shopping id, 7 here.
        waitFor("the logo request", () -> server.requests().contains("GET /upload/logo7.png"));
        assertTrue(text(main.getWindow().getDecorView(), R.id.sync_time).startsWith("Sincronizado há"));
        // With the seeded data the last sync is old enough for the warning colour, and one overdue
        // revistoria that was never checked sets the status bar to warning.
        assertEquals(color(R.color.syncWarning), background(main.getWindow().getDecorView(), R.id.sync_bar));
        assertEquals("1 revistoria vencida não verificada", text(main.getWindow().getDecorView(), R.id.status_bar_message));
        assertEquals(color(R.color.colorWarning), background(main.getWindow().getDecorView(), R.id.status_bar));

        // Resolving revistoria 31 removes the overdue notice, an unsent survey of user 3 becomes
        // the pending item instead, and a fresh updatedAt on the shopping makes the sync bar
        // normal again.
        Revistoria revistoria = Revistoria.findById(31L);
        revistoria.status = "RESOLVIDA";
        revistoria.save();
        Vistoria vistoria = new Vistoria();
        vistoria.idUsuario = 3L;
        vistoria.status = "NÃO ENVIADA";
        vistoria.save();
        Shopping shopping = Shopping.findById(7L);
        shopping.updatedAt = new Date();
        shopping.save();
        // Without this pause and resume the bars would keep the text they had when first drawn.
        controller.pause().resume();
        assertEquals("1 vistoria não enviada", text(main.getWindow().getDecorView(), R.id.status_bar_message));
        assertEquals(color(R.color.colorWarning), background(main.getWindow().getDecorView(), R.id.status_bar));
        assertEquals(color(R.color.syncNormal), background(main.getWindow().getDecorView(), R.id.sync_bar));

        vistoria.delete();
        controller.pause().resume();
        assertEquals(main.getString(R.string.tudoOk), text(main.getWindow().getDecorView(), R.id.status_bar_message));
        assertEquals(color(R.color.colorOk), background(main.getWindow().getDecorView(), R.id.status_bar));

        // Each tile at index i must open the screen at the same index of screens, so both arrays
        // must stay aligned and of equal length.
        int[] tiles = {R.id.vistorias, R.id.sincronizacao, R.id.cronograma, R.id.btn_qr, R.id.meu_shopping};
        Class<?>[] screens = {LojaListVistoriaActivity.class, SincronizarActivity.class, CronogramaActivity.class, ScanCodeActivity.class, ShoppingActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            main.findViewById(tiles[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void uploadSendsTheDatabaseAndReportsTheResult() throws Exception {
        File bucket = tmp.newFolder("storage");
        // The upload writes into this folder instead of a remote bucket.
        System.setProperty("firebase.storage.dir", bucket.getPath());
        signedIn(3);
        MainActivity main = open(MainActivity.class);

        // The menu item only starts the service; the test builds it from the captured intent and
        // calls startCommand itself so the upload actually runs.
        shadowOf(main).clickMenuItem(R.id.action_upload_db);
        Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UploadLocalDbService.class.getName(), upload.getComponent().getClassName());
        Robolectric.buildService(UploadLocalDbService.class, upload).create().startCommand(0, 1);
        waitFor("the upload", () -> "Análise enviada com sucesso!".equals(notificationText(1)));

        // Exactly one file arrives, named by a number followed by shopping 7 and user 3, and its
        // bytes equal the app's sbi.db.
        File[] sent = new File(bucket, "sbi-assets/localdbs").listFiles();
        assertEquals(1, sent.length);
        assertTrue(sent[0].getName(), sent[0].getName().matches("\\d+-7-3\\.db"));
        assertArrayEquals(Files.readAllBytes(app().getDatabasePath("sbi.db").toPath()), Files.readAllBytes(sent[0].toPath()));

        // Pointing the property at a plain file makes the upload fail, and the same notification
        // id 1 then carries the failure text; the property is cleared so it does not reach other
        // tests in the same process.
        System.setProperty("firebase.storage.dir", tmp.newFile("not-a-folder").getPath());
        Robolectric.buildService(UploadLocalDbService.class, upload).create().startCommand(0, 2);
        waitFor("the failure", () -> "Falha no envio da análise!".equals(notificationText(1)));
        System.clearProperty("firebase.storage.dir");
    }
}
