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
import com.fenlevel.sbi.models.CategoriaLoja;
import com.fenlevel.sbi.models.Category;

import java.util.List;

/**
 * Legend list: one row per CategoriaLoja, with the category name and a badge tinted in the
 * category color showing its initial.
 */
public class LegendsAdapter extends ArrayAdapter<CategoriaLoja> {
    public LegendsAdapter(Context context, List<CategoriaLoja> categorias) {
        super(context, 0, categorias);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        CategoriaLoja categoriaLoja = getItem(position);    
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // Inflating with a null parent means the layout_ params on the item root are not
            // applied.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_legenda, null);
        }
        // Lookup view for data population
        TextView tvNome = (TextView) convertView.findViewById(R.id.tv_nome);
        AppCompatTextView tvShape = (AppCompatTextView) convertView.findViewById(R.id.tv_category);
        // Populate the data into the template view using the data object

        Category category = categoriaLoja.category();
        tvNome.setText(category.nome);
        // The category name must be non-empty for charAt(0).
        tvShape.setText(String.valueOf(category.nome.charAt(0)));
        tvShape.setSupportBackgroundTintList(ColorStateList.valueOf(Color.parseColor(category.color)));
        // Return the completed view to render on screen
        return convertView;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when the list changes.
        return position;
    }
}
