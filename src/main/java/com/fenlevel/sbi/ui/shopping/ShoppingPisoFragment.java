/*
 * Lists the floors (Piso) of the current user's shopping in a single section of a sectioned
 * RecyclerView, or shows an explanatory message when there are none. onCreateView clears
 * Globals.currentPiso, binds the views and then builds the list in setupRecyclerView. The host's
 * FragmentCall, captured in onAttach, is handed to the section.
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
import com.fenlevel.sbi.ui.shopping.adapters.PisosSetoresSection;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

import java.util.List;

public class ShoppingPisoFragment extends Fragment {

    /**
     * Generic argument keys. The two values are stored in onCreate but not read elsewhere in this
     * class.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Set in onAttach, which runs before onCreateView, so it is available when setupRecyclerView
     * builds the section. It is cleared in onDetach.
     */
    private FragmentCall fragmentCall;

    private RecyclerView recyclerView;

    List<Piso> pisos;

    LinearLayout mensagemGrupo;

    TextView mensagem;
    TextView mensagemDetalhe;

    private PisosSetoresSection pisosSetoresSection;

    public ShoppingPisoFragment() {
    }

    public static ShoppingPisoFragment newInstance(String param1, String param2) {
        ShoppingPisoFragment fragment = new ShoppingPisoFragment();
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

        // Clears any previously chosen floor each time this list is shown.
        Globals.currentPiso = null;

        // Same shared layout as the sector list, with a RecyclerView plus a message group for the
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
        // Floors are looked up by the logged-in user's shoppingId, so Globals.usuario must be set
        // before this screen is shown.
        pisos = Piso.findByShopping(Globals.usuario.shoppingId);

        // With no floors the message group is shown and the list gets no adapter. The detail text
        // has its {URL} placeholder replaced by Globals.BASE_URL.
        if(pisos.isEmpty()){

            mensagemGrupo.setVisibility(View.VISIBLE);

            mensagem.setText(getResources().getText(R.string.nenhum_piso));
            mensagemDetalhe.setText(getResources().getText(R.string.nenhum_piso_porque).toString().replace("{URL}", Globals.BASE_URL));

        }else{
            mensagemGrupo.setVisibility(View.GONE);

            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            // The divider follows the layout manager's orientation, vertical by default.
            DividerItemDecoration itemDecoration = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());

            recyclerView.setLayoutManager(layoutManager);
            recyclerView.addItemDecoration(itemDecoration);

            final SectionedRecyclerViewAdapter sectionedAdapter = new SectionedRecyclerViewAdapter();

            // The section receives the floors, the pisos title and the host callback. It is
            // registered under the key "pisos" in a fresh adapter.
            pisosSetoresSection = new PisosSetoresSection(getActivity(), pisos, getResources().getText(R.string.pisos), fragmentCall);
            sectionedAdapter.addSection("pisos", pisosSetoresSection);

            recyclerView.setAdapter(sectionedAdapter);

        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement FragmentCall throws, so the section never
        // gets a null callback.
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
