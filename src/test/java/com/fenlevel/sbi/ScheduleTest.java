/*
 * Tests of CronogramaActivity, the list of stores whose solution deadline has passed, reached from
 * the main menu and from the sync screen. rows() flattens each store row into a pipe-joined string
 * in the layout of the MODA, PET and CAFE constants. That layout is name, place, overdue count,
 * verified badge with its tint, deadline and category badge with its tint. The first test adds a
 * store and its overdue revistoria to data before signing in, then taps a row and checks the
 * survey it creates. The second test filters by search, opens the category legend, and checks that
 * closing the schedule makes the sync screen reload its count of unsent surveys.
 */
package com.fenlevel.sbi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.fenlevel.sbi.extras.Globals;
import com.fenlevel.sbi.models.Evidencia;
import com.fenlevel.sbi.models.Vistoria;
import com.fenlevel.sbi.ui.MainActivity;
import com.fenlevel.sbi.ui.schedule.CronogramaActivity;
import com.fenlevel.sbi.ui.stores.surveys.LojaAbasActivity;
import com.fenlevel.sbi.ui.sync.SincronizarActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The schedule of stores whose solution deadline has passed.
 */
public class ScheduleTest extends SbiTest {

    // name | local - número | overdue and on time | verified (tint) | deadline | category (tint)
    private static final String MODA = "Moda Rua|Primeiro - 202|1 vencida|TODAS VERIFICADAS #2E7D32|01/01/2025|M #2196F3";
    /**
     * PET's store and revistoria are added only by the first test, so the sync-screen test expects
     * just MODA and CAFE.
     */
    private static final String PET = "Pet Shop|Térreo - 505|1 vencida|NENHUMA VERIFICADA #C62828|01/02/2025|A #4CAF50";
    /**
     * CAFE shows the mixed count wording, two overdue and one on time, and its single verified
     * revistoria gets the partial tint.
     */
    private static final String CAFE = "Café Central|Térreo - 101|2 vencidas e 1 no prazo|1 verificada #EF6C00|01/03/2025|A #4CAF50";

    @Test
    public void listsOverdueStoresAndATapStartsASurvey() {
        // A store with only an overdue, never verified revistoria.
        data.getAsJsonArray("lojas").add(json("{id: 26, nomeLoja: 'Pet Shop', numeroLoja: '505', local: 'Térreo', idShopping: 7, idStatus: 1,"
                + " idTipoVistoria: 1, idCategoria: 11, needNotification: false, solutionDeadline: '2025-02-01 10:00:00'}"));
        // This revistoria is due 2025-01-15 and never verified, which makes PET's row "1 vencida"
        // with "NENHUMA VERIFICADA"; the store's solutionDeadline 2025-02-01 appears as
        // "01/02/2025".
        data.getAsJsonArray("revistorias").add(json("{id: 35, idShopping: 7, idLoja: 26, idGrupo: 1, idRecomendacao: 1, idCategoria: 11,"
                + " status: 'NUNCA VERIFICADA', notificado: '1', needNotification: false, vencimento: '2025-01-15 10:00:00'}"));
        signedIn(3);
        open(MainActivity.class).findViewById(R.id.cronograma).performClick();
        CronogramaActivity cronograma = next(CronogramaActivity.class);

        RecyclerView rv = cronograma.findViewById(R.id.recycler_view);
        // The expected order runs by rising deadline, 01/01, 01/02 and 01/03 of 2025; adapter
        // position 0 is the section header, which rows() leaves out.
        assertEquals(Arrays.asList(MODA, PET, CAFE), rows(rv));
        assertEquals("Lojas com prazo vencido", text(rv.findViewHolderForAdapterPosition(0).itemView, R.id.section_title));

        // Position 1 is the first store row, MODA, and tapping it starts a survey of store 22 for
        // user 3.
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        Vistoria vistoria = Vistoria.findById(Globals.vistoria.getId());
        assertEquals(Long.valueOf(22), vistoria.idLoja);
        assertEquals(Long.valueOf(3), vistoria.idUsuario);
        assertEquals("CRIAÇÃO", vistoria.status);
        // Store 22 is of category "Moda": its own group 3 joins the shared ones.
        assertEquals("[1, 2, 3]", grupos(vistoria).toString());
        next(LojaAbasActivity.class);
    }

    @Test
    public void searchLegendAndReturnToTheSyncScreen() {
        signedIn(3);
        // The sync screen is opened directly, without the extra store added in the other test.
        SincronizarActivity sync = open(SincronizarActivity.class);
        // text() is read from the content root; "0 vistorias" is the count before any unsent
        // survey exists.
        assertEquals("0 vistorias", text(sync.findViewById(android.R.id.content), R.id.bt_vistorias));
        sync.findViewById(R.id.bt_revistorias).performClick();
        // The sync screen starts the schedule for a result, and the recorded intent builds the
        // CronogramaActivity, so the result can later be delivered back with receiveResult.
        ShadowActivity.IntentForResult started = shadowOf(sync).getNextStartedActivityForResult();
        CronogramaActivity cronograma = Robolectric.buildActivity(CronogramaActivity.class, started.intent).setup().get();

        RecyclerView rv = cronograma.findViewById(R.id.recycler_view);
        EditText busca = cronograma.findViewById(R.id.et_busca);
        assertEquals(Arrays.asList(MODA, CAFE), rows(rv));
        // Each text change filters the list: "Moda" matches a store name, "101" the number in
        // CAFE's second line, and "Livraria" matches nothing, leaving no store rows.
        busca.setText("Moda");
        assertEquals(Collections.singletonList(MODA), rows(rv));
        busca.setText("101");
        assertEquals(Collections.singletonList(CAFE), rows(rv));
        busca.setText("Livraria");
        assertEquals(Collections.emptyList(), rows(rv));

        shadowOf(cronograma).clickMenuItem(R.id.action_legend);
        AlertDialog legend = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Legenda", shadowOf(legend).getTitle().toString());
        ListView list = legend.findViewById(R.id.list_legend);
        List<String> legendRows = new ArrayList<>();
        // getView is called with a null convertView for each legend entry, and each entry is read
        // as "name|badge".
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            legendRows.add(text(row, R.id.tv_nome) + "|" + badge(row.findViewById(R.id.tv_category)));
        }
        // The legend badges carry the same letters and tints as the category badges in the store
        // rows.
        assertEquals(Arrays.asList("Alimentação|A #4CAF50", "Moda|M #2196F3"), legendRows);
        assertEquals("Fechar", legend.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        legend.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The main looper is idled so that any work the button click posted has run before
        // isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(legend.isShowing());

        // Meanwhile a survey is finished elsewhere; back on the sync screen its figures are reloaded.
        Vistoria unsent = new Vistoria();
        unsent.idUsuario = 3L;
        unsent.idShopping = 7L;
        unsent.status = "NÃO ENVIADA";
        unsent.save();
        shadowOf(cronograma).clickMenuItem(android.R.id.home);
        assertTrue(cronograma.isFinishing());
        // RESULT_CANCELED is delivered to the sync screen by hand, and handling it reloads the
        // count, which now includes the unsent survey saved above: "1 vistoria".
        shadowOf(sync).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals("1 vistoria", text(sync.findViewById(android.R.id.content), R.id.bt_vistorias));
    }

    /**
     * Gson's JsonParser parses leniently, so the literals in this file can use unquoted keys and
     * single quotes.
     */
    private static JsonObject json(String text) {
        return new JsonParser().parse(text).getAsJsonObject();
    }

    /** The store rows (after the section header) as the list shows them. */
    private static List<String> rows(RecyclerView rv) {
        List<String> rows = new ArrayList<>();
        // The loop starts at 1 to skip the section header at position 0.
        for (int i = 1; i < rv.getAdapter().getItemCount(); i++) {
            View row = row(rv, i);
            rows.add(text(row, R.id.tv_first_line) + "|" + text(row, R.id.tv_second_line) + "|" + text(row, R.id.tv_third_line) + "|"
                    + badge(row.findViewById(R.id.tv_first_right_line)) + "|" + text(row, R.id.tv_second_right_line) + "|"
                    + badge(row.findViewById(R.id.tv_category)));
        }
        return rows;
    }

    private static String badge(AppCompatTextView view) {
        // The mask drops the alpha byte of the tint and prints the other 24 bits as six hex
        // digits; an opaque 0xFF2196F3 becomes " #2196F3".
        return view.getText() + String.format(" #%06X", 0xFFFFFF & view.getSupportBackgroundTintList().getDefaultColor());
    }

    private static TreeSet<Long> grupos(Vistoria vistoria) {
        TreeSet<Long> grupos = new TreeSet<>();
        for (Evidencia e : Evidencia.findByVistoria(vistoria.getId())) {
            // Every evidence of a newly created survey is expected to start with ocorrencia "0".
            assertEquals("0", e.ocorrencia);
            grupos.add(e.idGrupo);
        }
        return grupos;
    }
}
