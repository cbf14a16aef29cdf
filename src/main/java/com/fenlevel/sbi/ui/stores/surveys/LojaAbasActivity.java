/*
 * Hosts the survey tab screen. It keeps Globals.vistoria and Globals.auxiliar in step and sets up
 * the toolbar. It adds one LojaAbasFragment under the tag "mainFrag" unless the fragment manager
 * already holds one. The save menu action moves that fragment's pager to its last page, and
 * activity results are handed to the fragment, which forwards them to the visible tab.
 */
package com.fenlevel.sbi.ui.stores.surveys;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.fenlevel.sbi.R;
import com.fenlevel.sbi.extras.Globals;

public class LojaAbasActivity extends AppCompatActivity {

    private Fragment frag;
    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.container_main_tabs);

        configView();

        // Whichever global is set is copied into the other, so a survey missing from
        // Globals.vistoria comes back from auxiliar; if both are null, both stay null here.
        if (Globals.vistoria != null)
            Globals.auxiliar = Globals.vistoria;
        else
            Globals.vistoria = Globals.auxiliar;

        mToolbar.setTitle("Vistoria");
        mToolbar.setTitleTextColor(Color.WHITE);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FragmentManager fragmentManager = getSupportFragmentManager();

        // After recreation the fragment manager restores the earlier fragment under its tag, so a
        // new one is built only on first creation instead of stacking a second copy.
        frag = fragmentManager.findFragmentByTag("mainFrag");

        if (frag == null) {
            frag = new LojaAbasFragment();

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.rl_fragment_container, frag, "mainFrag");
            fragmentTransaction.commit();
        }
    }

    private void configView() {
        mToolbar = (Toolbar) findViewById(R.id.tb_main_detail);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_create, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_save:
                // For an unsent survey the last page is the "Salvar" tab; for a sent one it is the
                // last group tab. With 4 pages, pos is 3.
                int pos = ((LojaAbasFragment)frag).mViewPager.getAdapter().getCount() - 1;
                ((LojaAbasFragment)frag).mViewPager.setCurrentItem(pos);
                break;
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ((LojaAbasFragment)frag).refresh(requestCode, resultCode, data);
    }

}
