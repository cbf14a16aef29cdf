/*
 * Shows one group's items for the current sector as a single scrolling list with two sections:
 * occurrences (only when there are any) and the group's recommendations. The group id comes in
 * through the fragment arguments, and the sector comes from Globals.currentSetor, which must be
 * set before the view is built. The host activity must implement FragmentCall; its reference is
 * taken in onAttach and handed to both list sections when the view is created.
 */
package com.fenlevel.sbi.ui.shopping.ocurrences;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenlevel.sbi.R;
import com.fenlevel.sbi.extras.FragmentCall;
import com.fenlevel.sbi.extras.Globals;
import com.fenlevel.sbi.models.Grupo;
import com.fenlevel.sbi.models.Recomendacao;
import com.fenlevel.sbi.models.ShoppingOcorrencia;
import com.fenlevel.sbi.ui.shopping.adapters.ShoppingOcorrenciasSection;
import com.fenlevel.sbi.ui.shopping.adapters.ShoppingRecomendacoesSection;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

import java.util.List;

public class ShoppingAbaFragment extends Fragment {
    /**
     * Argument key under which newInstance stores the group id and onCreate reads it back.
     */
    private static final String ID_GRUPO = "idGrupo";
    /**
     * Stays null when the fragment has no arguments; otherwise it holds the id read in onCreate
     * and is used by both lookups in setupRecyclerView.
     */
    private Long idGrupo;
    /**
     * Set in onAttach and cleared in onDetach, so it is non-null while the view is being built and
     * can be passed to the sections.
     */
    private FragmentCall fragmentCall;
    List<ShoppingOcorrencia> shoppingOcorrencias;
    List<Recomendacao> recomendacoes;

    private ShoppingOcorrenciasSection shoppingOcorrenciaSection;
    private ShoppingRecomendacoesSection recomendacoesSection;

    private RecyclerView recyclerView;

    public ShoppingAbaFragment() {
    }

    /**
     * idGrupo must not be null, because Bundle.putLong takes a primitive and the Long is unboxed.
     * Keeping it in the arguments lets a fragment recreated by the framework get the same group
     * back in onCreate.
     */
    public static ShoppingAbaFragment newInstance(Long idGrupo) {
        ShoppingAbaFragment fragment = new ShoppingAbaFragment();
        Bundle args = new Bundle();
        args.putLong(ID_GRUPO, idGrupo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null){
            idGrupo = getArguments().getLong(ID_GRUPO);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_recycler, container, false);
        recyclerView = (RecyclerView)v.findViewById(R.id.recycler_view);

        // Both helpers use the recyclerView field, so the view must be looked up first.
        addListerner();
        setupRecyclerView();

        return v;
    }

    private void addListerner() {
        recyclerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }


    private void setupRecyclerView() {
        // The lists are queried again each time the view is created, so they reflect the current
        // database. Globals.currentSetor must be non-null here; the parent tab fragment restores
        // it before creating these tabs.
        shoppingOcorrencias = ShoppingOcorrencia.findBySetorAndGrupo(Globals.currentSetor.getId(), idGrupo);
        // The result of Grupo.findById is used directly, so the group id must exist in the
        // database.
        recomendacoes = Grupo.findById(idGrupo).getRecomendacoes();


        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // The divider follows the layout manager's orientation, which is vertical for a default
        // LinearLayoutManager.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(dividerItemDecoration);

        SectionedRecyclerViewAdapter sectionAdapter = new SectionedRecyclerViewAdapter();

        // The occurrences section is only shown when there is something to list
        if (shoppingOcorrencias.size()>0){
            shoppingOcorrenciaSection = new ShoppingOcorrenciasSection(getActivity(), shoppingOcorrencias, getResources().getText(R.string.ocorrencias), fragmentCall);
            sectionAdapter.addSection("shoppingOcorrencias", shoppingOcorrenciaSection);
        }

        // Unlike the occurrences, the recommendations section is always added, even when its list
        // is empty. Each section is registered under its own tag in the adapter.
        recomendacoesSection = new ShoppingRecomendacoesSection(getActivity(), recomendacoes, getResources().getText(R.string.recomendacoes), fragmentCall);
        sectionAdapter.addSection("recomendacaoes", recomendacoesSection);


        recyclerView.setAdapter(sectionAdapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement FragmentCall, or attaching fails at once with a
        // RuntimeException.
        if (context instanceof FragmentCall) {
            fragmentCall = (FragmentCall)context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so a detached fragment no longer points at its activity.
        fragmentCall = null;
    }
}
