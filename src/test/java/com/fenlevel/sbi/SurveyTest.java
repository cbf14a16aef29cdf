/*
 * Robolectric tests of the survey list and the new-survey screen reached from the menu tile, plus
 * static screen helpers that SurveyTabsTest imports. vistoria() seeds surveys straight into the
 * database, and list() opens the list through the main screen. ids(), lojas(), texts(), tabs() and
 * evidencias() flatten a list, a row, the tab strip or the evidence table into one value so each
 * check is a single assertEquals; dialog() reads the message of the dialog on screen, presses a
 * button and idles the main looper.
 */
package com.fenlevel.sbi;

import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenlevel.sbi.extras.Globals;
import com.fenlevel.sbi.models.Evidencia;
import com.fenlevel.sbi.models.Usuario;
import com.fenlevel.sbi.models.Vistoria;
import com.fenlevel.sbi.ui.MainActivity;
import com.fenlevel.sbi.ui.stores.LojaListVistoriaActivity;
import com.fenlevel.sbi.ui.stores.LojaNovaVistoriaActivity;
import com.fenlevel.sbi.ui.stores.surveys.LojaAbasActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The survey list and the new survey, from the menu tile "vistorias". The screen helpers
 * here serve SurveyTabsTest too.
 */
public class SurveyTest extends SbiTest {

    @Test
    public void listShowsReopensDeletesAndClearsSurveys() throws Exception {
        // Signed in as user 4; the surveys of user 3 appear only with "show all", and the CRIAÇÃO
        // survey is in neither list.
        signedIn(4);
        Vistoria anaSent = vistoria(3, 21, "ENVIADA"), anaOpen = vistoria(3, 22, "NÃO ENVIADA");
        vistoria(3, 23, "CRIAÇÃO");
        Vistoria brunoSent = vistoria(4, 24, "ENVIADA"), brunoOpen = vistoria(4, 21, "NÃO ENVIADA");
        LojaListVistoriaActivity list = list();
        ListView lv = list.findViewById(R.id.lv_vistorias);

        assertEquals(ids(brunoOpen, brunoSent), ids(lv));
        // The duration 02:05 comes from vistoria(): the start is 125000 ms, that is 2 min 5 s,
        // before the end.
        assertEquals("Café Central|Térreo - 101|Bruno Lima|NÃO ENVIADA|05/10/2026 14:30|02:05|A", texts(row(lv, 0),
                R.id.tv_first_line, R.id.tv_second_line, R.id.tv_third_line, R.id.tv_first_right_line,
                R.id.tv_second_right_line, R.id.tv_third_right_line, R.id.tv_category));
        list.findViewById(R.id.cb_show_all).performClick();
        assertEquals(ids(brunoOpen, brunoSent, anaOpen, anaSent), ids(lv));
        // The sent survey in row 1 has no selection checkbox.
        assertEquals(View.GONE, row(lv, 1).findViewById(R.id.cb_item_vistoria).getVisibility());

        // Opening a sent survey sets Globals.vistoria and shows the tabs without Salvar.
        lv.performItemClick(row(lv, 1), 1, lv.getItemIdAtPosition(1));
        assertEquals(brunoSent.getId(), Globals.vistoria.getId());
        assertEquals("a sent survey has no Salvar tab", "Extintores|Elétrica", tabs(next(LojaAbasActivity.class)));

        // Deleting with nothing ticked only shows a message; idling lets it appear.
        shadowOf(list).clickMenuItem(R.id.menuDeletar);
        idle();
        assertTrue(shows(list, "Nenhuma vistoria selecionada!"));
        // Row 2 is the other user's unsent survey; after confirming it is gone from the database
        // and from the list.
        row(lv, 2).findViewById(R.id.cb_item_vistoria).performClick();
        shadowOf(list).clickMenuItem(R.id.menuDeletar);
        assertEquals("Você está prestes a excluir 1 vistoria(s) NÃO ENVIADA(S), deseja continuar?", dialog(BUTTON_POSITIVE));
        assertNull(Vistoria.findById(anaOpen.getId()));
        assertEquals(ids(brunoOpen, brunoSent, anaSent), ids(lv));

        // Clearing removes only the signed-in user's sent surveys, so user 3's sent survey stays.
        shadowOf(list).clickMenuItem(R.id.menuLimpar);
        dialog(BUTTON_POSITIVE);
        assertEquals("only the user's sent surveys go", ids(brunoOpen, anaSent), ids(lv));

        // As user 3 the list has no show-all checkbox and shows only that user's remaining listed
        // survey.
        Globals.usuario = Usuario.findById(3L);
        list = open(LojaListVistoriaActivity.class);
        assertEquals(View.GONE, list.findViewById(R.id.cb_show_all).getVisibility());
        assertEquals(ids(anaSent), ids((ListView) list.findViewById(R.id.lv_vistorias)));
    }

    @Test
    public void newSurveyFiltersStoresAndCreatesTheSurveyWithItsEvidences() throws Exception {
        signedIn(3);
        list().findViewById(R.id.nova_vistoria).performClick();
        LojaNovaVistoriaActivity nova = next(LojaNovaVistoriaActivity.class);
        Spinner tipo = nova.findViewById(R.id.sp_tipo_vistoria);
        ListView lv = nova.findViewById(R.id.lv_lojas);

        assertEquals("active types only", 2, tipo.getCount());
        assertEquals("Café Central|Livraria Nova|Moda Rua|Ótica Foco", lojas(lv));
        // "20" matches none of the four store names, yet one store remains, so the search matches
        // more than the name.
        search(nova, "20");
        assertEquals("Moda Rua", lojas(lv));
        search(nova, "");
        // Type 1 offers only its own store.
        tipo.setSelection(1);
        idle();
        assertEquals("Banheiros", lojas(lv));
        tipo.setSelection(0);
        idle();
        search(nova, "caf");
        assertEquals("A|Café Central|Térreo|101", texts(row(lv, 0), R.id.tv_category, R.id.tvNomeLoja, R.id.tvLocalLoja, R.id.tvCodLoja));
        lv.performItemClick(row(lv, 0), 0, lv.getItemIdAtPosition(0));

        // Spinner position 0 is type id 1 and the store tapped is 21; one evidence without
        // occurrence is created for each of recommendations 1 and 4.
        Vistoria v = Vistoria.findByUser(3L).get(0);
        assertEquals("CRIAÇÃO 21 1 7", v.status + " " + v.idLoja + " " + v.idTipoVistoria + " " + v.idShopping);
        assertEquals("1:0, 4:0", evidencias(v.getId()));
        assertTrue(nova.isFinishing());
        assertEquals("Extintores 2|Elétrica 1|Salvar", tabs(next(LojaAbasActivity.class)));
    }

    private LojaListVistoriaActivity list() {
        open(MainActivity.class).findViewById(R.id.vistorias).performClick();
        return next(LojaListVistoriaActivity.class);
    }

    /**
     * Each seeded survey belongs to shopping 7 and type 1 and ends at 05/10/2026 14:30, after a
     * 125 s run.
     */
    private static Vistoria vistoria(long user, long loja, String status) throws Exception {
        Vistoria v = new Vistoria();
        v.idUsuario = user;
        v.idLoja = loja;
        v.idShopping = 7L;
        v.idTipoVistoria = 1L;
        v.status = status;
        v.dtVistoria = Globals.dateTimeFormater.parse("05/10/2026 14:30");
        v.inicioVistoria = new Date(v.dtVistoria.getTime() - 125000);
        v.fimVistoria = v.dtVistoria;
        v.save();
        return v;
    }

    /**
     * Both ids() overloads return ordered lists, so assertEquals also checks the order of the list
     * rows.
     */
    private static List<Long> ids(Vistoria... vistorias) {
        List<Long> ids = new ArrayList<>();
        for (Vistoria v : vistorias) {
            ids.add(v.getId());
        }
        return ids;
    }

    private static List<Long> ids(ListView lv) {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            ids.add(lv.getAdapter().getItemId(i));
        }
        return ids;
    }

    private static String lojas(ListView lv) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            s.append(i > 0 ? "|" : "").append(text(row(lv, i), R.id.tvNomeLoja));
        }
        return s.toString();
    }

    static void search(LojaNovaVistoriaActivity nova, String text) {
        ((EditText) nova.findViewById(R.id.et_busca)).setText(text);
    }

    /** The evidences of the survey as "recomendacao:ocorrencia", with the photo and the local when set. */
    static String evidencias(long idVistoria) {
        StringBuilder s = new StringBuilder();
        // Ordering by recommendation and then id keeps copies in the order they were created; an
        // idLocal of null or 0 prints no local.
        for (Evidencia e : Evidencia.find(Evidencia.class, "id_vistoria = ? order by id_recomendacao, id", String.valueOf(idVistoria))) {
            s.append(s.length() > 0 ? ", " : "").append(e.idRecomendacao).append(':').append(e.ocorrencia)
                    .append(e.foto != null ? " foto" : "").append(e.idLocal != null && e.idLocal > 0 ? " local " + e.idLocal : "");
        }
        return s.toString();
    }

    /** The tab strip: titles, with the badge when shown. */
    static String tabs(LojaAbasActivity tabs) {
        // The first child of the tab layout is the strip holding one view per tab, each with its
        // title and badge.
        ViewGroup strip = (ViewGroup) ((ViewGroup) tabs.findViewById(R.id.tabs)).getChildAt(0);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < strip.getChildCount(); i++) {
            TextView badge = strip.getChildAt(i).findViewById(R.id.badge);
            s.append(i > 0 ? "|" : "").append(text(strip.getChildAt(i), R.id.tab_title))
                    .append(badge.getVisibility() == View.VISIBLE ? " " + badge.getText() : "");
        }
        return s.toString();
    }

    static String texts(View root, int... ids) {
        StringBuilder s = new StringBuilder();
        for (int id : ids) {
            s.append(s.length() > 0 ? "|" : "").append(text(root, id));
        }
        return s.toString();
    }

    /** The message of the dialog on screen, after pressing the button. */
    static String dialog(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The latest dialog may have been dismissed already, so it must be showing, or the check
        // would read a stale one.
        assertTrue("no dialog on screen", dialog != null && dialog.isShowing());
        // The message is read before the click, because pressing a button dismisses the dialog.
        String message = text(dialog.getWindow().getDecorView(), android.R.id.message);
        dialog.getButton(button).performClick();
        // Idling runs whatever the button's handler posted to the main looper before the caller
        // checks the result.
        idle();
        return message;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
