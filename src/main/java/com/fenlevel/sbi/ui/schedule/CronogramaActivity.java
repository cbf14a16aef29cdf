/*
 * Shows, in one section titled with lojas_vencidas, the stores that Loja.findForReview returns for
 * the user's shopping and the search text. The list is rebuilt from the database on each resume
 * and filtered in place on every edit of the search box. The options menu shows the legend of the
 * shopping's store categories. Globals.usuario must be set before this screen opens.
 */
package com.fenlevel.sbi.ui.schedule;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.fenlevel.sbi.R;
import com.fenlevel.sbi.extras.Globals;
import com.fenlevel.sbi.managers.DialogManager;
import com.fenlevel.sbi.models.CategoriaLoja;
import com.fenlevel.sbi.models.Loja;
import com.fenlevel.sbi.ui.stores.adapters.RevistoriaLojasSection;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

/**
 * Schedule: the stores whose solution deadline has passed, searched by name or number. A tap on
 * a store starts a survey of it (see RevistoriaLojasSection).
 */
public class CronogramaActivity extends AppCompatActivity {

    private Toolbar mToolbar;
    private EditText etBusca;
    private RecyclerView recyclerView;
    private RevistoriaLojasSection revistoriaLojasSection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cronograma);

        configView();
        // The watcher uses revistoriaLojasSection, which is first created in onResume, so it
        // relies on no edit reaching the search box before the first resume.
        addListerner();

        mToolbar.setTitle(R.string.cronograma);
        mToolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(mToolbar);
        // The up arrow is handled in onOptionsItemSelected, where it only finishes this screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilt on every resume, so the counts follow the surveys made from here.
        setupRecyclerView();
    }

    private void configView() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        etBusca = (EditText) findViewById(R.id.et_busca);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Uses the layout manager's vertical orientation, so a divider is drawn between rows.
        recyclerView.addItemDecoration(new DividerItemDecoration(this, layoutManager.getOrientation()));
    }

    private void setupRecyclerView() {
        SectionedRecyclerViewAdapter sectionAdapter = new SectionedRecyclerViewAdapter();
        // The current search text is passed, so a screen returning from a survey keeps its filter.
        revistoriaLojasSection = new RevistoriaLojasSection(this, Loja.findForReview(Globals.usuario.shoppingId, etBusca.getText().toString()), getResources().getText(R.string.lojas_vencidas));
        // The section is registered under the tag "lojas" in a new adapter, which replaces the one
        // from the previous resume.
        sectionAdapter.addSection("lojas", revistoriaLojasSection);
        recyclerView.setAdapter(sectionAdapter);
    }

    private void addListerner() {
        etBusca.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each keystroke runs a new query with the whole current text and swaps the list
                // inside the same section object.
                revistoriaLojasSection.setRevistorias(Loja.findForReview(Globals.usuario.shoppingId, s.toString()));
                // The whole adapter is redrawn, since the number of rows may change in any way.
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_cronograma, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.action_legend) {
            // The legend lists only the categories of the user's shopping.
            DialogManager.showLegend(this, CategoriaLoja.findByShopping(Globals.usuario.shoppingId));
        }

        return true;
    }
}
