/*
 * Tests of rounds in ShoppingActivity: starting one from the menu, the toolbar timer, recording
 * and resolving occurrences with photos, and finishing or discarding the round. The helpers
 * screen(), page(), tab(), row() and switchAt() all read the activity in shopping, so openShopping
 * must run first. screen() idles the main looper before each lookup so that pending fragment
 * changes are done. Globals.shoppingRonda carries the current round between screens, and one test
 * clears it to simulate a restart that has to resume the round from the database. Every opened
 * activity is also kept in opened, so the @After step can reset any timer still running.
 */
package com.fenlevel.sbi;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fenlevel.sbi.extras.Globals;
import com.fenlevel.sbi.models.ShoppingOcorrencia;
import com.fenlevel.sbi.models.ShoppingRonda;
import com.fenlevel.sbi.models.ShoppingVerificacao;
import com.fenlevel.sbi.models.ShoppingVerificacaoFoto;
import com.fenlevel.sbi.ui.MainActivity;
import com.fenlevel.sbi.ui.shopping.menu.ShoppingActivity;
import com.fenlevel.sbi.ui.shopping.menu.ShoppingMenuFragment;
import com.google.gson.JsonParser;
import com.orm.SugarRecord;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Rounds and the occurrences recorded in them.
 */
public class ShoppingRoundTest extends SbiTest {

    /**
     * This is the activity every helper reads, and each openShopping call replaces it.
     */
    private ShoppingActivity shopping;
    /**
     * This list holds every ShoppingActivity opened in a test, including ones later replaced in
     * shopping, so stopTimers reaches all of them.
     */
    private final List<ShoppingActivity> opened = new ArrayList<>();

    /** Stops the round timers, which would post into later tests. */
    @After
    public void stopTimers() {
        for (ShoppingActivity activity : opened) {
            // Only an activity whose timer view is still visible is reset; the round test shows
            // the view hidden again once a round is finished.
            if (activity.findViewById(R.id.tempo_vistoria).getVisibility() == View.VISIBLE) {
                activity.resetRonda();
            }
        }
    }

    @Test
    public void roundRunsTheTimerAndStoresTheChosenFloors() throws Exception {
        // Floor 300 is added to the seeded floors before sign-in, so the shopping has a third
        // floor; it appears at switchAt(2) on the finish screen.
        data.getAsJsonArray("pisos").add(new JsonParser().parse("{\"id\": 300, \"nomePiso\": \"Cobertura\", \"idShopping\": 7}"));
        signedIn(3);
        openShopping();
        shopping.findViewById(R.id.iniciar_ronda).performClick();
        ShoppingRonda ronda = ShoppingRonda.findById(Globals.shoppingRonda.getId());
        assertEquals("Em ronda", shopping.getTitle().toString());
        assertEquals(color(R.color.rondaColor), toolbarColor());
        TextView tempo = shopping.findViewById(R.id.tempo_vistoria);
        // The wait needs the timer shown and reading "0:01", one second after the start.
        waitFor("the timer to advance", () -> tempo.isShown() && "0:01".contentEquals(tempo.getText()));

        // A verificacao of this round on floor 300 (an id beyond the cached Longs) locks that floor.
        ShoppingOcorrencia ocorrencia = new ShoppingOcorrencia();
        ocorrencia.idPiso = 300L;
        ocorrencia.save();
        ShoppingVerificacao verificacao = new ShoppingVerificacao();
        verificacao.idShoppingRonda = ronda.getId();
        verificacao.idShoppingOcorrencia = ocorrencia.getId();
        verificacao.save();

        // Finishing opens the floor switches. Floor 300 is on because this round has a verificacao
        // there, and turning it off shows "Piso obrigatório!" and leaves it on. Turning row 1 on
        // adds its floor, so the saved pisos is "2,300".
        shopping.findViewById(R.id.finalizar_ronda).performClick();
        assertTrue("a floor of the round is on", switchAt(2).isChecked());
        switchAt(2).performClick();
        dialog("Piso obrigatório!").dismiss();
        assertTrue(switchAt(2).isChecked());
        switchAt(1).performClick();
        ((EditText) screen().getView().findViewById(R.id.observacoes)).setText("Tudo em ordem");
        screen().getView().findViewById(R.id.salvar).performClick();

        // The round is read again so the assertions see what salvar wrote to the database.
        ronda = ShoppingRonda.findById(ronda.getId());
        assertNotNull(ronda.finalRonda);
        assertEquals("2,300", ronda.pisos);
        assertEquals("Tudo em ordem", ronda.observacao);
        // After saving, the menu is back with its title, the start button shows, the timer is
        // hidden and the toolbar returns to the primary color.
        assertTrue(screen() instanceof ShoppingMenuFragment);
        assertEquals("Meu Shopping", shopping.getTitle().toString());
        assertTrue(shopping.findViewById(R.id.iniciar_ronda).isShown());
        assertFalse(tempo.isShown());
        assertEquals(color(R.color.colorPrimary), toolbarColor());
    }

    @Test
    public void occurrenceIsStoredWithItsPhotoInTheRoundAndResolved() throws Exception {
        signedIn(3);
        openShopping();
        shopping.findViewById(R.id.iniciar_ronda).performClick();
        // The round id is kept because discarding later sets Globals.shoppingRonda to null.
        Long ronda = Globals.shoppingRonda.getId();
        openSector();
        // Row 3 of the first group tab is a recommendation row, and tapping it opens a NOVA
        // occurrence form. Saving without a photo is refused with "Foto obrigatória!" until
        // playCamera supplies one.
        row(page(0), 3).performClick();
        View nova = screen().getView();
        assertEquals("NOVA", text(nova, R.id.status));
        nova.findViewById(R.id.salvar).performClick();
        dialog("Foto obrigatória!").dismiss();
        nova.findViewById(R.id.add_foto).performClick();
        playCamera(shopping);
        ((EditText) nova.findViewById(R.id.observacoes)).setText("Sem mangueira");
        nova.findViewById(R.id.salvar).performClick();

        // The saved occurrence carries recommendation 7 and sector 1 and is flagged nova; the
        // round's single verificacao points to it, is unsent, and holds the observation and the
        // photo.
        ShoppingOcorrencia ocorrencia = ShoppingOcorrencia.findByRonda(ronda).get(0);
        assertEquals(Long.valueOf(7), ocorrencia.idRecomendacao);
        assertEquals(Long.valueOf(1), ocorrencia.idSetor);
        assertTrue(ocorrencia.nova);
        ShoppingVerificacao verificacao = ShoppingVerificacao.findByRonda(ronda).get(0);
        assertEquals(ocorrencia.getId(), verificacao.idShoppingOcorrencia);
        assertFalse(verificacao.enviada);
        assertEquals("Sem mangueira", verificacao.observacao);
        assertNotNull(verificacao.shoppingVerificacaoFotos().get(0).foto);

        // Back on the tabs it counts and shows as new; reopened, it reuses its verificacao.
        assertEquals("2", text(tab(0), R.id.badge));
        View linha = row(page(0), 2);
        assertEquals("NOVA", text(linha, R.id.status));
        linha.performClick();
        View reaberta = screen().getView();
        assertEquals("Sem mangueira", text(reaberta, R.id.observacoes));
        assertEquals(1, ((RecyclerView) reaberta.findViewById(R.id.foto_recycler_view)).getAdapter().getItemCount());
        // Confirming the discard deletes the occurrence and its verificacao. The photo count falls
        // back to 1, the single photo shown below for the seeded sent verificacao.
        reaberta.findViewById(R.id.descartar).performClick();
        confirm("Deseja descartar essa ocorrência?");
        assertNull(ShoppingOcorrencia.findById(ocorrencia.getId()));
        assertNull(ShoppingVerificacao.findById(verificacao.getId()));
        assertEquals(1, SugarRecord.count(ShoppingVerificacaoFoto.class));

        // The stored occurrence lists its sent verificacoes and is resolved with a new photo.
        row(page(0), 1).performClick();
        View existente = screen().getView();
        assertEquals("PENDENTE", text(existente, R.id.status));
        View enviada = row((RecyclerView) existente.findViewById(R.id.verificacao_recycler_view), 0);
        assertEquals("Bruno Lima", text(enviada, R.id.usuario));
        assertEquals("01/10/2026 10:00", text(enviada, R.id.data_criacao));
        assertEquals("Mangueira furtada", text(enviada, R.id.observacoes));
        assertEquals(1, ((RecyclerView) enviada.findViewById(R.id.foto_recycler_view)).getAdapter().getItemCount());
        existente.findViewById(R.id.add_foto).performClick();
        playCamera(shopping);
        existente.findViewById(R.id.resolver).performClick();
        confirm("Deseja resolver essa pendência?");
        assertTrue(ShoppingOcorrencia.findById(1L).resolvida);
        // The round's verificacao is read again; its id is needed later to check that the round's
        // photos are deleted.
        verificacao = ShoppingVerificacao.findByRonda(ronda).get(0);
        assertTrue(verificacao.resolvida);

        // Discarding the round deletes what was recorded in it.
        shopping.findViewById(R.id.finalizar_ronda).performClick();
        assertTrue("the floor of the round is on", switchAt(0).isChecked());
        screen().getView().findViewById(R.id.descartar).performClick();
        confirm("Deseja descartar essa ronda?");
        assertNull(ShoppingRonda.findById(ronda));
        assertTrue(ShoppingVerificacao.findByRonda(ronda).isEmpty());
        assertTrue(ShoppingOcorrencia.findByRonda(ronda).isEmpty());
        assertTrue(ShoppingVerificacaoFoto.findByShoppingVerificacao(verificacao.getId()).isEmpty());
        assertNull(Globals.shoppingRonda);
    }

    @Test
    public void roundGuardsWarnAndAnOpenRoundResumes() throws Exception {
        signedIn(3);
        openShopping();
        openSector();
        row(page(0), 1).performClick();
        View ocorrencia = screen().getView();
        // Without a round, save, resolve and add photo each warn "Você não está em uma Ronda!" and
        // store nothing, so only the seeded verificacao remains.
        for (int id : new int[]{R.id.salvar, R.id.resolver, R.id.add_foto}) {
            ocorrencia.findViewById(id).performClick();
            dialog("Você não está em uma Ronda!").dismiss();
        }
        assertEquals(1, SugarRecord.count(ShoppingVerificacao.class));

        shopping.findViewById(R.id.iniciar_ronda).performClick();
        // Four back presses unwind the form, the group tabs, the sectors and the floors, which
        // openSector and the row click stacked on the menu.
        for (int i = 0; i < 4; i++) {
            shopping.onBackPressed();
        }
        assertTrue(screen() instanceof ShoppingMenuFragment);
        // At the menu during a round, both back and the toolbar home are refused with "Você está
        // em Ronda!" and the activity stays open.
        shopping.onBackPressed();
        dialog("Você está em Ronda!").dismiss();
        shadowOf(shopping).clickMenuItem(android.R.id.home);
        dialog("Você está em Ronda!").dismiss();
        assertFalse(shopping.isFinishing());

        // A reference to the timer view is kept across close. Its text must stay the same over 1.5
        // s of idling, which shows the closed screen's timer stopped.
        TextView parado = shopping.findViewById(R.id.tempo_vistoria);
        close(shopping);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        String fechado = parado.getText().toString();
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("the closed screen's timer stops", fechado, parado.getText().toString());

        // After a restart only the database knows the round, begun 125 s ago.
        ShoppingRonda ronda = Globals.shoppingRonda;
        // The start is moved back 125000 ms and the global is cleared, so openShopping has to find
        // the open round in the database. The resumed timer counts from inicioRonda, giving
        // "2:05", and the pattern allows up to "2:07" for the time the test itself takes.
        ronda.inicioRonda = new Date(System.currentTimeMillis() - 125000);
        ronda.save();
        Globals.shoppingRonda = null;
        openShopping();
        assertEquals("Em ronda", shopping.getTitle().toString());
        assertEquals(ronda.getId(), Globals.shoppingRonda.getId());
        // Resuming the round must not create a second ShoppingRonda.
        assertEquals(1, SugarRecord.count(ShoppingRonda.class));
        TextView tempo = shopping.findViewById(R.id.tempo_vistoria);
        waitFor("the resumed timer", () -> !"0:00".contentEquals(tempo.getText()));
        assertTrue(tempo.getText().toString(), tempo.getText().toString().matches("2:0[5-7]"));
    }

    private void openShopping() {
        open(MainActivity.class).findViewById(R.id.meu_shopping).performClick();
        // The new activity goes both into shopping for the helpers and into opened for stopTimers.
        opened.add(shopping = next(ShoppingActivity.class));
    }

    /** Térreo, then Praça: the group tabs. */
    private void openSector() {
        screen().getView().findViewById(R.id.select_floor).performClick();
        // row(1) reads whichever list is on screen, so the first click picks a floor and the
        // second picks a sector of that floor.
        row(1).performClick();
        row(1).performClick();
    }

    private Fragment screen() {
        shadowOf(Looper.getMainLooper()).idle();
        return shopping.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    private View tab(int i) {
        // The first child of the tabs view holds one view per tab, and i picks that tab's view.
        return ((ViewGroup) ((ViewGroup) screen().getView().findViewById(R.id.tabs)).getChildAt(0)).getChildAt(i);
    }

    /** The list of the i-th tab page, once the pager has laid its pages out. */
    private RecyclerView page(int i) {
        ViewPager pager = screen().getView().findViewById(R.id.viewpagerTabs);
        View decor = shopping.getWindow().getDecorView();
        // The window is measured and laid out at 1080x1920 so the ViewPager creates its page
        // fragments. Each page is found by the "android:switcher:<pager id>:<position>" tag that
        // FragmentPagerAdapter gives it.
        decor.measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(1920, EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        Fragment page = screen().getChildFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + i);
        return page.getView().findViewById(R.id.recycler_view);
    }

    private View row(int i) {
        return row((RecyclerView) screen().getView().findViewById(R.id.recycler_view), i);
    }

    private SwitchCompat switchAt(int i) {
        return row(i).findViewById(R.id.selecionado);
    }

    private int toolbarColor() {
        // The cast works because the toolbar background is a plain ColorDrawable here.
        return ((ColorDrawable) shopping.findViewById(R.id.toolbar).getBackground()).getColor();
    }

    private static Dialog dialog(String title) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog must be showing and must contain the title text somewhere in its view
        // tree; the dialog is returned so the caller can dismiss or confirm it.
        assertTrue("shows " + title, dialog.isShowing() && shows(dialog.getWindow().getDecorView(), title));
        return dialog;
    }

    private void confirm(String title) {
        ((AlertDialog) dialog(title)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
