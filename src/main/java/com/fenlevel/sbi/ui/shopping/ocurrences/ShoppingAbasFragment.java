/*
 * Builds a tabbed pager with one ShoppingAbaFragment per group that
 * Grupo.findByShoppingTipoAndCategory returns for the logged-in user's shopping. Each tab title
 * carries the group name and, when the group has occurrences in the current sector, a count badge.
 * Before any counting, it makes sure Globals.currentSetor is set by restoring it from the sector
 * id in the arguments; the child tabs read that same global. The host activity must implement
 * FragmentCall.
 */
package com.fenlevel.sbi.ui.shopping.ocurrences;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenlevel.sbi.R;
import com.fenlevel.sbi.extras.FragmentCall;
import com.fenlevel.sbi.extras.Globals;
import com.fenlevel.sbi.extras.SlidingTabLayout;
import com.fenlevel.sbi.extras.TabAdapter;
import com.fenlevel.sbi.models.Grupo;
import com.fenlevel.sbi.models.Setor;
import com.fenlevel.sbi.models.ShoppingOcorrencia;

import java.util.List;

public class ShoppingAbasFragment extends Fragment {
    private static final String ID_SETOR = "idSetor";

    /**
     * Assigned in onCreateView, so it is null until the view exists.
     */
    public ViewPager mViewPager;

    private FragmentCall fragmentCall;
    private SlidingTabLayout mSlidingTabLayout;

    public ShoppingAbasFragment() {
    }

    /**
     * The sector id goes in the arguments, so that a restored process can read it back.
     */
    public static ShoppingAbasFragment newInstance(Long idSetor) {
        ShoppingAbasFragment fragment = new ShoppingAbasFragment();
        Bundle args = new Bundle();
        args.putLong(ID_SETOR, idSetor);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_abas_genericas, container, false);
        mSlidingTabLayout = (SlidingTabLayout) v.findViewById(R.id.tabs);
        mViewPager = (ViewPager) v.findViewById(R.id.viewpagerTabs);

        // The child fragment manager nests the tab fragments inside this fragment's lifecycle.
        TabAdapter adapter = new TabAdapter(getChildFragmentManager());
        // Globals.usuario must be set, because its shoppingId selects the groups.
        List<Grupo> grupos = Grupo.findByShoppingTipoAndCategory(Globals.usuario.shoppingId, 4l, 0l);
        // A restored process starts without the sector: it is read back from the arguments.
        if (Globals.currentSetor == null)
            Globals.currentSetor = Setor.findById(getArguments().getLong(ID_SETOR));

        for (Grupo grupo : grupos){
            // Counts the group's occurrences in the current sector. This needs the sector restored
            // just above, or getId would be called on null.
            Number count = ShoppingOcorrencia.countBySetorAndGrupo(Globals.currentSetor.getId(), grupo.getId(), 0);
            // A null string means no badge. For example, a count of 3 becomes "3", and a count of
            // 0 leaves null.
            String countStr = null;

            // Tabs only show a badge when the group has occurrences
            if (count.intValue()>0){
                countStr = count.toString();
            }

            // Tabs appear in the order the groups were returned, and each tab gets its group id
            // through newInstance.
            adapter.addFrag(ShoppingAbaFragment.newInstance(grupo.getId()), grupo.nome, countStr);
        }

        mViewPager.setAdapter(adapter);

        mSlidingTabLayout.setCustomTabView(R.layout.custom_tab, R.id.tab_title);
        mSlidingTabLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
        mSlidingTabLayout.setDistributeEvenly(true);
        mSlidingTabLayout.setSelectedIndicatorColors(ContextCompat.getColor(getActivity(), android.R.color.white));

        // The tab strip is linked last, after the pager already has its adapter with every tab
        // added.
        mSlidingTabLayout.setViewPager(mViewPager);

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement FragmentCall throws a RuntimeException.
        if (context instanceof FragmentCall) {
            fragmentCall = (FragmentCall)context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        fragmentCall = null;
    }
}
