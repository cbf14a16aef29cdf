/*
 * Robolectric tests that feed comma-separated QR payloads to ScanCodeActivity.handleResult and
 * check what each payload stores and which screen it opens. The first test reaches the scanner
 * from the main menu button. A store code must create a fresh survey in Globals.vistoria and open
 * its tabs, and a round code must set Globals.rondaQRCode and start a ShoppingRonda whose timer
 * runs. The second test checks that each malformed or unknown code returns to MainActivity with
 * its own toast.
 */
package com.fenlevel.sbi;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.fenlevel.sbi.extras.Globals;
import com.fenlevel.sbi.models.Evidencia;
import com.fenlevel.sbi.models.ShoppingRonda;
import com.fenlevel.sbi.models.Vistoria;
import com.fenlevel.sbi.ui.MainActivity;
import com.fenlevel.sbi.ui.ScanCodeActivity;
import com.fenlevel.sbi.ui.shopping.menu.ShoppingActivity;
import com.fenlevel.sbi.ui.stores.surveys.LojaAbasActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The QR scan opens a survey of a store or a round of the shopping.
 */
public class ScanTest extends SbiTest {

    @Test
    public void storeCodeStartsASurveyAndRoundCodeARound() throws Exception {
        signedIn(3);
        open(MainActivity.class).findViewById(R.id.btn_qr).performClick();
        ScanCodeActivity scan = next(ScanCodeActivity.class);

        // A survey of store 22, already marked "NÃO ENVIADA", is made the current one, so the scan
        // has to leave it as it is and start a new survey instead of reusing it.
        Vistoria feita = new Vistoria();
        feita.idLoja = 22L;
        feita.status = "NÃO ENVIADA";
        feita.save();
        Globals.vistoria = feita;

        scan.handleResult(new Result("21,A,1", null, null, BarcodeFormat.QR_CODE));
        assertEquals("a finished survey stays as it was", Long.valueOf(22), Vistoria.findById(feita.getId()).idLoja);
        // The survey is read back through the id now in Globals.vistoria, so the assertions check
        // what was saved to the database.
        Vistoria vistoria = Vistoria.findById(Globals.vistoria.getId());
        assertEquals(Long.valueOf(21), vistoria.idLoja);
        assertEquals(Long.valueOf(1), vistoria.idTipoVistoria);
        assertEquals(Long.valueOf(3), vistoria.idUsuario);
        assertEquals("CRIAÇÃO", vistoria.status);
        // The TreeSet sorts the group ids and drops duplicates, so its toString is "[1, 2]"
        // whatever order the evidences come back in.
        TreeSet<Long> grupos = new TreeSet<>();
        for (Evidencia e : Evidencia.findByVistoria(vistoria.getId())) {
            grupos.add(e.idGrupo);
        }
        // Store 21 is of category "Alimentação": the "Moda" group 3 stays out.
        assertEquals("[1, 2]", grupos.toString());
        next(LojaAbasActivity.class);

        // The same scanner instance handles a second code, which starts a round instead of a
        // survey.
        scan.handleResult(new Result("9,A,2", null, null, BarcodeFormat.QR_CODE));
        assertTrue(Globals.rondaQRCode);
        ShoppingActivity shopping = next(ShoppingActivity.class);
        assertEquals(1, ShoppingRonda.count(ShoppingRonda.class));
        final TextView tempo = shopping.findViewById(R.id.tempo_vistoria);
        assertEquals(View.VISIBLE, tempo.getVisibility());
        // The wait proves the timer ticks past "0:00"; resetRonda then stops it so it cannot keep
        // posting after the test.
        waitFor("the round timer", () -> !"0:00".contentEquals(tempo.getText()));
        shopping.resetRonda();
    }

    @Test
    public void badCodesGoBackToTheMenuWithTheirMessage() {
        signedIn(3);
        ScanCodeActivity scan = open(ScanCodeActivity.class);
        // Each pair is a payload and its expected toast: an unknown store 99, a single field with
        // no commas, a non-numeric store id, and an unknown third field 3.
        String[][] cases = {
                {"99,A,1", "Loja inválida"},
                {"12", "QR Code mal formatado"},
                {"abc,A,1", "ID da loja formatado como STRING"},
                {"12,A,3", "Ação inválida"},
        };
        for (String[] c : cases) {
            scan.handleResult(new Result(c[0], null, null, BarcodeFormat.QR_CODE));
            // getNextStartedActivity removes the intent it returns, so each loop pass sees only
            // the activity started by its own scan.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(c[0], MainActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
        }
    }
}
