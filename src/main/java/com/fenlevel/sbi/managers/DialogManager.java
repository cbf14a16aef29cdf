/*
 * Gathers the app's dialogs: a legend list built from CategoriaLoja rows, and a set of Portuguese
 * alerts and confirmations that forward to showAlert from the faiconandroid DialogManager. Two
 * methods act as guards on Globals.shoppingRonda. They return whether a round is in the expected
 * state and, when it is not, show an alert telling which button to press. The confirmation methods
 * hand the caller's listener to showAlert unchanged, together with the button labels, so the
 * caller decides what happens on the answer.
 */
package com.fenlevel.sbi.managers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.fenlevel.sbi.R;
import com.fenlevel.sbi.extras.Globals;
import com.fenlevel.sbi.models.CategoriaLoja;
import com.fenlevel.sbi.ui.stores.adapters.LegendsAdapter;

import java.util.List;

public class DialogManager {

    /**
     * Inflates dialog_legend and fills its list_legend ListView through LegendsAdapter. It then
     * shows the view in a dialog that cannot be cancelled by back or an outside touch, so the
     * Fechar button, which cancels it, is the only way out.
     */
    public static void showLegend(Context context, List<CategoriaLoja> categoriasLoja) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setCancelable(false);
        builder.setTitle("Legenda");

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with a null root, so no parent layout params apply and the attach flag has no
        // effect.
        View layout = inflater.inflate(R.layout.dialog_legend, null, true);

        ListView listLegend = (ListView) layout.findViewById(R.id.list_legend);
        listLegend.setAdapter(new LegendsAdapter(context, categoriasLoja));

        builder.setView(layout);

        builder.setPositiveButton("Fechar", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Returns true when no round is active, meaning shoppingRonda is null. Otherwise it warns the
     * user to finish the round and returns false, so a caller can block the move back to the main
     * menu.
     */
    public static boolean rondaFinalizada(Context context) {
        if (Globals.shoppingRonda == null) {
            return true;
        } else {
            com.fenlevel.faiconandroid.managers.DialogManager.showAlert(context, "Você está em Ronda!", "Finalize a ronda clicando no botão \"■\" antes de voltar para o menu principal!");
            return false;
        }
    }

    /**
     * The reverse check: true only while a round is active. Otherwise it alerts and returns false,
     * so a caller can refuse edits to the shopping outside a round.
     */
    public static boolean rondaAtiva(Context context) {
        if (Globals.shoppingRonda != null) {
            return true;
        } else {
            com.fenlevel.faiconandroid.managers.DialogManager.showAlert(context, "Você não está em uma Ronda!", "Inicie a ronda clicando no botão \"▶\" antes de realizar alguma alteração no shopping!");
            return false;
        }
    }

    public static void confirmaResolver(Context context, DialogInterface.OnClickListener listener) {
        com.fenlevel.faiconandroid.managers.DialogManager.showAlert(context, "Deseja resolver essa pendência?", "Você verificou que essa pêndencia foi resolvida e anexou uma foto da mesma?", "RESOLVER", "NÃO", listener);
    }

    public static void confirmaDescartar(Context context, DialogInterface.OnClickListener listener) {
        com.fenlevel.faiconandroid.managers.DialogManager.showAlert(context, "Deseja descartar essa ocorrência?", "Essa ocorrência ainda não foi enviada para o servidor, por isso você tem a opção de DESCARTAR, após o envio será possível apenas RESOLVER.", "DESCARTAR", "NÃO", listener);
    }

    public static void confirmaDescartarRonda(Context context, DialogInterface.OnClickListener listener) {
        com.fenlevel.faiconandroid.managers.DialogManager.showAlert(context, "Deseja descartar essa ronda?", "Você irá perder todas as alterações realizadas durante o período da Ronda!", "DESCARTAR", "NÃO", listener);
    }

    public static void alertaFoto(Context context) {
        com.fenlevel.faiconandroid.managers.DialogManager.showAlert(context, "Foto obrigatória!", "Para salvar ou resolver uma ocorrência uma fotografia é obrigatória!");
    }

    public static void alertaSemPendencias(Context context) {
        com.fenlevel.faiconandroid.managers.DialogManager.showAlert(context, "Seu shopping não tem pendências!", "Essa tela consolida as pêndencias em uma visão mais limpa e objetiva.");
    }

    public static void alertaPiso(Context context) {
        com.fenlevel.faiconandroid.managers.DialogManager.showAlert(context, "Piso obrigatório!", "Você realizou alterações nesse piso, ele não pode ser removido da Ronda!");
    }

}
