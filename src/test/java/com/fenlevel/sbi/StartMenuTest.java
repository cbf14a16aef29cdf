package com.fenlevel.sbi;

import android.widget.EditText;

import com.fenlevel.sbi.managers.SharedManager;
import com.fenlevel.sbi.models.Shopping;
import com.fenlevel.sbi.models.Usuario;
import com.fenlevel.sbi.services.SyncService;
import com.fenlevel.sbi.ui.LoginActivity;
import com.fenlevel.sbi.ui.MainActivity;
import com.fenlevel.sbi.ui.sync.SincronizarActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J1, J2, J14: start, sign-in, main menu and the database upload.
 */
public class StartMenuTest extends SbiTest {

    @Test
    public void signInKeepsTheUserAndOpensTheSync() throws Exception {
        open(MainActivity.class);
        final LoginActivity login = next(LoginActivity.class);

        ((EditText) login.findViewById(R.id.et_email)).setText("ana@teste.com");
        ((EditText) login.findViewById(R.id.et_senha)).setText("errada");
        login.findViewById(R.id.bt_entrar).performClick();
        waitFor("the server's message", () -> shows(login, "E-mail ou senha inválidos."));
        assertEquals(0, Usuario.count(Usuario.class));

        ((EditText) login.findViewById(R.id.et_senha)).setText("segredo");
        login.findViewById(R.id.bt_entrar).performClick();
        waitFor("sign-in", login::isFinishing);

        assertEquals(3L, SharedManager.get().getLong("user_id", 0));
        assertEquals("Ana Souza", Usuario.findById(3L).name);
        assertEquals("Shopping Teste", Shopping.findById(7L).nomeShopping);

        next(MainActivity.class);
        SincronizarActivity sync = next(SincronizarActivity.class);
        assertTrue(sync.getIntent().getBooleanExtra("sync", false));
        waitFor("the version check to start the sync",
                () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        assertEquals(SyncService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void storedUserSeesTheMenuAtOnce() {
        signedIn(3);
        MainActivity main = open(MainActivity.class);

        assertFalse(main.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(shows(main, "Ana Souza"));
        assertTrue(shows(main, "ana@teste.com"));
    }
}
