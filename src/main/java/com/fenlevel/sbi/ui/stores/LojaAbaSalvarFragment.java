/*
 * Final tab of a survey form: it shows the survey photo, the observation text and two checkboxes
 * ("survey not possible", "no photo"), all held in the shared Globals.vistoria. Every onPause
 * writes the form back into that object and saves it. The Finalizar button runs a chain of checks
 * and, when they pass (after a confirmation if older occurrences are still unverified),
 * confirmSave marks the survey as not sent and closes the activity. A photo taken with EasyImage
 * comes back through onActivityResult and replaces the survey photo. Globals.vistoria must be set
 * before the view is created.
 */
package com.fenlevel.sbi.ui.stores;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlevel.faiconandroid.managers.DialogManager;
import com.fenlevel.faiconandroid.utils.ExifUtils;
import com.fenlevel.faiconandroid.utils.ImageUtils;
import com.fenlevel.sbi.R;
import com.fenlevel.sbi.extras.Globals;
import com.fenlevel.sbi.models.Recomendacao;
import com.fenlevel.sbi.models.Revistoria;
import com.fenlevel.sbi.models.ShoppingOcorrencia;
import com.fenlevel.sbi.models.ShoppingVerificacaoFoto;
import com.fenlevel.sbi.models.Vistoria;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

public class LojaAbaSalvarFragment extends Fragment {
    /**
     * Shows the survey photo and also serves as the anchor view for the error snackbar.
     */
    ImageView evidenciaImagem;
    private RecyclerView vVerificacaoRecyclerView;
    private RecyclerView vFotoRecyclerView;
    private List<Recomendacao> listFoto;
    private ShoppingOcorrencia shoppingOcorrencia;
    private Vistoria vistorias;
    private FloatingActionButton vAddFoto;
    private TextView vGrupo;
    private List<ShoppingVerificacaoFoto> shoppingVerificacaoFotos;
    private int contFor;
    private String imgArray;
    private JSONObject jsonImg;
    int ids;
    private String data;
    private Button btFinalizar;
    private static final String ID_RECOMENDACAO = "idRecomendacao";
    private static final String ID_SHOPPING_OCORRENCIA = "idShoppingOcorrencia";
    private Long idRecomendacao;
    private Long idShoppingOcorrencia;
    ImageView imageView;
    private EditText etObs;
    private CheckBox cbSemFoto;
    private CheckBox cbProibida;
    private Context context;
    String img;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_loja_aba_salvar, container, false);

        etObs = (EditText) v.findViewById(R.id.etObservacoes);
        btFinalizar = (Button) v.findViewById(R.id.bt_finalizar);

        cbSemFoto = (CheckBox) v.findViewById(R.id.cbSemFoto);
        cbProibida = (CheckBox) v.findViewById(R.id.cbProibida);

        vAddFoto = (FloatingActionButton) v.findViewById(R.id.add_foto);
        vFotoRecyclerView = (RecyclerView) v.findViewById(R.id.foto_recycler_view);
        evidenciaImagem = (ImageView) v.findViewById(R.id.evidencia_imagem);
        vGrupo = (TextView) v.findViewById(R.id.grupo);

        // An existing photo is drawn with rounded corners of radius 20; otherwise a placeholder
        // icon is shown.
        if(Globals.vistoria.imagem != null){
            evidenciaImagem.setImageBitmap(ImageUtils.getRoundedCornerBitmap(Globals.vistoria.imagem, 20));
        }else{
            evidenciaImagem.setImageResource(R.drawable.ic_picture);
        }

        vAddFoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The type value 1 is passed back to the EasyImage callbacks as their type
                // argument.
                EasyImage.openCamera(getActivity(), 1);
            }
        });

        // These helpers use the views found above, so they must run after every findViewById.
        addListerner();
        atualizaData();
        setupViews();
        return v;
    }

    /**
     * Builds a timestamp in the form "yyyy/MM/dd - HH:mm:ss" and fills the form from
     * Globals.vistoria. A checkbox is ticked only when its stored flag is exactly "0"; null or any
     * other value leaves it unticked.
     */
    private void atualizaData() {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm:ss");

        data = sdf.format(date) + " - " + timeFormatter.format(date);

        etObs.setText(Globals.vistoria.observacao);

        if (Globals.vistoria.vistoriaPermitida != null && Globals.vistoria.vistoriaPermitida.equals("0")){
            cbProibida.setChecked(true);
        }

        if (Globals.vistoria.fotoPermitida != null && Globals.vistoria.fotoPermitida.equals("0")){
            cbSemFoto.setChecked(true);
        }
    }


    @Override
    public void onPause() {
        super.onPause();

        // "1" means allowed, "0" means the survey/photo could not be done
        Globals.vistoria.observacao = etObs.getText().toString();
        Globals.vistoria.vistoriaPermitida = "1";
        Globals.vistoria.fotoPermitida = "1";

        if (cbProibida.isChecked()){
            Globals.vistoria.vistoriaPermitida = "0";
        }

        if (cbSemFoto.isChecked()){
            Globals.vistoria.fotoPermitida = "0";
        }

        // The end time is overwritten on each pause, so the last pause before saving sets it.
        Globals.vistoria.fimVistoria = Calendar.getInstance().getTime();
        Globals.vistoria.save();
    }

    private void addListerner() {
        btFinalizar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the form into the survey again, just as onPause does, so the checks below
                // see what is on screen now rather than what was last saved.
                Globals.vistoria.observacao = etObs.getText().toString();
                Globals.vistoria.vistoriaPermitida = "1";
                Globals.vistoria.fotoPermitida = "1";

                if (cbProibida.isChecked()){
                    Globals.vistoria.vistoriaPermitida = "0";
                }

                if (cbSemFoto.isChecked()){
                    Globals.vistoria.fotoPermitida = "0";
                }

                // The checks run in order, and the first one that fails shows an alert and stops
                // without saving. For example, ticking "not possible" with an empty observation
                // triggers the first alert. The third check applies only when the survey was
                // possible and there is no filled evidence and no re-survey to send. The fourth
                // applies only while photos are allowed.
                if (Globals.vistoria.vistoriaPermitida.equals("0") && Globals.vistoria.observacao.length() == 0){
                    DialogManager.showAlert(getActivity(), "Atenção!", "Explique por que a vistoria não pôde ser realizada.");
                } else if (Globals.vistoria.fotoPermitida.equals("0") && Globals.vistoria.observacao.length() == 0) {
                    DialogManager.showAlert(getActivity(), "Atenção!", "Explique por que não foi possível fotografar.");
                } else if (Globals.vistoria.getEvidenciasPreenchidas().size()==0 && Globals.vistoria.getLoja().countRevistoriasForSend() == 0 && Globals.vistoria.vistoriaPermitida.equals("1")) {
                    DialogManager.showAlert(getActivity(), "Atenção!", "Nenhuma ocorrência ou foto foi selecionada e nenhum item foi resolvido ou atualizado, caso não seja possível realizar a vistoria, marque a opção 'Não foi possível realizar a vistoria' e explique o motivo na observação.");
                } else if (Globals.vistoria.getEvidenciasSemFoto().size()>0 && Globals.vistoria.fotoPermitida.equals("1")) {
                    DialogManager.showAlert(getActivity(), "Ocorrências sem foto foram encontradas!", "Insira uma foto em cada ocorrência, caso não seja possível fografar, marque a opção 'Não foi possível fotografar' e explique o motivo na observação.");
                } else {
                    // Counts the earlier occurrences of this store that are still unverified. With
                    // 2, the plural string is chosen for a quantity of 2, and the user must
                    // confirm before saving.
                    Long naoVerificadas = Revistoria.countByLojaNaoVerificadas(Globals.vistoria.idLoja);

                    if (naoVerificadas > 0) {
                        // confirmSave runs only through the listener given to this dialog, so the
                        // survey is saved only if the user confirms.
                        DialogManager.showAlert(getActivity(), "Ocorrências não verificados foram encontrados!", "Essa vistoria irá exibir "+getResources().getQuantityString(R.plurals.ocorrencias, naoVerificadas.intValue(), naoVerificadas.intValue())+" de vistorias anteriores. Tem certeza que deseja salvar essa vistoria?", "Sim", "Não", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                confirmSave();
                            }
                        });
                    } else {
                        confirmSave();
                    }
                }
            }
        });
    }

    @Override
    public void onAttach(Context contexto) {
        // Keeps the host context in a field before the superclass handles the attach.
        context = contexto;
        super.onAttach(contexto);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        EasyImage.handleActivityResult(requestCode, resultCode, data, getActivity(), new DefaultCallback() {
            @Override
            public void onImagePickerError(@NonNull Exception e, @NonNull EasyImage.ImageSource source, int type) {
                Snackbar.make(evidenciaImagem, "Foto não obtida.", Snackbar.LENGTH_SHORT).show();
            }

            @Override
            public void onImagesPicked(@NonNull List<File> imageFiles, EasyImage.ImageSource source, int type) {
                // Only the first picked file is used.
                File file = imageFiles.get(0);
                Bitmap bitmap = null;
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes at reduced size so a full camera photo is not loaded whole. The decoder
                // may round 10 down to a power of two, so 8.
                options.inSampleSize = 10;

                bitmap = ExifUtils.rotateBitmap(file.getAbsolutePath(),BitmapFactory.decodeFile(file.getAbsolutePath(), options));

                Globals.vistoria.setFoto(bitmap);

                evidenciaImagem.setVisibility(View.VISIBLE);
                evidenciaImagem.setImageBitmap(bitmap);
                // Refreshes the cached imagem from the saved photo, so onCreateView shows the new
                // picture the next time the view is built.
                Globals.vistoria.imagem = Globals.vistoria.getImagem();
            }
        });
    }


    /**
     * Adjusts the re-surveys before saving, then stores the status "NÃO ENVIADA" and the survey
     * date. Because that status differs from "CRIAÇÃO", the survey then shows in
     * LojaListVistoriaActivity. Finishing the activity also pauses this fragment, so onPause saves
     * once more with the same form values.
     */
    private void confirmSave() {
        Globals.vistoria.adjustRevistorias();

        Globals.vistoria.status = "NÃO ENVIADA";
        Globals.vistoria.dtVistoria = Calendar.getInstance().getTime();
        Globals.vistoria.save();

        getActivity().finish();
    }

    private void setupViews() {
    }
}
