/*
 * Shows one ShoppingOcorrencia tied to a Recomendacao, either loaded by id or built new in memory,
 * and lets the user add camera photos, edit observations, and then save, resolve or discard it.
 * onCreateView first binds the views. carregaValores then loads or creates the occurrence, its
 * open ShoppingVerificacao and the photo list. setupRecyclerView hands that same list to the photo
 * strip, and addListerner wires the buttons. Photos arrive through onActivityResult, which appends
 * to the shared list. salvarTudo writes occurrence, verification and photos in that order, so each
 * child can take its parent's id.
 */
package com.fenlevel.sbi.ui.shopping;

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
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlevel.faiconandroid.utils.ExifUtils;
import com.fenlevel.sbi.R;
import com.fenlevel.sbi.extras.FragmentCall;
import com.fenlevel.sbi.extras.Globals;
import com.fenlevel.sbi.managers.DialogManager;
import com.fenlevel.sbi.models.Recomendacao;
import com.fenlevel.sbi.models.ShoppingOcorrencia;
import com.fenlevel.sbi.models.ShoppingVerificacao;
import com.fenlevel.sbi.models.ShoppingVerificacaoFoto;
import com.fenlevel.sbi.ui.shopping.adapters.ShoppingVerificacaoFotosAdapter;
import com.fenlevel.sbi.ui.shopping.adapters.ShoppingVerificacoesAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

public class ShoppingOcorrenciaFragment extends Fragment {

    /**
     * Bundle keys shared by newInstance, which writes them, and onCreate, which reads them back.
     */
    private static final String ID_RECOMENDACAO = "idRecomendacao";
    private static final String ID_SHOPPING_OCORRENCIA = "idShoppingOcorrencia";

    /**
     * Both ids come only from the arguments. An idShoppingOcorrencia of 0 or less makes
     * carregaValores build a new, unsaved occurrence instead of loading one.
     */
    private Long idRecomendacao;
    private Long idShoppingOcorrencia;

    private FragmentCall fragmentCall;

    private RecyclerView vFotoRecyclerView;
    private RecyclerView vVerificacaoRecyclerView;

    private Button vResolver;
    private Button vSalvar;
    private Button vDescartar;

    private TextView vGrupo;
    private TextView vRecomendacao;
    private TextView vDataOcorrencia;
    private TextView vUltimaVerificacao;
    private TextView vPiso;
    private TextView vSetor;
    private TextView vObservacoes;
    private TextView vStatus;

    private FloatingActionButton vAddFoto;

    private LinearLayout vMudarRecomendacao;

    private ImageView vMudarRecomendacaoIcone;

    /**
     * Working state filled by carregaValores and used by the listeners, salvarTudo and the photo
     * callback. The occurrence and verification stay in memory until salvarTudo saves them.
     */
    private ShoppingVerificacao shoppingVerificacao;
    private ShoppingOcorrencia shoppingOcorrencia;
    /**
     * This exact list instance is given to the photo adapter, so additions here appear on screen
     * once the adapter is notified.
     */
    private List<ShoppingVerificacaoFoto> shoppingVerificacaoFotos;

    public ShoppingOcorrenciaFragment() {
    }

    /**
     * Bundle.putLong takes a primitive, so both Long arguments are unboxed here and must be
     * non-null.
     */
    public static ShoppingOcorrenciaFragment newInstance(Long idRecomendacao, Long idShoppingOcorrencia) {
        ShoppingOcorrenciaFragment fragment = new ShoppingOcorrenciaFragment();
        Bundle args = new Bundle();
        args.putLong(ID_RECOMENDACAO, idRecomendacao);
        args.putLong(ID_SHOPPING_OCORRENCIA, idShoppingOcorrencia);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            idRecomendacao = getArguments().getLong(ID_RECOMENDACAO);
            idShoppingOcorrencia = getArguments().getLong(ID_SHOPPING_OCORRENCIA);
        }
    }

    /**
     * Reads shoppingOcorrencia, shoppingVerificacao and shoppingVerificacaoFotos, so it has to run
     * after carregaValores has set them.
     */
    private void addListerner(){

        vDescartar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogManager.confirmaDescartar(getContext(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Deletes the photos first, then the occurrence and the verification, and
                        // only then leaves the screen. Discard is visible only for an occurrence
                        // flagged nova.
                        for(ShoppingVerificacaoFoto shoppingVerificacaoFoto : shoppingVerificacaoFotos){
                            shoppingVerificacaoFoto.delete();
                        }
                        shoppingOcorrencia.delete();
                        shoppingVerificacao.delete();

                        getFragmentManager().popBackStack();
                    }
                });
            }
        });

        vResolver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resolve, save and add-photo all do nothing unless DialogManager.rondaAtiva
                // returns true.
                if(DialogManager.rondaAtiva(getContext())){
                    DialogManager.confirmaResolver(getContext(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The flags and timestamp are set before salvarTudo checks for photos.
                            // If it refuses, the values stay on the in-memory objects and are
                            // written by a later successful save.
                            shoppingOcorrencia.updatedAt = Calendar.getInstance().getTime();
                            shoppingOcorrencia.resolvida = true;
                            shoppingVerificacao.resolvida = true;
                            salvarTudo();
                        }
                    });
                }
            }
        });

        vSalvar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(DialogManager.rondaAtiva(getContext())){
                    shoppingOcorrencia.updatedAt = Calendar.getInstance().getTime();
                    salvarTudo();
                }
            }
        });

        vAddFoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(DialogManager.rondaAtiva(getContext())){
                    // Request code 0. The captured image comes back through onActivityResult.
                    EasyImage.openCamera(ShoppingOcorrenciaFragment.this, 0);
                }
            }
        });

        vMudarRecomendacao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

    }

    /**
     * Persists only when at least one photo is attached. Otherwise it shows the photo alert and
     * stays on screen.
     */
    private void salvarTudo() {

        if(shoppingVerificacaoFotos.size() > 0) {

            // Both records are stamped with the id of the round held in Globals.shoppingRonda.
            this.shoppingOcorrencia.idShoppingRonda = Globals.shoppingRonda.getId();
            this.shoppingOcorrencia.save();

            this.shoppingVerificacao.idShoppingRonda = Globals.shoppingRonda.getId();
            // The occurrence was saved just above, so getId now returns the id this verification
            // must point to. The photos below likewise need the verification saved first.
            this.shoppingVerificacao.idShoppingOcorrencia = this.shoppingOcorrencia.getId();
            this.shoppingVerificacao.observacao = vObservacoes.getText().toString();
            this.shoppingVerificacao.save();

            for (ShoppingVerificacaoFoto shoppingVerificacaoFoto : shoppingVerificacaoFotos) {
                shoppingVerificacaoFoto.idShoppingVerificacao = this.shoppingVerificacao.getId();
                shoppingVerificacaoFoto.save();
            }

            // Returns to the previous screen only after every record is saved.
            getFragmentManager().popBackStack();

        }else{
            DialogManager.alertaFoto(getContext());
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_shopping_ocorrencia, container, false);

        // All views must be bound before carregaValores, which writes to them right away.
        vGrupo = view.findViewById(R.id.grupo);
        vStatus = view.findViewById(R.id.status);
        vRecomendacao = view.findViewById(R.id.recomendacao);

        vResolver = view.findViewById(R.id.resolver);
        vSalvar = view.findViewById(R.id.salvar);
        vDescartar = view.findViewById(R.id.descartar);
        vDataOcorrencia = view.findViewById(R.id.data_ocorrencia);
        vUltimaVerificacao = view.findViewById(R.id.ultima_verificacao);

        vPiso = view.findViewById(R.id.piso);
        vSetor = view.findViewById(R.id.setor);

        vObservacoes = view.findViewById(R.id.observacoes);

        vAddFoto = view.findViewById(R.id.add_foto);

        vFotoRecyclerView = view.findViewById(R.id.foto_recycler_view);
        vVerificacaoRecyclerView = view.findViewById(R.id.verificacao_recycler_view);

        vMudarRecomendacao = view.findViewById(R.id.mudar_recomendacao);
        vMudarRecomendacaoIcone = view.findViewById(R.id.mudar_recomendacao_icone);

        // carregaValores must come first because it creates the photo list and the occurrence that
        // setupRecyclerView and addListerner use.
        carregaValores();
        setupRecyclerView();
        addListerner();

        return view;
    }

    private void setupRecyclerView() {
        // The adapter receives the shared list, which is how photos added in onImagesPicked reach
        // the strip.
        ShoppingVerificacaoFotosAdapter fotosAdapter = new ShoppingVerificacaoFotosAdapter(getContext(), shoppingVerificacaoFotos);
        LinearLayoutManager fotoLayoutManager = new LinearLayoutManager(getContext());
        fotoLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        vFotoRecyclerView.setLayoutManager(fotoLayoutManager);
        vFotoRecyclerView.setHasFixedSize(true);
        vFotoRecyclerView.setAdapter(fotosAdapter);

        // The history of verifications is shown only for an occurrence already stored, meaning one
        // with a non-null id. A new occurrence leaves this list without an adapter.
        if(shoppingOcorrencia.getId() != null){
            ShoppingVerificacoesAdapter verificacoesAdapter = new ShoppingVerificacoesAdapter(getContext(), shoppingOcorrencia.verificacoes());
            LinearLayoutManager verificacaoLayoutManager = new LinearLayoutManager(getContext());
            verificacaoLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            vVerificacaoRecyclerView.setLayoutManager(verificacaoLayoutManager);
            vVerificacaoRecyclerView.setAdapter(verificacoesAdapter);
        }

    }

    private void carregaValores() {
        // Loaded in both branches: it supplies group and description for display and, for a new
        // occurrence, its group and recommendation ids.
        Recomendacao recomendacao = Recomendacao.findById(idRecomendacao);
        // Discard starts hidden and is shown below only for an occurrence flagged nova.
        vDescartar.setVisibility(View.GONE);
        if(idShoppingOcorrencia > 0) {
            vResolver.setVisibility(View.VISIBLE);
            vMudarRecomendacaoIcone.setVisibility(View.GONE);

            shoppingOcorrencia = ShoppingOcorrencia.findById(idShoppingOcorrencia);

            // Nova is checked before resolvida, so an occurrence with both flags shows as nova.
            // Neither flag shows as pendente.
            if(shoppingOcorrencia.nova){
                vResolver.setVisibility(View.GONE);
                vDescartar.setVisibility(View.VISIBLE);
                vStatus.setText(getResources().getText(R.string.nova));
                vStatus.setTextColor(ContextCompat.getColor(getContext(), R.color.newProblem));
            }else if(shoppingOcorrencia.resolvida){
                vStatus.setText(getResources().getText(R.string.resolvida));
                vStatus.setTextColor(ContextCompat.getColor(getContext(), R.color.noProblem));
            }else{
                vStatus.setText(getResources().getText(R.string.pendente));
                vStatus.setTextColor(ContextCompat.getColor(getContext(), R.color.hasProblem));
            }

            // Reuses the verification still open on this occurrence. Without one,
            // shoppingVerificacao stays null and the block below creates a fresh one.
            if(shoppingOcorrencia.temVerificacaoEmAberto()){
                shoppingVerificacao = shoppingOcorrencia.verificacaoEmAberto();
            }

        }else{

            vResolver.setVisibility(View.GONE);
            vMudarRecomendacaoIcone.setVisibility(View.VISIBLE);

            shoppingOcorrencia = new ShoppingOcorrencia();
            shoppingOcorrencia.setup();
            shoppingOcorrencia.idGrupo = recomendacao.idGrupo;
            shoppingOcorrencia.idRecomendacao = recomendacao.getId();

            vStatus.setText(getResources().getText(R.string.nova));
            vStatus.setTextColor(ContextCompat.getColor(getContext(), R.color.newProblem));

        }

        // A null id means the verification was never saved, so it has no stored photos or
        // observation and starts with an empty list.
        if(shoppingVerificacao != null && shoppingVerificacao.getId() != null){
            shoppingVerificacaoFotos = shoppingVerificacao.shoppingVerificacaoFotos();
            vObservacoes.setText(shoppingVerificacao.observacao);
        }else{
            shoppingVerificacao = new ShoppingVerificacao();
            shoppingVerificacao.setup();
            shoppingVerificacaoFotos = new ArrayList<>();
        }

        vGrupo.setText(recomendacao.grupo().nome);
        vRecomendacao.setText(recomendacao.descRecomendacao);
        vDataOcorrencia.setText(Globals.dateOnlyFormater.format(shoppingOcorrencia.createdAt));

        // A null updatedAt, for example on a newly built occurrence that was never saved, shows
        // "---" instead of a date.
        if(shoppingOcorrencia.updatedAt != null) {
            vUltimaVerificacao.setText(Globals.dateOnlyFormater.format(shoppingOcorrencia.updatedAt));
        }else{
            vUltimaVerificacao.setText("---");
        }

        vPiso.setText(shoppingOcorrencia.piso().label());
        vSetor.setText(shoppingOcorrencia.setor().label());

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement FragmentCall, otherwise attaching fails with a
        // RuntimeException. The reference is dropped again in onDetach.
        if (context instanceof FragmentCall) {
            fragmentCall = (FragmentCall) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        fragmentCall = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        // EasyImage turns the camera result into the error or images callbacks below.
        EasyImage.handleActivityResult(requestCode, resultCode, intent, getActivity(), new DefaultCallback() {

            @Override
            public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
                Snackbar.make(vGrupo, "Foto não obtida.", Snackbar.LENGTH_SHORT).show();
            }

            @Override
            public void onImagesPicked(@NonNull List<File> imageFiles, EasyImage.ImageSource source, int type) {

                // Only the first returned file is used, which fits openCamera giving one photo.
                File image = imageFiles.get(0);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // BitmapFactory rounds inSampleSize down to a power of two, so 10 acts as 8. A
                // 4000×3000 photo decodes to 500×375.
                options.inSampleSize = 10;

                // The downsampled bitmap and its file path are passed to ExifUtils.rotateBitmap,
                // and its result is what gets stored.
                Bitmap bitmap = ExifUtils.rotateBitmap(image.getAbsolutePath(), BitmapFactory.decodeFile(image.getAbsolutePath(), options));

                ShoppingVerificacaoFoto verificacaoFoto = new ShoppingVerificacaoFoto();
                // The photo is held only in memory here. Its idShoppingVerificacao is set and it
                // is saved in salvarTudo.
                verificacaoFoto.setFoto(bitmap);

                shoppingVerificacaoFotos.add(verificacaoFoto);

                // The new item sits at the end. With three photos, size is 3, so position 2 is
                // inserted and scrolled to.
                vFotoRecyclerView.getAdapter().notifyItemInserted(shoppingVerificacaoFotos.size() - 1);
                vFotoRecyclerView.scrollToPosition(shoppingVerificacaoFotos.size() - 1);

            }

        });

    }

}
