/*
 * Binds Vistoria records to ListView rows that show the store, its category badge, the inspector,
 * the status, the date and the duration, with a checkbox for selection. The selection lives in
 * each record's checked field rather than in the adapter. The checkbox listener writes it,
 * getIdsSelecionados and getSelecionadas read it back, and selecionarTodas sets it in bulk.
 * Records with status ENVIADA have their checkbox hidden and are left unselected by
 * selecionarTodas.
 */
package com.fenlevel.sbi.ui.stores.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fenlevel.faiconandroid.utils.DateTimeUtils;
import com.fenlevel.sbi.R;
import com.fenlevel.sbi.extras.Globals;
import com.fenlevel.sbi.models.Category;
import com.fenlevel.sbi.models.Loja;
import com.fenlevel.sbi.models.Vistoria;
import com.google.common.primitives.Longs;

import java.util.ArrayList;
import java.util.List;

public class VistoriasAdapter extends ArrayAdapter<Vistoria> {
    private Boolean showingAll;

    public VistoriasAdapter(Context context, List<Vistoria> items) {
        // The resource id is 0 because getView inflates item_vistoria itself instead of relying on
        // the default view of ArrayAdapter.
        super(context, 0, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Vistoria vistoria = getItem(position);
        final Loja loja = vistoria.getLoja();
        vistoria.getTipoVistoria();

        // A recycled row is reused as it is, so every view state below is set again on each call.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_vistoria, parent, false);
        }

        final CheckBox cbItem = (CheckBox) convertView.findViewById(R.id.cb_item_vistoria);
        TextView tvFirstLine = (TextView) convertView.findViewById(R.id.tv_first_line);
        TextView tvSecondLine = (TextView) convertView.findViewById(R.id.tv_second_line);
        TextView tvThirdLine = (TextView) convertView.findViewById(R.id.tv_third_line);
        TextView tvFirstRightLine = (TextView) convertView.findViewById(R.id.tv_first_right_line);
        TextView tvSecondRightLine = (TextView) convertView.findViewById(R.id.tv_second_right_line);
        TextView tvThirdRightLine = (TextView) convertView.findViewById(R.id.tv_third_right_line);
        AppCompatTextView tvCategory = (AppCompatTextView) convertView.findViewById(R.id.tv_category);

        tvSecondLine.setTextSize(11);

        tvFirstLine.setVisibility(View.VISIBLE);
        // String.replace removes every occurrence of the prefix; for example "DEPÓSITO CENTRAL"
        // becomes "CENTRAL".
        tvFirstLine.setText(loja.nomeLoja.replace("DEPÓSITO ", ""));

        tvCategory.setVisibility(View.VISIBLE);
        Category category = loja.categoriaLoja().category();
        String nomeCategoria = category.nome;
        // The badge shows only the first character of the category name, so an empty name would
        // throw. The tint comes from category.color, which Color.parseColor accepts in forms such
        // as #RRGGBB and rejects otherwise with an IllegalArgumentException.
        tvCategory.setText(String.valueOf(nomeCategoria.charAt(0)));
        tvCategory.setSupportBackgroundTintList(ColorStateList.valueOf(Color.parseColor(category.color)));

        tvSecondLine.setText(loja.local + " - " + loja.numeroLoja);

        tvThirdLine.setText(vistoria.getUsuario().name);
        tvFirstRightLine.setText(vistoria.status);
        tvSecondRightLine.setText(Globals.dateTimeFormater.format(vistoria.dtVistoria));
        tvThirdRightLine.setText(DateTimeUtils.diffInMinutesAndSeconds(vistoria.inicioVistoria, vistoria.fimVistoria));

        // Reset to visible first, so a recycled row that last held a sent inspection does not keep
        // its checkbox hidden.
        cbItem.setVisibility(View.VISIBLE);
        if (vistoria.status.equals("ENVIADA")) {
            cbItem.setVisibility(View.GONE);
        }

        cbItem.setChecked(vistoria.checked);

        // Toggles the model and then mirrors it on the box. The listener is replaced on each bind,
        // so it always refers to the row's current record.
        cbItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vistoria.checked = !vistoria.checked;
                cbItem.setChecked(vistoria.checked);
            }
        });
        return convertView;
    }

    /**
     * Walks every item in adapter order and collects the ids of the checked ones. Guava's
     * Longs.toArray unboxes them, which gives an empty array when nothing is checked.
     */
    public long[] getIdsSelecionados() {
        ArrayList<Long> ids = new ArrayList<>();
        for (int i = 0; i < this.getCount(); i++) {
            Vistoria vistoria = getItem(i);
            if (vistoria.checked) {
                ids.add(vistoria.getId());
            }
        }

        return Longs.toArray(ids);
    }

    public List<Vistoria> getSelecionadas() {
        List<Vistoria> vs = new ArrayList<>();
        for (int i = 0; i < this.getCount(); i++) {
            Vistoria vistoria = getItem(i);
            if (vistoria.checked) {
                vs.add(vistoria);
            }
        }

        return vs;
    }

    /**
     * Sent inspections are forced to unchecked whatever the argument is; notifyDataSetChanged then
     * redraws the checkboxes from the new values.
     */
    public void selecionarTodas(Boolean selecionar) {
        for (int i = 0; i < this.getCount(); i++) {
            Vistoria vistoria = getItem(i);
            if (vistoria.status.equals("ENVIADA")) {
                vistoria.checked = false;
            } else {
                vistoria.checked = selecionar;
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }
}
