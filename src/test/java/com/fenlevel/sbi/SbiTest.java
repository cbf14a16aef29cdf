/*
 * Base for Robolectric tests that drive the app's screens against a local HTTP server loaded with
 * test data. Before each test it starts a new server in a temporary folder, points Globals at it
 * and resets the static state, since statics outlive a test in the same JVM. The helpers fill the
 * local database as a finished sync would, and open and close screens through the
 * ActivityControllers they keep. Other helpers play process death, the camera and drawing, run the
 * main looper until a condition holds, and read views, colors and notifications.
 */
package com.fenlevel.sbi;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlevel.sbi.communication.API;
import com.fenlevel.sbi.extras.Globals;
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
import com.fenlevel.sbi.models.Status;
import com.fenlevel.sbi.models.TipoVistoria;
import com.fenlevel.sbi.models.Usuario;
import com.fenlevel.sbi.server.SbiServer;
import com.fenlevel.sbi.services.SyncService;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.orm.SugarRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the stand-in server, filled with src/test/resources/data.json.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SbiTest {

    /**
     * The folder, and the server's files inside it, are deleted after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Maps each activity to the controller that built it, so close and restored can drive its
     * lifecycle; entries stay until the test instance ends.
     */
    private final Map<Activity, ActivityController<? extends Activity>> screens = new HashMap<>();
    protected SbiServer server;
    protected JsonObject data;
    protected File serverFiles;

    @Before
    public void startServer() throws Exception {
        data = SbiServer.load(new File("src/test/resources/data.json"));
        serverFiles = tmp.newFolder("server");
        // The server's address is only known after it starts, so pointAtServer must come after
        // this line.
        server = new SbiServer(data, serverFiles).start(0);
        pointAtServer();
        clearGlobals();
        // The sync counters are static, so they are set back here and one test's progress does not
        // carry into the next.
        SyncService.MAX = -1;
        SyncService.CURRENT = 0;
        SyncService.step = 0;

        // FileProvider keeps the folders of the first test's app in a static cache.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The cache field is private, so it must be made accessible before it can be read and
        // cleared.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    private void pointAtServer() {
        Globals.BASE_URL = server.url();
        // The photo address ends in "/" because each photo path is appended to it, e.g. "a/b.jpg"
        // gives server.url() + "/pictures/a/b.jpg".
        Globals.PHOTO_URL = server.url() + "/pictures/";
    }

    /**
     * Every user-facing static of Globals returns to its field default; BASE_URL and PHOTO_URL are
     * set separately by pointAtServer.
     */
    private static void clearGlobals() {
        Globals.usuario = null;
        Globals.vistoria = null;
        Globals.auxiliar = null;
        Globals.shoppingRonda = null;
        Globals.currentPiso = null;
        Globals.currentSetor = null;
        Globals.rondaQRCode = false;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Stores the server's data locally, as a finished sync leaves it, and keeps the user signed in.
     */
    protected Usuario signedIn(long idUsuario) {
        // Each call reads the array under the given key in the test data and saves all its rows in
        // one transaction.
        store(Shopping.class, "shoppings");
        store(Usuario.class, "usuarios");
        store(Status.class, "statuses");
        store(TipoVistoria.class, "tipos");
        store(Category.class, "categories");
        store(CategoriaLoja.class, "categoriaLojas");
        store(Piso.class, "pisos");
        store(Setor.class, "setores");
        store(Grupo.class, "grupos");
        store(Recomendacao.class, "recomendacoes");
        store(Loja.class, "lojas");
        store(Local.class, "locais");
        store(ShoppingItem.class, "shoppingItens");
        store(Revistoria.class, "revistorias");
        // This table is saved through its own saveInTxCascade instead of store.
        ShoppingOcorrencia.saveInTxCascade(rows(ShoppingOcorrencia.class, "shoppingOcorrencias"));

        // These are the two keys that MainActivity checks, so it opens the menu without showing
        // the sign-in or sync screens. apply writes the file later, but reads in this process see
        // the values at once.
        SharedManager.edit().putLong("user_id", idUsuario).putBoolean("syncValid", true).apply();
        // Gives null when the data holds no user with that id.
        Globals.usuario = Usuario.findById(idUsuario);
        return Globals.usuario;
    }

    protected <T> List<T> rows(Class<T> type, String key) {
        // TypeToken.getParameterized builds List<type> at run time, since T is erased; API.GSON
        // reads dates in the server's pattern, as the app does.
        return API.GSON.fromJson(data.get(key), TypeToken.getParameterized(List.class, type).getType());
    }

    private <T> void store(Class<T> type, String key) {
        SugarRecord.saveInTx(rows(type, key));
    }

    /**
     * Runs the main looper until the condition holds: work of other threads posts there.
     */
    protected void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The loop idles the main looper, checks the condition and sleeps 20 ms so other threads
        // can post their callbacks; it gives up after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which ends the loop and the test.
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    protected <T extends Activity> T open(Class<T> type) {
        // setup runs create, start, postCreate, resume and makes the window visible.
        return built(Robolectric.buildActivity(type), null);
    }

    private <T extends Activity> T built(ActivityController<T> screen, Bundle state) {
        // With a state, setup passes it to onCreate and onRestoreInstanceState, as the system does
        // for a restored screen.
        T activity = (state == null ? screen.setup() : screen.setup(state)).get();
        screens.put(activity, screen);
        return activity;
    }

    /** Closes the screen as the system does. */
    protected void close(Activity activity) {
        // Throws NullPointerException for an activity that was not built by these helpers.
        screens.get(activity).pause().stop().destroy();
    }

    /**
     * Plays the system ending the process behind a screen: the screen saves its state, a new
     * process starts with empty statics and runs the application's onCreate, and the screen is
     * built again from its state.
     */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T restored(T activity) {
        Bundle state = new Bundle();
        // The state is saved between pause and stop, matching the order the system uses before it
        // ends a process.
        screens.get(activity).pause().saveInstanceState(state).stop().destroy();
        clearGlobals();
        ((Application) app()).onCreate();
        // onCreate has just read the addresses from preferences or resources, so they are pointed
        // back at the test server.
        pointAtServer();
        // The screen is rebuilt with its original intent, so the intent's extras reach the new
        // instance as they would after process death.
        return built(Robolectric.buildActivity((Class<T>) activity.getClass(), activity.getIntent()), state);
    }

    /**
     * Opens the activity that the app started last, checking its class.
     */
    protected <T extends Activity> T next(Class<T> type) {
        // Robolectric removes the intent it returns, so the same start is never returned twice.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started, expected " + type.getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The intent is passed to the new screen, so its extras, such as "sync", reach onCreate.
        return built(Robolectric.buildActivity(type, intent), null);
    }

    /**
     * Plays the camera that the app asked for: writes a photo to the address it gave and answers
     * RESULT_OK.
     */
    protected void playCamera(Activity activity) throws Exception {
        // A test fails here if the screen did not ask for an image capture.
        ShadowActivity.IntentForResult shot = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        Uri uri = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A 64 by 48 red image is written as a JPEG at quality 90 through the content resolver, to
        // the address the app put in the intent.
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        try (OutputStream out = app().getContentResolver().openOutputStream(uri)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data, just as a camera writing to EXTRA_OUTPUT returns none;
        // idling then runs work that onActivityResult posted.
        shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Plays the renderer: draws the screen once, which is when Ion starts loading its images.
     */
    protected static void draw(Activity activity) {
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the window's size, so the window must already be laid out; createBitmap
        // throws for a width or height of 0.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    protected String notificationText(int id) {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(id);
        // Returns null when no notification with that id exists, and "null" when one was posted
        // without text.
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    protected static boolean shows(View view, String text) {
        // isShown also checks the ancestors, so text in a hidden container does not count;
        // contentEquals compares the characters exactly.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        // Searches depth first through every child, stopping at the first match.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    protected static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    protected int color(int id) {
        return ContextCompat.getColor(app(), id);
    }

    protected static int background(View root, int id) {
        // Works only for views whose background is a plain ColorDrawable; any other background
        // throws ClassCastException.
        return ((ColorDrawable) root.findViewById(id).getBackground()).getColor();
    }

    /**
     * Lays the list out and gives the view of row i.
     */
    protected static View row(RecyclerView list, int i) {
        // Robolectric does not lay the list out by itself, so it is measured and laid out at 1080
        // by 4000 pixels; a row beyond that height has no view holder, and the lookup then throws
        // NullPointerException.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    protected static View row(ListView list, int i) {
        // getView is called with no view to reuse, so it inflates a new row that is not attached
        // to the list.
        return list.getAdapter().getView(i, null, list);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
