/*
 * Runs the camera as a QR scanner and turns the scanned text into navigation. The scanner is
 * started in onResume, with this activity as its result handler, and stopped in onPause, so the
 * camera is only held while the activity is in front. handleResult splits the text into store id,
 * tab and survey type. Type 1 creates and saves a new survey in Globals and opens the store tabs.
 * Type 2 flags a round begun by QR and opens the shopping screen. Any other type or badly formed
 * text sends the user back to MainActivity with a toast.
 */
package com.fenlevel.sbi.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.fenlevel.sbi.extras.Globals;
import com.fenlevel.sbi.models.Vistoria;
import com.fenlevel.sbi.ui.shopping.menu.ShoppingActivity;
import com.fenlevel.sbi.ui.stores.surveys.LojaAbasActivity;
import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ScanCodeActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler{

    ZXingScannerView scannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scannerView = new ZXingScannerView(this);
        setContentView(scannerView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        scannerView.stopCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }

    private void backToMainMenuWithAMessage(String message){
        startActivity(new Intent(ScanCodeActivity.this,MainActivity.class));
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void handleResult(Result rawResult) {
        /**
         * Estrutura do texto do QR Code: [idloja,aba,idTipoVistoria]
         */
        String[] args = rawResult.getText().split(",");
        // For example, "12,A,1" gives idLoja 12, aba "A" and type 1. Fewer than three parts throws
        // ArrayIndexOutOfBoundsException, which is caught below, and any parts after the third are
        // ignored.
        try {
            long idLoja = Long.valueOf(args[0]);
            String aba = args[1];
            long idTipoVistoria = Long.valueOf(args[2]);
            if(idTipoVistoria == 1){ //VISTORIA

                // Always a new Vistoria, so a survey still held in Globals is not overwritten.
                Globals.vistoria = new Vistoria();

                Globals.vistoria.idLoja = idLoja;
                Globals.vistoria.idTipoVistoria = 1L;
                Globals.vistoria.aba = aba;
                Globals.vistoria.idUsuario = Globals.usuario.getId();
                Globals.vistoria.idShopping = Globals.usuario.shoppingId;
                Globals.vistoria.status = "CRIAÇÃO";
                // The survey is saved before setupEvidencias runs, so the catch below must delete
                // the saved record again to leave no stray survey behind.
                Globals.vistoria.save();
                try {
                    Globals.vistoria.setupEvidencias();
                    startActivity(new Intent(ScanCodeActivity.this, LojaAbasActivity.class));
                }catch (NullPointerException e){
                    Globals.vistoria.delete();
                    this.backToMainMenuWithAMessage("Loja inválida");
                }
            } else if (idTipoVistoria == 2){ //RONDAS
                // This flag stays set until ShoppingConcluirRondaFragment clears it, whether the
                // round is saved or discarded.
                Globals.rondaQRCode = true;
                startActivity(new Intent(ScanCodeActivity.this, ShoppingActivity.class));
            } else {
                this.backToMainMenuWithAMessage("Ação inválida");
            }
        } catch (ArrayIndexOutOfBoundsException aioobe){
            this.backToMainMenuWithAMessage("QR Code mal formatado");
        } catch (NumberFormatException nfe){
            // Either numeric field, the store id or the survey type, lands here when it does not
            // parse as a long.
            this.backToMainMenuWithAMessage("ID da loja formatado como STRING");
        }
    }
}
