/*
 * Shows the pending occurrences of one floor as a single list grouped by sector. newInstance puts
 * the floor id into the arguments, onCreate reads it back, and onCreateView then builds the list.
 * It loads the floor's sectors, queries each sector's occurrences and adds a section only for
 * sectors that have some. The host activity must implement FragmentCall, because onAttach stores
 * it and every section receives it.
 */
package com.fenlevel.sbi.ui.shopping.allproblems;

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
import com.fenlevel.sbi.models.Setor;
import com.fenlevel.sbi.models.ShoppingOcorrencia;
import com.fenlevel.sbi.ui.shopping.adapters.ShoppingOcorrenciasSection;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

import java.util.List;

public class ShoppingPendenciaAbaFragment extends Fragment
{

    private RecyclerView recyclerView;
    private FragmentCall fragmentCall;

    /**
     * Key that newInstance writes the floor id under and onCreate reads it from.
     */
    private static final String ID_PISO = "idPiso";

    private Long idPiso;

    /**
     * Sectors of the floor, reloaded each time the view is created.
     */
    List<Setor> setores;

    /**
     * Use this factory instead of the constructor, so the floor id sits in the arguments Bundle,
     * which the framework restores when it recreates the fragment.
     */
    public static ShoppingPendenciaAbaFragment newInstance(Long idPiso) {
        ShoppingPendenciaAbaFragment fragment = new ShoppingPendenciaAbaFragment();
        Bundle args = new Bundle();
        args.putLong(ID_PISO, idPiso);
        fragment.setArguments(args);
        return fragment;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            idPiso = getArguments().getLong(ID_PISO);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recycler, container, false);
        recyclerView = view.findViewById(R.id.recycler_view);
        addListerner();
        // setupRecyclerView uses the recyclerView found just above, so it must run after
        // findViewById.
        setupRecyclerView();
        return view;
    }

    private void addListerner(){
        recyclerView.setOnClickListener(new View.OnClickListener() {
                @Override
            public void onClick(View view) {
            }
        });
    }

    private void setupRecyclerView(){
        setores = Setor.findByPiso(idPiso);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), linearLayoutManager.getOrientation());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addItemDecoration(dividerItemDecoration);
        SectionedRecyclerViewAdapter sectionAdapter = new SectionedRecyclerViewAdapter();

        for (Setor setor:
             setores) {
            // Each sector costs one occurrence query, so a floor with many sectors means many
            // queries here.
            List<ShoppingOcorrencia> shoppingOcorrenciaList = ShoppingOcorrencia.findBySetor(setor.getId());
            // Sectors with no occurrences get no section, so a floor whose sectors are all empty
            // shows an empty list.
            if (shoppingOcorrenciaList.size()>0){
                // fragmentCall is already set here because the framework runs onAttach before
                // onCreateView.
                ShoppingOcorrenciasSection shoppingOcorrenciaSection = new ShoppingOcorrenciasSection(getActivity(),shoppingOcorrenciaList,setor.label(),fragmentCall);
                // Each section is tagged with its sector id as text, giving one section per
                // sector.
                sectionAdapter.addSection(setor.getId().toString(), shoppingOcorrenciaSection);
            }
        }

        recyclerView.setAdapter(sectionAdapter);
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

    @Override
    public void onDetach() {
        super.onDetach();
        fragmentCall = null;
    }
}
