/*
 * A RecyclerView adapter that lists ShoppingVerificacao entries. Each row shows the creation date
 * and time, the user's name or a fallback, and the observacao, which is hidden when blank. Each
 * row also has a horizontal strip of that verificacao's photos. The strip is filled by a
 * ShoppingVerificacaoFotosAdapter built on every bind with its default full-size item_foto layout.
 */
package com.fenlevel.sbi.ui.shopping.adapters;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenlevel.sbi.R;
import com.fenlevel.sbi.extras.Globals;
import com.fenlevel.sbi.models.ShoppingVerificacao;
import com.fenlevel.sbi.models.Usuario;

import java.util.List;

public class ShoppingVerificacoesAdapter extends RecyclerView.Adapter<ShoppingVerificacoesAdapter.ViewHolder> {

    private Context context;
    List<ShoppingVerificacao> list;

    public ShoppingVerificacoesAdapter(Context context, List<ShoppingVerificacao> list) {
        this.context = context;
        this.list = list;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        protected TextView vDataCriacao;
        protected TextView vUsuario;
        protected TextView vObservacoes;
        protected RecyclerView vFotoRecyclerView;

        public ViewHolder(View view) {
            super(view);
            vDataCriacao = view.findViewById(R.id.data_criacao);
            vUsuario = view.findViewById(R.id.usuario);
            vObservacoes = view.findViewById(R.id.observacoes);
            vFotoRecyclerView = view.findViewById(R.id.foto_recycler_view);
        }
    }

    @Override
    public ShoppingVerificacoesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_shopping_verificacao, parent, false);

        ViewHolder viewHolder = new ViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ShoppingVerificacoesAdapter.ViewHolder holder, int position) {
        final ShoppingVerificacao shoppingVerificacao = list.get(position);

        // This uses the shared date-time formatter, unlike the ocorrencia rows, which show only
        // the date.
        holder.vDataCriacao.setText(Globals.dateTimeFormater.format(shoppingVerificacao.createdAt));

        final Usuario usuario = shoppingVerificacao.usuario();

        // When no user resolves for the verificacao, the fixed text "Indisponível" is shown
        // instead of a name.
        if (usuario != null) {
            holder.vUsuario.setText(usuario.name);
        } else {
            holder.vUsuario.setText("Indisponível");
        }

        // A null observacao and an empty one are treated alike. VISIBLE is set again in the else
        // branch because a recycled holder may have been hidden by an earlier row.
        if (shoppingVerificacao.observacao == null || shoppingVerificacao.observacao.isEmpty()) {
            holder.vObservacoes.setVisibility(View.GONE);
        } else {
            holder.vObservacoes.setVisibility(View.VISIBLE);
            holder.vObservacoes.setText(shoppingVerificacao.observacao);
        }

        // The two-argument constructor leaves resource at 0, so these photos use item_foto rather
        // than the mini layout.
        final ShoppingVerificacaoFotosAdapter verificacaoFotosAdapter = new ShoppingVerificacaoFotosAdapter(this.context, shoppingVerificacao.shoppingVerificacaoFotos());

        // A new manager is needed per row, since one LayoutManager cannot be attached to several
        // RecyclerViews.
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this.context);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        // The layout manager, fixed size and adapter are set on each bind, so a recycled strip
        // always shows this verificacao's photos.
        holder.vFotoRecyclerView.setLayoutManager(linearLayoutManager);
        holder.vFotoRecyclerView.setHasFixedSize(true);
        holder.vFotoRecyclerView.setAdapter(verificacaoFotosAdapter);
    }

    @Override
    public int getItemCount() {
        // An empty list yields no rows.
        return list.size();
    }
}
