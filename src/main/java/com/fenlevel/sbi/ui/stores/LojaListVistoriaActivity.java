/*
 * Lists surveys whose status is anything but "CRIAÇÃO". Normally these are the current user's;
 * when the switch is on, they are all surveys of the user's shopping, and the switch is shown only
 * to users with canSendAll. The list is rebuilt on every resume and every switch tap. Tapping a
 * row loads that survey into Globals.vistoria and opens LojaAbasActivity. The menu deletes the
 * selected surveys or clears the user's sent ones, and the floating button starts a new survey.
 */
package com.fenlevel.sbi.ui.stores;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlevel.faiconandroid.managers.DialogManager;
import com.fenlevel.sbi.R;
import com.fenlevel.sbi.extras.Globals;
import com.fenlevel.sbi.models.Vistoria;
import com.fenlevel.sbi.ui.stores.adapters.VistoriasAdapter;
import com.fenlevel.sbi.ui.stores.surveys.LojaAbasActivity;

import java.util.Iterator;
import java.util.List;

public class LojaListVistoriaActivity extends AppCompatActivity{
    public ListView lvVistorias;
    private FloatingActionButton novaVistoria;
    private Toolbar mToolbar;
    private VistoriasAdapter vsAdapter;
    private TextView tvEmpty;
    private SwitchCompat cbShowAll;

    /**
     * Taken from the adapter when the delete dialog opens, then read by the dialog's confirm
     * listener.
     */
    private List<Vistoria> vistoriasSelecionadas;
    private long[] idsSelecionados;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_vistorias);

        // configView finds the views, so it must run before addListerner and before the toolbar is
        // used.
        configView();
        addListerner();

        mToolbar.setTitle(R.string.vistorias);
        mToolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloading on each resume makes the list show status changes made in the survey screens
        // just closed.
        refreshList();
    }

    private void refreshList() {
          List<Vistoria> vistorias;

        // Users allowed to send all surveys may list every survey of the shopping
        if (cbShowAll.isChecked()){
            vistorias = Vistoria.findByShoppingAndStatusDif(Globals.usuario.shoppingId, "CRIAÇÃO");
        } else {
            vistorias = Globals.usuario.getVistoriasByStatusDif("CRIAÇÃO");
        }

        // A new adapter is made on every refresh, so any selection kept in the old adapter is
        // discarded.
        vsAdapter = new VistoriasAdapter(getApplicationContext(), vistorias);
        lvVistorias.setAdapter(vsAdapter);
        lvVistorias.setEmptyView(tvEmpty);
        lvVistorias.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row id the adapter reports is looked up as a Vistoria id and becomes the
                // shared survey that the next screen edits.
                Globals.vistoria = Vistoria.findById(id);
                startActivity(new Intent(LojaListVistoriaActivity.this, LojaAbasActivity.class));
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item returns true, including ones not handled here.
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.menuDeletar) {
            deleteDialog();
        } else if (id == R.id.menuLimpar) {
            limparDialog();
        }

        return true;
    }

    private void deleteDialog() {
        // An empty selection shows a snackbar instead of the dialog.
        vistoriasSelecionadas = vsAdapter.getSelecionadas();

        if (vistoriasSelecionadas.size() > 0) {
            DialogManager.showAlert(this, "ATENÇÃO!", "Você está prestes a excluir "+vistoriasSelecionadas.size()+" vistoria(s) NÃO ENVIADA(S), deseja continuar?", "EXCLUIR", "NÃO", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Vistoria vistoria;
                    // Deletes each selected survey one by one, then rebuilds the list from the
                    // database.
                    for (Iterator<Vistoria> iterator = vistoriasSelecionadas.iterator(); iterator.hasNext(); ) {
                        vistoria = iterator.next();
                        vistoria.delete();
                    }
                    refreshList();
                    // refreshList has just created a new adapter, so this notification goes to the
                    // fresh adapter.
                    vsAdapter.notifyDataSetChanged();
                }
            });
        } else {
            Snackbar.make(lvVistorias, "Nenhuma vistoria selecionada!", Snackbar.LENGTH_SHORT).show();
        }
    }

    private void limparDialog(){
        DialogManager.showAlert(this, "Limpar vistorias enviadas", "As vistorias ENVIADAS já estão salvas e seguras no servidor, essa função apenas libera espaço no aplicativo, deseja continuar?", "LIMPAR", "NÃO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Removes only the current user's surveys with status "ENVIADA", whatever the
                // switch shows.
                Vistoria.deleteByUserAndStatus(Globals.usuario.getId(), "ENVIADA");
                refreshList();
                vsAdapter.notifyDataSetChanged();
            }
        });
    }

    private void configView() {
        cbShowAll = (SwitchCompat) findViewById(R.id.cb_show_all);
        lvVistorias = (ListView) findViewById(R.id.lv_vistorias);
        mToolbar = (Toolbar) findViewById(R.id.tb_main_detail);
        tvEmpty = (TextView) findViewById(R.id.tvEmpty);

        novaVistoria = (FloatingActionButton) findViewById(R.id.nova_vistoria);

        // The switch is made visible only for users with canSendAll; for everyone else it keeps
        // the visibility set in the layout.
        if (Globals.usuario.canSendAll){
            cbShowAll.setVisibility(View.VISIBLE);
        }
    }

    private void addListerner() {
        novaVistoria.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LojaListVistoriaActivity.this, LojaNovaVistoriaActivity.class));
            }
        });

        // A click listener rather than a checked-change listener, so each tap rebuilds the list
        // from the new switch state.
        cbShowAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshList();
            }
        });
    }
}
