/*
 * Refreshes the store list whenever the selected survey type or the search text changes, querying
 * by the user's shopping, the type's id and the text. A tap fills Globals.vistoria with the store,
 * type, user and shopping, saves it and prepares its evidences. It then replaces this screen with
 * LojaAbasActivity, which reads the survey from Globals.
 */
package com.fenlevel.sbi.ui.stores;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenlevel.sbi.R;
import com.fenlevel.sbi.extras.Globals;
import com.fenlevel.sbi.models.Loja;
import com.fenlevel.sbi.models.TipoVistoria;
import com.fenlevel.sbi.models.Vistoria;
import com.fenlevel.sbi.ui.stores.adapters.LojasAdapter;
import com.fenlevel.sbi.ui.stores.surveys.LojaAbasActivity;

/**
 * New survey: pick the survey type and a store of that type (searched by name or number). The tap
 * creates the Vistoria in "CRIAÇÃO", sets up its evidences and opens the survey tabs.
 */
public class LojaNovaVistoriaActivity extends AppCompatActivity {

    private Toolbar mToolbar;
    private Spinner spTipoVistoria;
    private EditText etBusca;
    private ListView lvLojas;
    private TextView tvEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nova_vistoria);

        configView();
        addListerner();

        mToolbar.setTitle(R.string.nova_vistoria);
        mToolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The spinner also reports its first selection after layout, so the list may be loaded
        // twice at start; both loads give the same rows.
        refreshList();
    }

    private void configView() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        spTipoVistoria = (Spinner) findViewById(R.id.sp_tipo_vistoria);
        etBusca = (EditText) findViewById(R.id.et_busca);
        lvLojas = (ListView) findViewById(R.id.lv_lojas);
        tvEmpty = (TextView) findViewById(R.id.tvEmpty);

        // Lists every survey type in the local database; each entry shows the text that the type's
        // toString returns.
        ArrayAdapter<TipoVistoria> tipos = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, TipoVistoria.findAll());
        tipos.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spTipoVistoria.setAdapter(tipos);
        // The empty view shows while the list has no adapter or no rows, e.g. when no store
        // matches the search.
        lvLojas.setEmptyView(tvEmpty);
    }

    private void addListerner() {
        spTipoVistoria.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                refreshList();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        etBusca.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                refreshList();
            }
        });

        lvLojas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // LojasAdapter gives the store's id as the item id.
                novaVistoria(id);
            }
        });
    }

    private void refreshList() {
        TipoVistoria tipo = (TipoVistoria) spTipoVistoria.getSelectedItem();

        // With no survey types stored the spinner has no selection, so the list keeps no adapter
        // and only the empty view is seen.
        if (tipo == null) {
            return;
        }

        // A new adapter is built on each change instead of updating the old one.
        lvLojas.setAdapter(new LojasAdapter(this, Loja.findByShoppingWithSearch(Globals.usuario.shoppingId, tipo.getId(), etBusca.getText().toString())));
    }

    private void novaVistoria(long idLoja) {
        Globals.vistoria = new Vistoria();
        Globals.vistoria.idLoja = idLoja;
        // The type is read again at the tap; a tap can only come from a listed store, so a type is
        // selected then.
        Globals.vistoria.idTipoVistoria = ((TipoVistoria) spTipoVistoria.getSelectedItem()).getId();
        Globals.vistoria.idUsuario = Globals.usuario.getId();
        Globals.vistoria.idShopping = Globals.usuario.shoppingId;
        Globals.vistoria.status = "CRIAÇÃO";
        // Saving first gives the survey its database id; setupEvidencias runs only after that.
        Globals.vistoria.save();
        Globals.vistoria.setupEvidencias();

        startActivity(new Intent(this, LojaAbasActivity.class));
        // Finishing means Back from the survey tabs skips this picker.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return true;
    }
}
