package com.fenlevel.sbi.ui.stores.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenlevel.sbi.R;
import com.fenlevel.sbi.models.Category;
import com.fenlevel.sbi.models.Loja;

import java.util.List;

/**
 * Store list: each row shows name, location, number and a category badge.
 */
public class LojasAdapter extends ArrayAdapter<Loja> {
    public LojasAdapter(Context context, List<Loja> lojas) {
        super(context, 0, lojas);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        Loja loja = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // Passing parent with attachToRoot false applies the row's layout params and leaves
            // attaching to the list.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_loja, parent, false);
        }
        // Lookup view for data population
        TextView tvNomeLoja = (TextView) convertView.findViewById(R.id.tvNomeLoja);
        AppCompatTextView tvShape = (AppCompatTextView) convertView.findViewById(R.id.tv_category);
        TextView tvLocalLoja = (TextView) convertView.findViewById(R.id.tvLocalLoja);
        TextView tvCodLoja = (TextView) convertView.findViewById(R.id.tvCodLoja);
        // Populate the data into the template view using the data object

        Category category = loja.categoriaLoja().category();
        tvNomeLoja.setText(loja.nomeLoja);
        // The badge needs a non-empty category name and a color string Color.parseColor accepts.
        tvShape.setText(String.valueOf(category.nome.charAt(0)));
        tvShape.setSupportBackgroundTintList(ColorStateList.valueOf(Color.parseColor(category.color)));
        tvLocalLoja.setText(loja.local);
        tvCodLoja.setText(loja.numeroLoja);
        // Return the completed view to render on screen
        return convertView;
    }

    @Override
    public long getItemId(int position) {
        // Returns the store's record id rather than its position, so item-click ids identify the
        // store.
        Loja loja = getItem(position);
        return loja.getId();
    }

}
