/*
 * Binds a list of Piso entries to rows that each show a label and a switch. Switch taps are
 * written back into the same Piso objects, so joinPisos can later build a comma-separated id list
 * from them. Entries marked desativado cannot be switched off: their switch is forced on, and a
 * tap shows DialogManager's floor alert instead of changing selecionado.
 */
package com.fenlevel.sbi.ui.stores.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenlevel.sbi.R;
import com.fenlevel.sbi.managers.DialogManager;
import com.fenlevel.sbi.models.Piso;

import java.util.ArrayList;
import java.util.List;

public class PisosAdapter extends RecyclerView.Adapter<PisosAdapter.ViewHolder> {

    /**
     * Held by reference, not copied, so changes to selecionado are also visible to whoever passed
     * the list in.
     */
    private List<Piso> list;
    private int resource = 0;
    private Context context;

    public PisosAdapter(Context context, List<Piso> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public PisosAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_piso, parent, false);
        // set the view's size, margins, paddings and layout parameters
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Piso piso = list.get(position);
        holder.vPiso.setText(piso.label());
        holder.vSelecionado.setChecked(piso.selecionado);
        // A click listener, unlike a checked-change listener, does not fire for the setChecked
        // calls made during binding, so only user taps update selecionado.
        holder.vSelecionado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (piso.desativado) {
                    DialogManager.alertaPiso(context);
                    // The tap has already flipped the switch off, so it is turned back on.
                    holder.vSelecionado.setChecked(true);
                } else {
                    piso.selecionado = holder.vSelecionado.isChecked();
                }
            }
        });

        // Forcing the switch on changes only the view; piso.selecionado keeps its stored value,
        // and joinPisos reads only that flag.
        if (piso.desativado) {
            holder.vSelecionado.setChecked(true);
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Collects the ids of selected entries in list order. For example, ids 3 and 7 selected give
     * "3,7", and none selected gives an empty string.
     */
    public String joinPisos() {
        List<String> s = new ArrayList<>();
        for (Piso piso : list) {
            if (piso.selecionado) {
                s.add(piso.getId().toString());
            }
        }
        return TextUtils.join(",", s);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        protected TextView vPiso;
        protected SwitchCompat vSelecionado;

        public ViewHolder(View itemView) {
            super(itemView);
            vPiso = (TextView) itemView.findViewById(R.id.piso);
            vSelecionado = (SwitchCompat) itemView.findViewById(R.id.selecionado);
        }
    }
}
