/*
 * Robolectric tests of the tabbed survey screen reached from the menu tile. survey() drives menu,
 * survey list and new-survey screen through to the tabs and leaves Globals.vistoria set to the new
 * survey; tab() and item() then reach a tab's fragment and a row of its RecyclerView. The tests
 * cover per-row occurrence, photo and local handling, the checks and confirmation of the last
 * "Salvar" tab, and the revistoria screen that a row opens for a result and that updates the row
 * when it returns. Database state is read back through the static helpers of SurveyTest, chiefly
 * evidencias(), which lists a survey's evidences as one string.
 */
package com.fenlevel.sbi;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenlevel.sbi.extras.Globals;
import com.fenlevel.sbi.models.Revistoria;
import com.fenlevel.sbi.models.Vistoria;
import com.fenlevel.sbi.ui.MainActivity;
import com.fenlevel.sbi.ui.stores.LojaListVistoriaActivity;
import com.fenlevel.sbi.ui.stores.LojaNovaVistoriaActivity;
import com.fenlevel.sbi.ui.stores.RevistoriaOcorrenciaActivity;
import com.fenlevel.sbi.ui.stores.surveys.LojaAbasActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static android.app.Activity.RESULT_OK;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.fenlevel.sbi.SurveyTest.dialog;
import static com.fenlevel.sbi.SurveyTest.evidencias;
import static com.fenlevel.sbi.SurveyTest.idle;
import static com.fenlevel.sbi.SurveyTest.search;
import static com.fenlevel.sbi.SurveyTest.tabs;
import static com.fenlevel.sbi.SurveyTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The survey tabs, "Salvar" and the revistoria, on surveys made from the menu tile "vistorias".
 */
public class SurveyTabsTest extends SbiTest {

    @Test
    public void tabsKeepOccurrencePhotosAndLocal() throws Exception {
        for (int i = 0; i < 2; i++) {
            // Ids 201 and 202 lie outside the -128..127 range that Long.valueOf caches, so boxed
            // ids compared by reference instead of equals would not match.
            data.getAsJsonArray("locais").get(i).getAsJsonObject().addProperty("id", 201 + i); // ids past Long's cache
        }
        signedIn(3);
        LojaAbasActivity tabs = survey(1, "");
        long id = Globals.vistoria.getId();
        ViewPager pager = tabs.findViewById(R.id.viewpagerTabs);
        // Survey type 1 has one recommendation tab plus Salvar, and the save action moves the
        // pager to that last tab, index 1.
        assertEquals("Saídas|Salvar", tabs(tabs));
        shadowOf(tabs).clickMenuItem(R.id.action_save);
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        Fragment tab = tab(tabs, 0);

        View row = item(tab, 1);
        assertEquals("Saída obstruída", text(row, R.id.rec_description));
        // Ticking the occurrence sets the evidence of recommendation 6 to occurrence 1 and shows
        // the local spinner.
        row.findViewById(R.id.ocorrencia).performClick();
        assertEquals("6:1", evidencias(id));
        Spinner local = item(tab, 1).findViewById(R.id.sp_local);
        assertEquals(View.VISIBLE, local.getVisibility());
        // Position 1 is the second local, id 202; the photo then taken is stored on the same
        // evidence.
        local.setSelection(1);
        item(tab, 1).findViewById(R.id.evidencia_imagem).performClick();
        playCamera(tabs);
        // Unticking the occurrence sets it back to 0 but keeps the photo and local, and the row
        // shows the other description.
        item(tab, 1).findViewById(R.id.ocorrencia).performClick();
        assertEquals("6:0 foto local 202", evidencias(id));
        row = item(tab, 1);
        assertEquals("Saída livre", text(row, R.id.rec_description));
        assertEquals("Banheiro feminino", ((Spinner) row.findViewById(R.id.sp_local)).getSelectedItem().toString());

        // Tapping the photo of a row that already has one asks what to do; the positive button
        // takes a new photo as an extra evidence, so recommendation 6 now has two rows.
        row.findViewById(R.id.evidencia_imagem).performClick();
        assertTrue(dialog(BUTTON_POSITIVE).startsWith("O que deseja fazer?"));
        playCamera(tabs);
        assertEquals("INCLUIR adds a copy", "6:0 foto local 202, 6:0 foto local 202", evidencias(id));
        // Row 2 is that copy, and the neutral button removes it.
        item(tab, 2).findViewById(R.id.evidencia_imagem).performClick();
        dialog(BUTTON_NEUTRAL);
        assertEquals("6:0 foto local 202", evidencias(id));
        // The negative button retakes the photo on the same evidence, so the count stays at one.
        item(tab, 1).findViewById(R.id.evidencia_imagem).performClick();
        dialog(BUTTON_NEGATIVE);
        playCamera(tabs);
        assertEquals("SUBSTITUIR keeps one", "6:0 foto local 202", evidencias(id));
        // On the only evidence of a recommendation, the neutral button clears the photo instead of
        // deleting the row, and the local spinner hides.
        item(tab, 1).findViewById(R.id.evidencia_imagem).performClick();
        dialog(BUTTON_NEUTRAL);
        assertEquals("the last one only loses its photo", "6:0 local 202", evidencias(id));
        assertEquals(View.GONE, item(tab, 1).findViewById(R.id.sp_local).getVisibility());

        // After restored() the screen must rebuild the same tabs and Globals.vistoria must still
        // point at the same survey id.
        tabs = restored(tabs);
        assertEquals("a restored process shows the same survey", "Saídas|Salvar", tabs(tabs));
        assertEquals(id, (long) Globals.vistoria.getId());
    }

    @Test
    public void salvarConfirmsNeverVerifiedOccurrencesAndSaves() throws Exception {
        signedIn(3);
        LojaAbasActivity tabs = survey(0, "caf");
        long id = Globals.vistoria.getId();
        View salvar = salvar(tabs);
        salvar.findViewById(R.id.add_foto).performClick();
        playCamera(tabs);
        ((EditText) salvar.findViewById(R.id.etObservacoes)).setText("Extintores conferidos");
        salvar.findViewById(R.id.bt_finalizar).performClick();

        // Confirming the dialog saves: 2 earlier occurrences never verified are counted, and the
        // screen finishes.
        assertEquals("Essa vistoria irá exibir 2 ocorrências de vistorias anteriores. Tem certeza que deseja salvar essa vistoria?", dialog(BUTTON_POSITIVE));
        assertTrue(tabs.isFinishing());
        Vistoria v = Vistoria.findById(id);
        assertEquals("NÃO ENVIADA Extintores conferidos", v.status + " " + v.observacao);
        assertNotNull(v.dtVistoria);
        assertNotNull("the survey photo", v.imagem);
        assertEquals("1:1, 4:0", evidencias(id));
        // Revistorias 31 to 33 get this survey's id and 34 keeps null; the cast boxes id so both
        // sides compare as Long.
        for (long r = 31; r <= 34; r++) {
            assertEquals("revistoria " + r, r < 34 ? (Long) id : null, Revistoria.findById(r).idVistoria);
        }
    }

    @Test
    public void finalizarShowsTheAlertsInOrder() throws Exception {
        signedIn(3);
        LojaAbasActivity tabs = survey(0, "livr");
        long id = Globals.vistoria.getId();
        View salvar = salvar(tabs);
        // Finalizar runs its checks in order, each showing its own alert: forbidden survey without
        // explanation, then no photo without explanation, then nothing chosen. Unticking the
        // checkbox behind one alert lets the next check show.
        salvar.findViewById(R.id.cbProibida).performClick();
        salvar.findViewById(R.id.cbSemFoto).performClick();
        salvar.findViewById(R.id.bt_finalizar).performClick();
        assertEquals("Explique por que a vistoria não pôde ser realizada.", dialog(BUTTON_POSITIVE));
        salvar.findViewById(R.id.cbProibida).performClick();
        salvar.findViewById(R.id.bt_finalizar).performClick();
        assertEquals("Explique por que não foi possível fotografar.", dialog(BUTTON_POSITIVE));
        salvar.findViewById(R.id.cbSemFoto).performClick();
        salvar.findViewById(R.id.bt_finalizar).performClick();
        assertTrue(dialog(BUTTON_POSITIVE).startsWith("Nenhuma ocorrência ou foto foi selecionada"));

        ((ViewPager) tabs.findViewById(R.id.viewpagerTabs)).setCurrentItem(0);
        // With an occurrence ticked but no photo, the next alert asks for a photo per occurrence.
        item(tab(tabs, 0), 1).findViewById(R.id.ocorrencia).performClick();
        // The save action is clicked again because the pager was moved back to the first tab.
        salvar = salvar(tabs);
        salvar.findViewById(R.id.bt_finalizar).performClick();
        assertTrue(dialog(BUTTON_POSITIVE).startsWith("Insira uma foto em cada ocorrência"));

        // Ticking "no photo" together with an observation satisfies every check, so the survey
        // saves with vistoriaPermitida 1 and fotoPermitida 0.
        salvar.findViewById(R.id.cbSemFoto).performClick();
        ((EditText) salvar.findViewById(R.id.etObservacoes)).setText("Sem luz no corredor");
        salvar.findViewById(R.id.bt_finalizar).performClick();
        assertTrue(tabs.isFinishing());
        Vistoria v = Vistoria.findById(id);
        assertEquals("NÃO ENVIADA 1 0 Sem luz no corredor", v.status + " " + v.vistoriaPermitida + " " + v.fotoPermitida + " " + v.observacao);
    }

    @Test
    public void revistoriaTakesAPhotoSetsTheStatusAndShowsItInTheTab() throws Exception {
        data.getAsJsonArray("revistorias").get(2).getAsJsonObject().remove("vencimento");
        signedIn(3);
        // An 8 by 8 JPEG is written under files/revistorias before the survey opens; row 1 then
        // shows its photo view while row 2 does not.
        File photo = new File(app().getFilesDir(), "revistorias/31.jpg");
        photo.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        LojaAbasActivity tabs = survey(0, "caf");
        Fragment tab = tab(tabs, 0);
        View row = item(tab, 1);
        assertEquals("Extintores|Extintor vencido|01/02/2025|NUNCA VERIFICADA", texts(row,
                R.id.tv_second_line, R.id.tv_third_line, R.id.tv_second_right_line, R.id.tv_third_right_line));
        // The NUNCA VERIFICADA status of row 1 is drawn in the delayed colour.
        assertEquals(color(R.color.delayed), ((TextView) row.findViewById(R.id.tv_third_right_line)).getCurrentTextColor());
        assertEquals(View.VISIBLE, row.findViewById(R.id.evidencia_imagem).getVisibility());
        assertEquals("NÃO NOTIFICADO", text(item(tab, 2), R.id.tv_second_right_line));
        assertEquals(View.GONE, item(tab, 2).findViewById(R.id.evidencia_imagem).getVisibility());

        // The row starts RevistoriaOcorrenciaActivity for a result; the test builds that activity
        // from the captured intent, since nothing launches it on its own.
        row.performClick();
        ShadowActivity.IntentForResult shot = shadowOf(tabs).getNextStartedActivityForResult();
        RevistoriaOcorrenciaActivity rev = Robolectric.buildActivity(RevistoriaOcorrenciaActivity.class, shot.intent).setup().get();
        View root = rev.getWindow().getDecorView();
        assertEquals("A|Café Central|Extintores|Extintor vencido|101|01/02/2025|NUNCA VERIFICADA", texts(root, R.id.tv_category,
                R.id.tv_first_line, R.id.tv_second_line, R.id.tv_third_line, R.id.tv_first_right_line,
                R.id.tv_second_right_line, R.id.tv_third_right_line));
        assertEquals(View.VISIBLE, rev.findViewById(R.id.evidencia_imagem).getVisibility());
        // Each status button first takes a photo, then updates the label and its colour; the later
        // button wins.
        rev.findViewById(R.id.bt_nao_resolvido).performClick();
        playCamera(rev);
        assertEquals("NÃO RESOLVIDA", text(root, R.id.tv_third_right_line));
        assertEquals(color(R.color.hasProblem), ((TextView) rev.findViewById(R.id.tv_third_right_line)).getCurrentTextColor());
        rev.findViewById(R.id.bt_resolvido).performClick();
        playCamera(rev);
        assertEquals("RESOLVIDA", text(root, R.id.tv_third_right_line));

        // Going back with unsaved changes asks first; the negative button keeps the screen open
        // and the database still holds the old status.
        rev.onBackPressed();
        assertEquals("Deseja fechar sem salvar as alterações?", dialog(BUTTON_NEGATIVE));
        assertFalse(rev.isFinishing());
        assertEquals("NUNCA VERIFICADA", Revistoria.findById(31L).status);
        // Confirm writes the status, user 3, the date and the photo, and sets RESULT_OK with
        // "salvo" true.
        shadowOf(rev).clickMenuItem(R.id.action_confirm);
        assertTrue(rev.isFinishing());
        Revistoria saved = Revistoria.findById(31L);
        assertEquals("RESOLVIDA 3", saved.status + " " + saved.idUsuarioRevistoria);
        assertNotNull(saved.dtRevistoria);
        assertNotNull(saved.fotoRevistoria);
        assertEquals(RESULT_OK, shadowOf(rev).getResultCode());
        assertTrue(shadowOf(rev).getResultIntent().getBooleanExtra("salvo", false));

        // Passing the result to the tabs screen is what refreshes row 1 to RESOLVIDA in the
        // noProblem colour.
        shadowOf(tabs).receiveResult(shot.intent, RESULT_OK, shadowOf(rev).getResultIntent());
        assertEquals("RESOLVIDA", text(item(tab, 1), R.id.tv_third_right_line));
        assertEquals(color(R.color.noProblem), ((TextView) item(tab, 1).findViewById(R.id.tv_third_right_line)).getCurrentTextColor());
    }

    /** A new survey from the menu: the type at that spinner position, the first store the search finds. */
    private LojaAbasActivity survey(int tipo, String search) {
        // Walks the menu tile, the survey list and the new-survey button to reach the store
        // picker.
        open(MainActivity.class).findViewById(R.id.vistorias).performClick();
        next(LojaListVistoriaActivity.class).findViewById(R.id.nova_vistoria).performClick();
        LojaNovaVistoriaActivity nova = next(LojaNovaVistoriaActivity.class);
        ((Spinner) nova.findViewById(R.id.sp_tipo_vistoria)).setSelection(tipo);
        // Idling lets the type change refilter the store list before the search narrows it.
        idle();
        search(nova, search);
        ListView lv = nova.findViewById(R.id.lv_lojas);
        // Tapping the first store creates the survey and opens the tabs; the second idle lets the
        // tab fragments get created.
        lv.performItemClick(row(lv, 0), 0, lv.getItemIdAtPosition(0));
        LojaAbasActivity tabs = next(LojaAbasActivity.class);
        idle();
        return tabs;
    }

    /** The toolbar's save, then the view of the last tab. */
    private static View salvar(LojaAbasActivity tabs) {
        shadowOf(tabs).clickMenuItem(R.id.action_save);
        // The last tab is at adapter count minus one.
        return tab(tabs, ((ViewPager) tabs.findViewById(R.id.viewpagerTabs)).getAdapter().getCount() - 1).getView();
    }

    private static Fragment tab(LojaAbasActivity tabs, int position) {
        idle();
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>"; only pages
        // it has already created are found, so pending work is run first and otherwise null is
        // returned.
        return tabs.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpagerTabs + ":" + position);
    }

    private static View item(Fragment tab, int position) {
        RecyclerView rv = tab.getView().findViewById(R.id.recycler_view);
        // RecyclerView creates view holders only after measure and layout; the 1080 by 4000 size
        // is large enough for the rows used here, and a position that is not laid out gives a null
        // holder.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        idle();
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }
}
