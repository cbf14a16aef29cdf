/*
 * A section of a sectioned RecyclerView that shows a title header and one row per RecyclerItem,
 * with the item's label and a badge for its pending count. The section is used for two kinds of
 * list, and the shared Globals.currentPiso decides which one a tap belongs to. Tapping while no
 * piso is chosen stores that Piso and opens ShoppingSetorFragment. Tapping after a piso is chosen
 * stores the Setor and opens ShoppingAbasFragment. The library inflates the two layouts given to
 * the constructor and calls the count, holder and bind methods below.
 */
package com.fenlevel.sbi.ui.shopping.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.fenlevel.sbi.R;
import com.fenlevel.sbi.extras.FragmentCall;
import com.fenlevel.sbi.extras.Globals;
import com.fenlevel.sbi.extras.RecyclerItem;
import com.fenlevel.sbi.models.Piso;
import com.fenlevel.sbi.models.Setor;
import com.fenlevel.sbi.ui.shopping.ShoppingSetorFragment;
import com.fenlevel.sbi.ui.shopping.ocurrences.ShoppingAbasFragment;

import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import java.util.List;

public class PisosSetoresSection extends StatelessSection {
    private Context context;
    private List<RecyclerItem> dataList;
    private CharSequence title;
    private FragmentCall fragmentCall;

    /**
     * The list must hold RecyclerItem elements, because rows read its entries as RecyclerItem when
     * they are bound.
     */
    public PisosSetoresSection(Context context, List<?> data, CharSequence title, FragmentCall fragmentCall){
        // The first layout is the header, which onBindHeaderViewHolder fills. The second is each
        // row, whose inflated view reaches getItemViewHolder.
        super(R.layout.section_title, R.layout.item_piso_setor);
        this.context = context;
        this.dataList = (List<RecyclerItem>) data;
        this.title = title;
        this.fragmentCall = fragmentCall;
    }

    /**
     * Only the reference is swapped here. Rows already on screen change only when the adapter is
     * told to redraw.
     */
    public void setRevistorias(List<RecyclerItem> data) {
        this.dataList = data;
    }

    @Override
    public int getContentItemsTotal() {
        // The library uses this count to size the section, so an empty list gives no item rows.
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

        // Position is counted within this section, so the first row after the header reads index
        // 0.
        final RecyclerItem recyclerItem = dataList.get(position);

        localViewHolder.tvFirstLine.setText(recyclerItem.label());

        Long countPendencias = recyclerItem.countPendencias();

        // Only a positive count shows the badge. For example, 3 shows "3", while 0 hides it.
        if (countPendencias > 0) {
            localViewHolder.tvBadge.setVisibility(View.VISIBLE);
            localViewHolder.tvBadge.setText(countPendencias.toString());
        } else {
            // Holders are recycled, so the badge must be hidden explicitly or a previous row's
            // badge would stay visible.
            localViewHolder.tvBadge.setVisibility(View.GONE);
        }

        // A new listener is set on every bind, replacing the recycled view's old one, so each tap
        // acts on the item bound now.
        localViewHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a chosen piso the list shows pisos; otherwise it shows the setores of that piso
                if(Globals.currentPiso == null){
                    // The piso is stored globally before the fragment is replaced. While it stays
                    // set, taps in this section take the else branch.
                    Globals.currentPiso = Piso.findById(recyclerItem.getId());
                    // The setor screen receives the id as a String and null as its second
                    // argument.
                    fragmentCall.replaceFragment(ShoppingSetorFragment.newInstance(recyclerItem.getId().toString(), null), "horizontal");
                }else{
                    // The chosen setor is stored globally before the abas screen opens with the
                    // same id as a Long.
                    Globals.currentSetor = Setor.findById(recyclerItem.getId());
                    fragmentCall.replaceFragment(ShoppingAbasFragment.newInstance(recyclerItem.getId()), "vertical");
                }
            }
        });
    }

    /**
     * Looks up the row's views once per inflated layout, so binding does not search the view tree
     * each time.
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
