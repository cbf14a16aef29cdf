/*
 * Lists the sectors (Setor) of the current floor in one section of a sectioned RecyclerView, or
 * shows a message when that floor has none. It reads the floor from Globals.currentPiso and falls
 * back to loading it by the id passed as param1. onCreateView binds the views and calls
 * setupRecyclerView, which hands the host's FragmentCall to the section.
 */
package com.fenlevel.sbi.ui.shopping;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlevel.sbi.R;
import com.fenlevel.sbi.extras.FragmentCall;
import com.fenlevel.sbi.extras.Globals;
import com.fenlevel.sbi.models.Piso;
import com.fenlevel.sbi.models.Setor;
import com.fenlevel.sbi.ui.shopping.adapters.PisosSetoresSection;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

import java.util.List;

public class ShoppingSetorFragment extends Fragment {

    /**
     * Argument keys for newInstance and onCreate. Only param1 is used, as the floor id for the
     * fallback lookup.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * mParam1 must hold a numeric id whenever Globals.currentPiso is null, because Long.valueOf
     * throws NumberFormatException on a null or non-numeric string.
     */
    private String mParam1;
    private String mParam2;

    /**
     * Captured in onAttach, which runs before onCreateView, so it is set when the section is
     * built. It is cleared in onDetach.
     */
    private FragmentCall fragmentCall;

    private RecyclerView recyclerView;

    List<Setor> setores;

    LinearLayout mensagemGrupo;

    TextView mensagem;
    TextView mensagemDetalhe;

    private PisosSetoresSection pisosSetoresSection;

    public ShoppingSetorFragment() {
    }

    public static ShoppingSetorFragment newInstance(String param1, String param2) {
        ShoppingSetorFragment fragment = new ShoppingSetorFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Same shared layout as the floor list, with a RecyclerView plus a message group for the
        // empty case.
        View view = inflater.inflate(R.layout.fragment_recycler, container, false);

        recyclerView = view.findViewById(R.id.recycler_view);
        mensagemGrupo = view.findViewById(R.id.mensagem_grupo);
        mensagem = view.findViewById(R.id.mensagem);
        mensagemDetalhe = view.findViewById(R.id.mensagem_detalhe);

        addListerner();
        setupRecyclerView();

        return view;
    }

    private void addListerner(){

        recyclerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

    }

    private void setupRecyclerView() {
        // ShoppingPisoFragment clears Globals.currentPiso whenever its own view is created, and a
        // restored process starts without it: the floor is then read back from param1, its id.
        if (Globals.currentPiso == null)
            Globals.currentPiso = Piso.findById(Long.valueOf(mParam1));
        // Sectors come from whichever Piso is current after the fallback above.
        setores = Globals.currentPiso.setores();

        // With no sectors the message group is shown and the list gets no adapter. The {URL}
        // placeholder in the detail text becomes Globals.BASE_URL.
        if(setores.isEmpty()){

            mensagemGrupo.setVisibility(View.VISIBLE);

            mensagem.setText(getResources().getText(R.string.nenhum_setor));
            mensagemDetalhe.setText(getResources().getText(R.string.nenhum_setor_porque).toString().replace("{URL}", Globals.BASE_URL));

        }else{
            mensagemGrupo.setVisibility(View.GONE);

            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            // The divider follows the layout manager's orientation, vertical by default.
            DividerItemDecoration itemDecoration = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());

            recyclerView.setLayoutManager(layoutManager);
            recyclerView.addItemDecoration(itemDecoration);

            final SectionedRecyclerViewAdapter sectionedAdapter = new SectionedRecyclerViewAdapter();

            // The same PisosSetoresSection class used for floors is given the sectors and the
            // setores title here, and is registered under "setores".
            pisosSetoresSection = new PisosSetoresSection(getActivity(), setores, getResources().getText(R.string.setores), fragmentCall);
            sectionedAdapter.addSection("setores", pisosSetoresSection);

            recyclerView.setAdapter(sectionedAdapter);

        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement FragmentCall throws, so the section never
        // receives a null callback.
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
