/*
 * Supplies one section of a sectioned RecyclerView: a header with the given title and one row per
 * Loja that summarises its follow-up inspections. Each bind runs four count queries on the Loja
 * and derives the rest from them. It then builds an overdue/on-time sentence, a verification label
 * with a colour tint, the solution deadline and a category badge. A row click fills the shared
 * Globals.vistoria with that store, the current user and the shopping, saves it, prepares
 * evidences and opens LojaAbasActivity. Because the constructor replaces Globals.vistoria, every
 * row click in this section reuses the object created then.
 */
package com.fenlevel.sbi.ui.stores.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.fenlevel.sbi.R;
import com.fenlevel.sbi.extras.Globals;
import com.fenlevel.sbi.models.Category;
import com.fenlevel.sbi.models.Loja;
import com.fenlevel.sbi.models.Vistoria;
import com.fenlevel.sbi.ui.stores.surveys.LojaAbasActivity;

import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import java.util.List;

public class RevistoriaLojasSection extends StatelessSection {

    private Context context;
    private CharSequence title;
    private List<Loja> lojas;

    public RevistoriaLojasSection(Context context, List<Loja> lojas, CharSequence title) {
        super(R.layout.section_title, R.layout.item_revistoria_loja);
        this.context = context;
        this.lojas = lojas;
        this.title = title;
        // Overwrites the app-wide Vistoria with a fresh one; row clicks then fill and save this
        // instance.
        Globals.vistoria = new Vistoria();
    }

    /**
     * Swaps only the list reference read by getContentItemsTotal and onBindItemViewHolder; nothing
     * here triggers a redraw.
     */
    public void setRevistorias(List<Loja> list) {
        this.lojas = list;
    }

    @Override
    public int getContentItemsTotal() {
        return lojas.size();
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        return new RevistoriaLojasViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
        super.onBindHeaderViewHolder(holder);

        View itemView = holder.itemView;
        final TextView tvTitle = (TextView) itemView.findViewById(R.id.section_title);
        tvTitle.setText(title);
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {

        final RevistoriaLojasViewHolder itemHolder = (RevistoriaLojasViewHolder) holder;

        final Loja loja = lojas.get(position);

        // The four base counts are queried again on every bind of the row.
        Long total = loja.countRevistorias();
        Long nao_verificada = loja.countRevistoriasNaoVerificadas();
        Long vencido = loja.countRevistoriasVencidas();
        Long vencido_nao_verificado = loja.countRevistoriasVencidasNaoVerificadas();
        // Worked example: total 5, unverified 2, overdue 3 and overdue-unverified 1 give verified
        // 3, overdue-verified 2 and on-time 2.
        Long verificada = total - nao_verificada;
        Long vencido_verificado = vencido - vencido_nao_verificado;
        Long aPrazo = total - vencido;

        itemHolder.tvFirstLine.setText(loja.nomeLoja);
        itemHolder.tvSecondLine.setText(loja.local + " - " + loja.numeroLoja);
        // desc joins the overdue plural and the on-time plural with " e ". A zero count leaves its
        // part out, and when both are zero the line stays empty.
        String desc = "";
        if (vencido > 0)
            desc += context.getResources().getQuantityString(R.plurals.vencida, vencido.intValue(), vencido.intValue());

        if (aPrazo > 0) {
            if (!desc.isEmpty()) {
                desc += " e ";
            }
            desc += context.getResources().getQuantityString(R.plurals.noprazo, aPrazo.intValue(), aPrazo.intValue());
        }

        itemHolder.tvThirdLine.setText(desc);

        // Compared through intValue because == on boxed Long values checks identity. A store with
        // no follow-ups has total equal to unverified (0 = 0), so it shows NENHUMA VERIFICADA.
        if (total.intValue() == nao_verificada.intValue()) {
            itemHolder.tvFirstRightLine.setText("NENHUMA VERIFICADA");
        } else if (nao_verificada.intValue() == 0) {
            itemHolder.tvFirstRightLine.setText("TODAS VERIFICADAS");
        } else {
            itemHolder.tvFirstRightLine.setText(context.getResources().getQuantityString(R.plurals.verificada, verificada.intValue(), verificada.intValue()));
        }

        // The tint depends only on overdue items. None unverified gives colorOk, some verified and
        // some not gives colorWarning, and all unverified gives colorProblem. For example, overdue
        // 3 with 1 unverified is a warning, and overdue 2 with 2 unverified is a problem.
        if (vencido_nao_verificado.longValue() == 0) {
            itemHolder.tvFirstRightLine.setSupportBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorOk)));
        } else if (vencido_verificado > 0) {
            itemHolder.tvFirstRightLine.setSupportBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorWarning)));
        } else {
            itemHolder.tvFirstRightLine.setSupportBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorProblem)));
        }

        // A store without a solution deadline shows a dash instead of a date.
        if (loja.solutionDeadline != null) {
            itemHolder.tvSecondRightLine.setText(Globals.dateOnlyFormater.format(loja.solutionDeadline));
        } else {
            itemHolder.tvSecondRightLine.setText("-");
        }

        Category category = loja.categoriaLoja().category();
        itemHolder.tvCategory.setText(String.valueOf(category.nome.charAt(0)));
        itemHolder.tvCategory.setSupportBackgroundTintList(ColorStateList.valueOf(Color.parseColor(category.color)));

        // The fields are set before save, so the stored Vistoria carries the store, inspection
        // type, user, shopping and status CRIAÇÃO. setupEvidencias runs after the save, and the
        // activity is started last.
        itemHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Globals.vistoria.idLoja = loja.getId();
                Globals.vistoria.idTipoVistoria = loja.idTipoVistoria;
                Globals.vistoria.idUsuario = Globals.usuario.getId();
                Globals.vistoria.idShopping = Globals.usuario.shoppingId;
                Globals.vistoria.status = "CRIAÇÃO";
                Globals.vistoria.save();
                Globals.vistoria.setupEvidencias();
                Intent intent = new Intent(context, LojaAbasActivity.class);
                context.startActivity(intent);
            }
        });
    }

    private void newVistoria() {
        Globals.vistoria.idUsuario = Globals.usuario.getId();
        Globals.vistoria.idShopping = Globals.usuario.shoppingId;
        Globals.vistoria.status = "CRIAÇÃO";
        Globals.vistoria.save();
        Globals.vistoria.setupEvidencias();
        Intent intent = new Intent(context, LojaAbasActivity.class);
        context.startActivity(intent);
    }

    /**
     * Looks up the row views once per holder; tvFirstRightLine is an AppCompatTextView because its
     * background tint is set on every bind.
     */
    class RevistoriaLojasViewHolder extends RecyclerView.ViewHolder {

        private View rootView;
        private TextView tvFirstLine, tvSecondLine, tvThirdLine, tvSecondRightLine;
        private AppCompatTextView tvCategory, tvFirstRightLine;

        public RevistoriaLojasViewHolder(View view) {
            super(view);

            rootView = view;

            tvFirstLine = (TextView) view.findViewById(R.id.tv_first_line);
            tvSecondLine = (TextView) view.findViewById(R.id.tv_second_line);
            tvThirdLine = (TextView) view.findViewById(R.id.tv_third_line);

            tvFirstRightLine = (AppCompatTextView) view.findViewById(R.id.tv_first_right_line);
            tvSecondRightLine = (TextView) view.findViewById(R.id.tv_second_right_line);

            tvCategory = (AppCompatTextView) view.findViewById(R.id.tv_category);
        }
    }
}
