/*
 * A sectioned-list section that shows a title header and one row per Recomendacao, with its
 * description. Tapping a row opens ShoppingOcorrenciaFragment for that recomendacao, with 0L
 * passed where ShoppingOcorrenciasSection passes an existing ocorrencia id. The library inflates
 * the header and item layouts given to the constructor and calls the count, holder and bind
 * methods.
 */
package com.fenlevel.sbi.ui.shopping.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.fenlevel.sbi.R;
import com.fenlevel.sbi.extras.FragmentCall;
import com.fenlevel.sbi.models.Recomendacao;
import com.fenlevel.sbi.ui.shopping.ShoppingOcorrenciaFragment;

import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import java.util.List;

public class ShoppingRecomendacoesSection extends StatelessSection {
    private Context context;
    private List<Recomendacao> dataList;
    private CharSequence title;
    private FragmentCall fragmentCall;

    /**
     * The list must hold Recomendacao elements, because rows read its entries with that type.
     */
    public ShoppingRecomendacoesSection(Context context, List<?> data, CharSequence title, FragmentCall fragmentCall){
        super(R.layout.section_title, R.layout.item_shopping_recomendacao);
        this.context = context;
        this.dataList = (List<Recomendacao>) data;
        this.title = title;
        this.fragmentCall = fragmentCall;
    }

    /**
     * Only the reference is replaced. The adapter must redraw for the change to appear.
     */
    public void setRevistorias(List<Recomendacao> data) {
        this.dataList = data;
    }

    @Override
    public int getContentItemsTotal() {
        // An empty list makes the section contribute no item rows.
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

        // Position is counted within this section, so index 0 is the first row after the header.
        final Recomendacao recomendacao = dataList.get(position);

        localViewHolder.tvFirstLine.setText(recomendacao.descRecomendacao);

        // The listener is replaced on every bind, so a recycled row always opens the recomendacao
        // it now shows.
        localViewHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    // The second argument is 0L here, not the id of an existing ocorrencia.
                    fragmentCall.replaceFragment(ShoppingOcorrenciaFragment.newInstance(recomendacao.getId(), 0L), "vertical");
            }
        });
    }

    /**
     * Maps the same view ids as the pisos and setores row holder, here over
     * item_shopping_recomendacao.
     */
    class LocalViewHolder extends RecyclerView.ViewHolder {

        private View rootView;
        private TextView tvFirstLine;
        private TextView tvSecondLine;
        private TextView tvBadge;

        public LocalViewHolder(View view) {
            super(view);

            rootView = view;
            tvFirstLine = view.findViewById(R.id.tv_first_line);
            tvSecondLine = view.findViewById(R.id.tv_second_line);
            tvBadge = view.findViewById(R.id.badge);
        }
    }

}
