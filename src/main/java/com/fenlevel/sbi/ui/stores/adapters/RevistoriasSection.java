/*
 * Shows a titled list of Revistoria records inside a sectioned RecyclerView. Each row gives the
 * group, the recommendation text, the due date and a colour-coded status, plus a photo when the
 * record has one. Tapping a row starts RevistoriaOcorrenciaActivity for a result with request code
 * 1, and animates the photo as a shared element when there is one. The list is held by reference
 * and swapped with setRevistorias, after which the owner must notify the adapter itself. The
 * context passed in must be an AppCompatActivity, since the click handler casts it to one.
 */
package com.fenlevel.sbi.ui.stores.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlevel.faiconandroid.utils.DateTimeUtils;
import com.fenlevel.sbi.R;
import com.fenlevel.sbi.extras.Globals;
import com.fenlevel.sbi.models.Revistoria;
import com.fenlevel.sbi.ui.stores.RevistoriaOcorrenciaActivity;

import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import java.util.List;

public class RevistoriasSection extends StatelessSection {
    private List<Revistoria> revistorias;
    private Context context;
    private CharSequence title;

    public RevistoriasSection(Context context, List<Revistoria> revistorias, CharSequence title) {
        // The first layout is the header, which onBindHeaderViewHolder fills with the title; the
        // second is inflated for every row and wrapped by getItemViewHolder.
        super(R.layout.section_title, R.layout.item_revistoria);
        this.context = context;
        this.revistorias = revistorias;
        this.title = title;
    }

    /**
     * Only swaps the reference, so nothing is redrawn until the caller calls notifyDataSetChanged,
     * as refreshRevistorias in the evidence fragment does.
     */
    public void setRevistorias(List<Revistoria> revistorias) {
        this.revistorias = revistorias;
    }

    @Override
    public int getContentItemsTotal() {
        return revistorias.size();
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        return new RevistoriasViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
        super.onBindHeaderViewHolder(holder);
        TextView tv = (TextView) holder.itemView.findViewById(R.id.section_title);
        tv.setText(title);
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because getItemViewHolder is the only source of row holders in this
        // section.
        final RevistoriasViewHolder itemHolder = (RevistoriasViewHolder) holder;
        final Revistoria revistoria = revistorias.get(position);

        itemHolder.tvSecondLine.setText(revistoria.grupo);
        itemHolder.tvThirdLine.setText(revistoria.descRecomendacao);
        // A missing due date shows the nao_notificado string instead of a formatted date.
        if (revistoria.vencimento != null) {
            itemHolder.tvSecondRightLine.setText(Globals.dateOnlyFormater.format(revistoria.vencimento));
        } else {
            itemHolder.tvSecondRightLine.setText(context.getResources().getString(R.string.nao_notificado));
        }

        itemHolder.tvThirdRightLine.setText(revistoria.status);
        // RESOLVIDA is drawn in noProblem, NUNCA VERIFICADA in delayed and any other status in
        // hasProblem; a null status would throw here.
        if (revistoria.status.equals("RESOLVIDA")) {
            itemHolder.tvThirdRightLine.setTextColor(ContextCompat.getColor(context, R.color.noProblem));
        } else if (revistoria.status.equals("NUNCA VERIFICADA")) {
            itemHolder.tvThirdRightLine.setTextColor(ContextCompat.getColor(context, R.color.delayed));
        } else {
            itemHolder.tvThirdRightLine.setTextColor(ContextCompat.getColor(context, R.color.hasProblem));
        }

        // Runs after the plain status text is set so that it can override it. A never-verified
        // record with a last-inspection date shows the revistoriaAgo template with {time} replaced
        // by the relative time, and it keeps the delayed colour.
        if (revistoria.status.equals("NUNCA VERIFICADA") && revistoria.dtUltimaRevistoria != null) {
            itemHolder.tvThirdRightLine.setText(context.getResources().getString(R.string.revistoriaAgo).replace("{time}", DateTimeUtils.getTimeAgo(revistoria.dtUltimaRevistoria, context)));
        }

        // Read once per bind and captured by the click listener, so the choice of transition
        // follows the photo as it was at bind time.
        final Bitmap foto = revistoria.getFotoForList(context);

        itemHolder.evidenciaImagem.setImageBitmap(foto);
        // Rows are recycled, so visibility is set in both branches.
        if (foto == null) {
            itemHolder.evidenciaImagem.setVisibility(View.GONE);
        } else {
            itemHolder.evidenciaImagem.setVisibility(View.VISIBLE);
        }

        itemHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, RevistoriaOcorrenciaActivity.class);
                // The target screen identifies the record through the id_revistoria extra.
                intent.putExtra("id_revistoria", revistoria.getId());
                if (foto != null) {
                    // The name evidencia_imagem has to match the transition name of the receiving
                    // view for the shared-element animation to connect.
                    Pair<View, String> p1 = Pair.create(itemHolder.evidenciaImagem, "evidencia_imagem");
                    ActivityCompat.startActivityForResult((AppCompatActivity) context, intent, 1, ActivityOptionsCompat.makeSceneTransitionAnimation((AppCompatActivity) context, p1).toBundle());
                } else {
                    // Without a photo there is no shared element, only the default scene
                    // transition.
                    ActivityCompat.startActivityForResult((AppCompatActivity) context, intent, 1, ActivityOptionsCompat.makeSceneTransitionAnimation((AppCompatActivity) context).toBundle());
                }

            }
        });
    }


    class RevistoriasViewHolder extends RecyclerView.ViewHolder {
        private ImageView evidenciaImagem;
        private TextView tvThirdLine;
        private TextView tvSecondLine;
        private TextView tvSecondRightLine;
        private TextView tvThirdRightLine;
        private View rootView;

        public RevistoriasViewHolder(View view) {
            super(view);

            rootView = view;
            evidenciaImagem = (ImageView) view.findViewById(R.id.evidencia_imagem);

            tvSecondLine = (TextView) view.findViewById(R.id.tv_second_line);
            tvThirdLine = (TextView) view.findViewById(R.id.tv_third_line);
            tvSecondRightLine = (TextView) view.findViewById(R.id.tv_second_right_line);
            tvThirdRightLine = (TextView) view.findViewById(R.id.tv_third_right_line);
        }
    }
}
