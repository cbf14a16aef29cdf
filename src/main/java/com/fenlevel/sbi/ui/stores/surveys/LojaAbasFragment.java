/*
 * Builds the tabbed survey view. There is one evidence tab per group matching the survey's
 * shopping, survey type and store category, and each tab carries its re-survey count as a badge. A
 * trailing save tab is added unless the status is "ENVIADA". The survey comes from the shared
 * Globals, and its id is saved in onSaveInstanceState so it can be reloaded from the database when
 * both globals are empty. refresh hands activity results to the page shown.
 */
package com.fenlevel.sbi.ui.stores.surveys;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenlevel.sbi.R;
import com.fenlevel.sbi.extras.Globals;
import com.fenlevel.sbi.extras.SlidingTabLayout;
import com.fenlevel.sbi.extras.TabAdapter;
import com.fenlevel.sbi.models.Grupo;
import com.fenlevel.sbi.models.Revistoria;
import com.fenlevel.sbi.models.Vistoria;
import com.fenlevel.sbi.ui.stores.LojaAbaSalvarFragment;

import java.util.List;

public class LojaAbasFragment extends Fragment {
    
    public ViewPager mViewPager;
    private SlidingTabLayout mSlidingTabLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (Globals.vistoria == null)
            Globals.vistoria = Globals.auxiliar;
        // A restored process has neither: the survey is read back by the id kept below.
        if (Globals.vistoria == null)
            Globals.vistoria = Vistoria.findById(savedInstanceState.getLong("idVistoria"));

        View v = inflater.inflate(R.layout.fragment_abas_genericas, container, false);

        mSlidingTabLayout = (SlidingTabLayout) v.findViewById(R.id.tabs);
        mViewPager = (ViewPager) v.findViewById(R.id.viewpagerTabs);

        TabAdapter adapter = new TabAdapter(getFragmentManager());

        // A survey whose idLoja is 0 or less has no store to read a category from, so category 0
        // goes to the group query.
        Long categoriaId = 0L;

        if (Globals.vistoria.idLoja > 0) {
            categoriaId = Globals.vistoria.getLoja().categoriaLoja().categoryId;
        }

        List<Grupo> gruposList = Grupo.findByShoppingTipoAndCategory(Globals.vistoria.idShopping, Globals.vistoria.idTipoVistoria, categoriaId);

        for (Grupo grupo : gruposList) {
            Number badgeNumber = Revistoria.countByLojaAndGrupo(Globals.vistoria.idLoja, grupo.getId());
            String badge = null;

            // A count of zero leaves the badge null, so the tab shows no badge instead of "0".
            if (badgeNumber.intValue() > 0)
                badge = badgeNumber.toString();

            adapter.addFrag(LojaAbaEvidenciasFragment.newInstance(grupo), grupo.nome, badge);
        }

        if (!Globals.vistoria.status.equals("ENVIADA"))
            adapter.addFrag(new LojaAbaSalvarFragment(), "Salvar", null);

        mViewPager.setAdapter(adapter);

        mSlidingTabLayout.setCustomTabView(R.layout.custom_tab, R.id.tab_title);
        mSlidingTabLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
        mSlidingTabLayout.setDistributeEvenly(true);
        mSlidingTabLayout.setSelectedIndicatorColors(ContextCompat.getColor(getActivity(), android.R.color.white));
        mSlidingTabLayout.setViewPager(mViewPager);

        return v;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("idVistoria", Globals.vistoria.getId());
    }

    public void refresh(int requestCode, int resultCode, Intent data) {
        // The tag is built from the pager's view id and the current position, so with position 2
        // it ends in ":2"; the fragment found under it receives the result.
        getFragmentManager().findFragmentByTag("android:switcher:"+R.id.viewpagerTabs+":"+ mViewPager.getCurrentItem()).onActivityResult(requestCode, resultCode, data);
    }
}
