/*
 * Tests of the "Meu Shopping" screens in ShoppingActivity: the menu summary, the path from floors
 * to sectors to group tabs, restoring that path in a rebuilt activity, and the tabs of all pending
 * work. openShopping sets the shopping field that every helper reads. screen() idles the main
 * looper first so fragment changes have committed, and page() lays the window out so the ViewPager
 * creates its page fragments. resolve() marks an occurrence resolvida in the database, so a
 * reopened menu or pending list shows the no-pending state.
 */
package com.fenlevel.sbi;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenlevel.sbi.extras.Globals;
import com.fenlevel.sbi.models.Piso;
import com.fenlevel.sbi.models.ShoppingOcorrencia;
import com.fenlevel.sbi.ui.MainActivity;
import com.fenlevel.sbi.ui.shopping.allproblems.ShoppingPendenciaAbasFragment;
import com.fenlevel.sbi.ui.shopping.menu.ShoppingActivity;
import com.fenlevel.sbi.ui.shopping.menu.ShoppingMenuFragment;
import com.orm.SugarRecord;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * My shopping, its floors, sectors and groups, and all pending work. Rounds and
 * occurrences are in ShoppingRoundTest.
 */
public class ShoppingTest extends SbiTest {

    /**
     * Each openShopping call opens a new MainActivity and replaces this field with the
     * ShoppingActivity it starts.
     */
    private ShoppingActivity shopping;

    @Test
    public void myShoppingShowsNameLogoCountsAndStatus() throws Exception {
        signedIn(3);
        // The seeded data gives two floors, two sectors and one pending occurrence, so the status
        // bar shows the problem color.
        View menu = openShopping().getView();

        assertEquals("Shopping Teste", text(menu, R.id.shopping_nome));
        assertEquals("2 pisos", text(menu, R.id.pisos));
        assertEquals("2 setores", text(menu, R.id.setores));
        assertEquals("1 ocorrência pendente", text(menu, R.id.status_bar_message));
        assertEquals(color(R.color.colorProblem), background(menu, R.id.status_bar));
        // Ion loads the logo when the screen draws it.
        View decor = laidOut();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        waitFor("the logo request", () -> server.requests().contains("GET /upload/logo7.png"));

        // Resolving occurrence 1, the only pending one, and reopening the menu turns the bar to
        // its OK message and color.
        resolve(1L);
        menu = openShopping().getView();
        assertEquals("Nenhuma pendência no shopping", text(menu, R.id.status_bar_message));
        assertEquals(color(R.color.colorOk), background(menu, R.id.status_bar));
    }

    @Test
    public void floorsSectorsAndGroupsListTheOccurrences() throws Exception {
        signedIn(3);
        openShopping().getView().findViewById(R.id.select_floor).performClick();
        // Row 0 is not a floor; Térreo shows a badge of 1 for its pending occurrence, and
        // Primeiro, with none, shows no badge.
        assertEquals("Térreo", text(row(1), R.id.tv_first_line));
        assertEquals("1", text(row(1), R.id.badge));
        assertEquals("Primeiro", text(row(2), R.id.tv_first_line));
        assertFalse(row(2).findViewById(R.id.badge).isShown());

        // Primeiro has no sectors, so it shows an empty message whose detail contains the server
        // URL; back returns to the floor list.
        row(2).performClick();
        View vazio = screen().getView();
        assertEquals("Nenhum setor cadastrado neste piso", text(vazio, R.id.mensagem));
        assertTrue(text(vazio, R.id.mensagem_detalhe).contains(server.url()));
        shopping.onBackPressed();

        row(1).performClick();
        assertEquals("Praça", text(row(1), R.id.tv_first_line));
        assertEquals("1", text(row(1), R.id.badge));
        assertEquals("Corredor", text(row(2), R.id.tv_first_line));
        assertFalse(row(2).findViewById(R.id.badge).isShown());

        // Praça opens the group tabs. Hidrantes holds the pending occurrence and Sinalização holds
        // the resolved one, and row 3 of each page is a recommendation.
        row(1).performClick();
        assertEquals("Hidrantes", text(tab(0), R.id.tab_title));
        assertEquals("1", text(tab(0), R.id.badge));
        assertEquals("Sinalização", text(tab(1), R.id.tab_title));
        assertFalse(tab(1).findViewById(R.id.badge).isShown());
        View pendente = row(page(0), 1);
        assertEquals("PENDENTE", text(pendente, R.id.status));
        // The status color tells the two cases apart: hasProblem for PENDENTE and noProblem for
        // RESOLVIDA.
        assertEquals(color(R.color.hasProblem), ((TextView) pendente.findViewById(R.id.status)).getCurrentTextColor());
        assertEquals("01/10/2026", text(pendente, R.id.data_ocorrencia));
        assertEquals("Hidrante sem mangueira", text(pendente, R.id.recomendacao));
        assertEquals(1, ((RecyclerView) pendente.findViewById(R.id.foto_recycler_view)).getAdapter().getItemCount());
        assertEquals("Hidrante sem mangueira", text(row(page(0), 3), R.id.tv_first_line));
        View resolvida = row(page(1), 1);
        assertEquals("RESOLVIDA", text(resolvida, R.id.status));
        assertEquals(color(R.color.noProblem), ((TextView) resolvida.findViewById(R.id.status)).getCurrentTextColor());
        assertEquals("Placa apagada", text(row(page(1), 3), R.id.tv_first_line));

        // All floors are deleted, and three back presses leave the tabs, sectors and floors, so
        // reopening the floor list reads the now empty table and shows "Nenhum piso cadastrado".
        SugarRecord.deleteAll(Piso.class);
        for (int i = 0; i < 3; i++) {
            shopping.onBackPressed();
        }
        screen().getView().findViewById(R.id.select_floor).performClick();
        assertEquals("Nenhum piso cadastrado", text(screen().getView(), R.id.mensagem));
        assertTrue(text(screen().getView(), R.id.mensagem_detalhe).contains(server.url()));
    }

    @Test
    public void floorAndSectorComeBackInARestoredProcess() throws Exception {
        signedIn(3);
        openShopping().getView().findViewById(R.id.select_floor).performClick();
        row(1).performClick();
        row(1).performClick();
        // The rebuilt activity must restore the sector of the group tabs in Globals.currentSetor
        // and the signed-in user's shopping, and back must land on that floor's sectors.
        shopping = restored(shopping);
        assertEquals("the sector of the group tabs", "Praça", Globals.currentSetor.nomeSetor);
        assertEquals("the signed-in user's shopping", "Shopping Teste", text(screen().getView(), R.id.shopping_nome));
        shopping.onBackPressed();
        assertEquals("the floor's sectors", "Praça", text(row(1), R.id.tv_first_line));
    }

    @Test
    public void allPendingHasATabPerFloorWithPending() throws Exception {
        signedIn(3);
        openShopping().getView().findViewById(R.id.all_problems).performClick();
        assertTrue(screen() instanceof ShoppingPendenciaAbasFragment);
        // The tab strip has a single child, since only Térreo has pending work.
        assertEquals("only the floor with pending", 1, ((ViewGroup) tab(0).getParent()).getChildCount());
        assertEquals("Térreo", text(tab(0), R.id.tab_title));
        assertEquals("1", text(tab(0), R.id.badge));
        // A page lists its pending occurrences under sector headers: Praça at row 0, then the
        // PENDENTE row.
        assertEquals("Praça", text(row(page(0), 0), R.id.section_title));
        assertEquals("PENDENTE", text(row(page(0), 1), R.id.status));

        // With nothing pending, all_problems shows "Seu shopping não tem pendências!" and the
        // screen stays on the menu.
        resolve(1L);
        shopping.onBackPressed();
        screen().getView().findViewById(R.id.all_problems).performClick();
        Dialog alerta = ShadowDialog.getLatestDialog();
        assertTrue(alerta.isShowing() && shows(alerta.getWindow().getDecorView(), "Seu shopping não tem pendências!"));
        assertTrue(screen() instanceof ShoppingMenuFragment);
    }

    private Fragment openShopping() {
        open(MainActivity.class).findViewById(R.id.meu_shopping).performClick();
        shopping = next(ShoppingActivity.class);
        return screen();
    }

    private Fragment screen() {
        shadowOf(Looper.getMainLooper()).idle();
        return shopping.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    private View laidOut() {
        View decor = shopping.getWindow().getDecorView();
        decor.measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(1920, EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        return decor;
    }

    private View tab(int i) {
        return ((ViewGroup) ((ViewGroup) screen().getView().findViewById(R.id.tabs)).getChildAt(0)).getChildAt(i);
    }

    /** The list of the i-th tab page, once the pager has laid its pages out. */
    private RecyclerView page(int i) {
        ViewPager pager = screen().getView().findViewById(R.id.viewpagerTabs);
        laidOut();
        Fragment page = screen().getChildFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + i);
        return page.getView().findViewById(R.id.recycler_view);
    }

    private View row(int i) {
        return row((RecyclerView) screen().getView().findViewById(R.id.recycler_view), i);
    }

    private static void resolve(long id) {
        // The occurrence is loaded by id, marked resolvida and saved.
        ShoppingOcorrencia ocorrencia = ShoppingOcorrencia.findById(id);
        ocorrencia.resolvida = true;
        ocorrencia.save();
    }
}
