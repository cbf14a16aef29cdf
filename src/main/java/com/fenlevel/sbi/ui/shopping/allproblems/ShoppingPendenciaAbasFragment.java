package com.fenlevel.sbi.ui.shopping.allproblems;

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
import com.fenlevel.sbi.models.Piso;

import java.util.List;

/**
 * Tab pager with one tab per floor of the user's shopping that has pending occurrences. Each tab
 * shows that floor's count.
 */
public class ShoppingPendenciaAbasFragment extends Fragment {

    public ViewPager mViewPager;
    private SlidingTabLayout mSlidingTabLayout;
    private FragmentCall fragmentCall;

    public ShoppingPendenciaAbasFragment()
    {
        // Required empty public constructor
    }

    // The onCreateView method is called when Fragment should create its View object hierarchy,
    // either dynamically or via XML layout inflation.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_abas_genericas, container, false);

        // Get the tabs and the ViewPager from the layout
        mSlidingTabLayout = view.findViewById(R.id.tabs);
        mViewPager = view.findViewById(R.id.viewpagerTabs);

        // Pages use the child fragment manager, so they belong to this fragment and are removed
        // with it.
        TabAdapter mAdapter = new TabAdapter(getChildFragmentManager());

        // One tab per floor that has pending issues
        List<Piso> pisos = Piso.findByShopping(Globals.usuario.shoppingId);
        Number pendenciaQtd;
        for (Piso piso:
             pisos) {
            // intValue compares the count whatever boxed Number type countPendencias returns.
            pendenciaQtd = piso.countPendencias();
            // Floors with zero pendings get no tab. If no floor qualifies, the pager is empty.
            if(pendenciaQtd.intValue() > 0){
                String pendencia =pendenciaQtd.toString();
                mAdapter.addFrag(ShoppingPendenciaAbaFragment.newInstance(piso.getId()),
                        piso.nomePiso,pendencia);
            }
        }

        // set the pagerAdapter for the pager
        mViewPager.setAdapter(mAdapter);

        // Tabs bound to the view pager
        mSlidingTabLayout.setCustomTabView(R.layout.custom_tab, R.id.tab_title);
        mSlidingTabLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
        mSlidingTabLayout.setDistributeEvenly(true);
        mSlidingTabLayout.setSelectedIndicatorColors(ContextCompat.getColor(getActivity(), android.R.color.white));
        // Called after the pager has its adapter and the custom tab view is set, so tabs are built
        // from the filled adapter.
        mSlidingTabLayout.setViewPager(mViewPager);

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

    @Override
    public void onDetach() {
        super.onDetach();
        fragmentCall = null;
    }
}
