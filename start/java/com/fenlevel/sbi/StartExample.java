package com.fenlevel.sbi;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fenlevel.sbi.extras.Globals;
import com.fenlevel.sbi.server.SbiServer;
import com.fenlevel.sbi.services.SyncService;
import com.fenlevel.sbi.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start, not a test: does the host's part of running the app under Robolectric.
 * Starts the stand-in server with the example data, launches the launcher activity, signs in as
 * the example user, runs the sync that the app starts and prints what the screens show.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        SbiServer server = new SbiServer(SbiServer.load(new File("stubs/server/data/example.json")),
                Files.createTempDirectory("sbi-server").toFile()).start(0);
        Globals.BASE_URL = server.url();
        Globals.PHOTO_URL = server.url() + "/pictures/";
        System.out.println("Servidor de exemplo em " + server.url());

        Robolectric.buildActivity(MainActivity.class).setup();
        Activity login = next();
        print(login);
        ((EditText) login.findViewById(R.id.et_email)).setText("maria@exemplo.com");
        ((EditText) login.findViewById(R.id.et_senha)).setText("sbi123");
        login.findViewById(R.id.bt_entrar).performClick();
        waitFor(login::isFinishing);

        Intent menu = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, menu).setup();
        Activity sync = next();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(SyncService.class, service).create().startCommand(0, 1);
        waitFor(() -> SyncService.MAX == -1 && sync.findViewById(R.id.bt_sincronizar).isShown());
        print(sync);

        main.pause().resume();
        print(main.get());
        server.stop();
    }

    private static Activity next() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        try {
            return (Activity) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static void print(Activity activity) {
        System.out.println("\n== " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("  " + (view instanceof EditText ? "[" + shown + "]" : shown));
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
