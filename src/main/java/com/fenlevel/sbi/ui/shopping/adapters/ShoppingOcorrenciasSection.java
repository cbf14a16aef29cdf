/*
 * A sectioned-list section that shows one row per ShoppingOcorrencia. Each row shows the linked
 * recomendacao's description, a coloured status derived from the nova and resolvida flags, the
 * creation date, and a horizontal strip of photos from the latest verificacao. The strip uses a
 * nested ShoppingVerificacaoFotosAdapter with the mini photo layout, and that adapter is rebuilt
 * on each bind. Tapping a row opens ShoppingOcorrenciaFragment for the recomendacao id and the
 * ocorrencia id.
 */
package com.fenlevel.sbi.ui.shopping.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.fenlevel.sbi.R;
import com.fenlevel.sbi.extras.FragmentCall;
import com.fenlevel.sbi.extras.Globals;
import com.fenlevel.sbi.models.Recomendacao;
import com.fenlevel.sbi.models.ShoppingOcorrencia;
import com.fenlevel.sbi.models.ShoppingVerificacao;
import com.fenlevel.sbi.ui.shopping.ShoppingOcorrenciaFragment;

import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import java.util.List;

public class ShoppingOcorrenciasSection extends StatelessSection {
    private Context context;
    private List<ShoppingOcorrencia> dataList;
    private CharSequence title;
    private FragmentCall fragmentCall;

    /**
     * The list must hold ShoppingOcorrencia elements, because rows read its entries with that type
     * when they are bound.
     */
    public ShoppingOcorrenciasSection(Context context, List<?> data, CharSequence title, FragmentCall fragmentCall){
        super(R.layout.section_title, R.layout.item_shopping_ocorrencia);
        this.context = context;
        this.dataList = (List<ShoppingOcorrencia>) data;
        this.title = title;
        this.fragmentCall = fragmentCall;
    }

    /**
     * Only the reference is swapped. The section shows the new list once the adapter redraws.
     */
    public void setRevistorias(List<ShoppingOcorrencia> data) {
        this.dataList = data;
    }

    @Override
    public int getContentItemsTotal() {
        // The library sizes the section from this count, so an empty list gives no item rows.
        return this.dataList.size();
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        return new LocalViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
        super.onBindHeaderViewHolder(holder);

        TextView title = holder.itemView.findViewById(R.id.section_title);
        title.setText(this.title);
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final LocalViewHolder localViewHolder = (LocalViewHolder) holder;

        // Position is relative to this section, not to the whole adapter.
        final ShoppingOcorrencia shoppingOcorrencia = dataList.get(position);
        // The recomendacao is dereferenced directly, so every ocorrencia in the list must resolve
        // to one.
        final Recomendacao recomendacao = shoppingOcorrencia.recomendacao();

        localViewHolder.vRecomendacao.setText(recomendacao.descRecomendacao);

        // Nova is tested first, so an ocorrencia flagged both nova and resolvida shows as nova.
        // Pendente appears only when neither flag is set.
        if (shoppingOcorrencia.nova) {
            localViewHolder.vStatus.setText(context.getResources().getText(R.string.nova));
            localViewHolder.vStatus.setTextColor(ContextCompat.getColor(context, R.color.newProblem));
        } else if (shoppingOcorrencia.resolvida) {
            localViewHolder.vStatus.setText(context.getResources().getText(R.string.resolvida));
            localViewHolder.vStatus.setTextColor(ContextCompat.getColor(context, R.color.noProblem));
        } else {
            localViewHolder.vStatus.setText(context.getResources().getText(R.string.pendente));
            localViewHolder.vStatus.setTextColor(ContextCompat.getColor(context, R.color.hasProblem));
        }

        localViewHolder.vRecomendacao.setText(recomendacao.descRecomendacao);
        // The date is rendered with the shared Globals.dateOnlyFormater, so it uses the same
        // format as the app's other date-only texts.
        localViewHolder.vDataOcorrencia.setText(Globals.dateOnlyFormater.format(shoppingOcorrencia.createdAt));

        ShoppingVerificacao ultimaVerificacao = shoppingOcorrencia.ultimaVerificacao();
        // Only the latest verificacao's photos are shown. Rows without any verificacao get the
        // branch below.
        if (ultimaVerificacao != null) {
            // The mini layout is passed so these thumbnails do not use the photo adapter's default
            // item_foto layout.
            ShoppingVerificacaoFotosAdapter verificacaoFotosAdapter = new ShoppingVerificacaoFotosAdapter(this.context, ultimaVerificacao.shoppingVerificacaoFotos(), R.layout.item_foto_mini);

            // A fresh manager is made per bind, because a LayoutManager can belong to only one
            // RecyclerView and each row has its own strip.
            final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this.context);
            linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

            localViewHolder.vFotoRecyclerView.setLayoutManager(linearLayoutManager);
            // This tells the inner RecyclerView that changes to its adapter's contents do not
            // change its own size.
            localViewHolder.vFotoRecyclerView.setHasFixedSize(true);
            localViewHolder.vFotoRecyclerView.setAdapter(verificacaoFotosAdapter);
        } else {
            // A recycled holder must not keep the photos of another ocorrencia
            localViewHolder.vFotoRecyclerView.setAdapter(null);
        }

        localViewHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The screen receives both the recomendacao id and this ocorrencia's id.
                fragmentCall.replaceFragment(ShoppingOcorrenciaFragment.newInstance(shoppingOcorrencia.idRecomendacao, shoppingOcorrencia.getId()), "vertical");
            }
        });
    }

    /**
     * Caches the row's status, texts and photo strip from item_shopping_ocorrencia, so binding
     * reuses the lookups.
     */
    class LocalViewHolder extends RecyclerView.ViewHolder {

        private View rootView;
        private TextView vStatus;
        private TextView vRecomendacao;
        private TextView vDataOcorrencia;
        private RecyclerView vFotoRecyclerView;

        public LocalViewHolder(View view) {
            super(view);

            rootView = view;
            vStatus = view.findViewById(R.id.status);
            vRecomendacao = view.findViewById(R.id.recomendacao);
            vDataOcorrencia = view.findViewById(R.id.data_ocorrencia);
            vFotoRecyclerView = view.findViewById(R.id.foto_recycler_view);
        }
    }

}
