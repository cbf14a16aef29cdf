/*
 * Finishes the round held in Globals.shoppingRonda. onCreateView lists the shopping's floors and
 * marks each floor that already has a verification in this round as selected and disabled. Saving
 * stamps the end time, stores the adapter's joined floor selection and the notes. Discarding,
 * after the user confirms, deletes the round along with its verifications, their photos and its
 * occurrences. Both paths clear Globals.rondaQRCode, call resetRonda on the host and pop the back
 * stack. The host must implement FragmentCall, or onAttach throws.
 */
package com.fenlevel.sbi.ui.shopping;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.fenlevel.sbi.R;
import com.fenlevel.sbi.extras.Globals;
import com.fenlevel.sbi.managers.DialogManager;
import com.fenlevel.sbi.models.Piso;
import com.fenlevel.sbi.models.ShoppingOcorrencia;
import com.fenlevel.sbi.models.ShoppingVerificacao;
import com.fenlevel.sbi.models.ShoppingVerificacaoFoto;
import com.fenlevel.sbi.ui.stores.adapters.PisosAdapter;

import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ShoppingConcluirRondaFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach; the save and discard paths call resetRonda on it.
     */
    private FragmentCall fragmentCall;
    private Button vSalvar, vDescartar;
    private EditText vObservacoes;

    private RecyclerView vRecyclerView;

    public ShoppingConcluirRondaFragment() {
        // Required empty public constructor
    }


    private void addListerner(){
        vSalvar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                salvarRonda();
            }
        });
        vDescartar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // descartarRonda only runs from the dialog's confirm callback, so a tap on this
                // button alone deletes nothing.
                DialogManager.confirmaDescartarRonda(getContext(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        descartarRonda();
                    }
                }
                );
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_shopping_concluir_ronda, container, false);
        vSalvar = (Button) view.findViewById(R.id.salvar);
        vDescartar = (Button) view.findViewById(R.id.descartar);
        vObservacoes = (EditText) view.findViewById(R.id.observacoes);
        vRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        List<Piso> pisos = Piso.findByShopping(Globals.usuario.shoppingId);
        // A set, so a floor with several verifications is counted only once.
        Set<Long> pisos_ids = new HashSet<Long>();

        List<ShoppingVerificacao> verificacoes = Globals.shoppingRonda.verificacoes();
        for(ShoppingVerificacao shoppingVerificacao : verificacoes){
            // A verification's floor is reached through its occurrence's idPiso.
            pisos_ids.add(shoppingVerificacao.shoppingOcorrencia().idPiso);
        }
        for(Piso piso : pisos){
            for (Long pisoId : pisos_ids) {
                // equals compares the Long values, where == would compare boxed references. For
                // verifications on floors 2, 2 and 5, the set is {2, 5}, and only those two floors
                // are marked.
                if(piso.getId().equals(pisoId)) {
                    piso.selecionado = true;
                    piso.desativado = true;
                }
            }
        }

        PisosAdapter pisosAdapter = new PisosAdapter(getContext(), pisos);

        LinearLayoutManager layoutManager
                = new LinearLayoutManager(getContext());
        vRecyclerView.setLayoutManager(layoutManager);
        vRecyclerView.setHasFixedSize(true);
        vRecyclerView.setAdapter(pisosAdapter);

        addListerner();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentCall) {
            fragmentCall = (FragmentCall) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    private void salvarRonda(){
        Globals.rondaQRCode = false;
        Globals.shoppingRonda.finalRonda = Calendar.getInstance().getTime();
        // joinPisos reads the adapter's current selection, which includes the floors marked in
        // onCreateView.
        Globals.shoppingRonda.pisos = ((PisosAdapter) vRecyclerView.getAdapter()).joinPisos();
        Globals.shoppingRonda.observacao = vObservacoes.getText().toString();
        Globals.shoppingRonda.save();
        // The round is saved before the host resets it and this fragment leaves the back stack.
        fragmentCall.resetRonda();
        getFragmentManager().popBackStack();
    }



    private void descartarRonda(){

        // Photos are deleted before their verification, verifications before the occurrences, and
        // the round itself last, so no child row outlives the row it belongs to.
        List<ShoppingVerificacao> verificacoes = Globals.shoppingRonda.verificacoes();
        List<ShoppingVerificacaoFoto> fotos_verificacoes;
        for(ShoppingVerificacao verificacao : verificacoes){
            fotos_verificacoes = verificacao.shoppingVerificacaoFotos();
            for(ShoppingVerificacaoFoto foto : fotos_verificacoes) {
                foto.delete();
            }
            verificacao.delete();
        }

        List<ShoppingOcorrencia> ocorrencias = Globals.shoppingRonda.ocorrencias();
        for(ShoppingOcorrencia ocorrencia : ocorrencias){
            ocorrencia.delete();
        }


        Globals.rondaQRCode = false;
        Globals.shoppingRonda.delete();
        fragmentCall.resetRonda();
        getFragmentManager().popBackStack();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference, so a detached fragment does not keep the activity.
        fragmentCall = null;
    }

    /**
     * The host's callback; resetRonda is called once after either saving or discarding the round.
     */
    public interface FragmentCall {
        String NONE = "none";
        String VERTICAL = "vertical";
        String HORIZONTAL = "horizontal";
        void resetRonda();
    }
}
