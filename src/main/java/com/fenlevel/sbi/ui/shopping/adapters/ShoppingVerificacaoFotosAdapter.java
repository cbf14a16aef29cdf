/*
 * A RecyclerView adapter that shows one image per ShoppingVerificacaoFoto. The row layout is fixed
 * at construction: a resource of 0 selects the default item_foto layout, and any other value is
 * inflated as given. Each bind fetches the photo's bitmap through getFoto with the stored context.
 */
package com.fenlevel.sbi.ui.shopping.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenlevel.sbi.R;
import com.fenlevel.sbi.models.ShoppingVerificacaoFoto;

import java.util.List;

public class ShoppingVerificacaoFotosAdapter extends RecyclerView.Adapter<ShoppingVerificacaoFotosAdapter.ViewHolder> {

    List<ShoppingVerificacaoFoto> list;
    Context context;
    int resource;

    /**
     * This constructor sets resource to 0, so rows use the default item_foto layout.
     */
    public ShoppingVerificacaoFotosAdapter(Context context, List<ShoppingVerificacaoFoto> list) {
        this.resource = 0;
        this.list = list;
        this.context = context;
    }

    /**
     * The given layout must contain an ImageView with id foto, because the holder reads that view.
     */
    public ShoppingVerificacaoFotosAdapter(Context context, List<ShoppingVerificacaoFoto> list, int resource) {
        this.list = list;
        this.resource = resource;
        this.context = context;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        protected ImageView foto;
        public ViewHolder(View view) {
            super(view);
            foto = view.findViewById(R.id.foto);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        // Zero is never a valid Android resource id, so here it marks that no custom layout was
        // supplied.
        if (resource != 0) {
            // Inflating without attaching lets the parent provide layout params while RecyclerView
            // adds the view itself.
            view = LayoutInflater.from(parent.getContext())
                    .inflate(this.resource, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_foto, parent, false);
        }

        ViewHolder viewHolder = new ViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final ShoppingVerificacaoFoto shoppingVerificacaoFoto = list.get(position);
        // The bitmap is requested again on every bind. Nothing in this adapter caches it.
        holder.foto.setImageBitmap(shoppingVerificacaoFoto.getFoto(context));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
