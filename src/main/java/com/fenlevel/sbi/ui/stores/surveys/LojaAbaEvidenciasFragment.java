/*
 * Shows, for one Grupo, the store's occurrence records and the current inspection's evidence
 * items, both looked up through Globals.vistoria, as two sections of one RecyclerView. Tapping an
 * evidence image opens the camera through EasyImage. If a photo already exists, it opens a dialog
 * instead, which offers to replace the photo, remove it, or add another one as a copy of the item.
 * The item being photographed waits in currentEvidencia until onActivityResult stores the decoded
 * photo on it. In common-area mode, items with a photo or an occurrence also get a Local spinner
 * that saves the choice directly.
 */
package com.fenlevel.sbi.ui.stores.surveys;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenlevel.faiconandroid.utils.ExifUtils;
import com.fenlevel.faiconandroid.utils.ImageUtils;
import com.fenlevel.sbi.R;
import com.fenlevel.sbi.extras.Globals;
import com.fenlevel.sbi.models.Evidencia;
import com.fenlevel.sbi.models.Grupo;
import com.fenlevel.sbi.models.Local;
import com.fenlevel.sbi.models.Revistoria;
import com.fenlevel.sbi.ui.stores.adapters.RevistoriasSection;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import java.io.File;
import java.util.List;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

public class LojaAbaEvidenciasFragment extends Fragment {
    /**
     * Loaded from storage by refreshEvidencias and refreshRevistorias. The occurrence list is also
     * passed to the evidence lookup, and it decides whether the occurrence section exists.
     */
    List<Revistoria> revistorias;
    List<Evidencia> evidencias;
    /**
     * The evidence that the next camera result belongs to. It is set by an image tap or by INCLUIR
     * before the camera opens, because onActivityResult has no other link to the row.
     */
    Evidencia currentEvidencia;
    Long idGrupo;
    /**
     * True when the inspection type's modoAreaComum is "1"; the rows read it when they bind to
     * decide whether the Local spinner is used.
     */
    Boolean isAreaComum;
    /**
     * Set by INCLUIR and cleared in onActivityResult in every case. When a photo arrives the list
     * is rebuilt to show the new row; on cancel or error the copy is deleted.
     */
    Boolean isClone = false;
    List<Local> locais;
    private RecyclerView recyclerView;
    private RevistoriasSection revistoriasSection;

    /**
     * Only the group id is stored, under the key grupo that onCreateView reads back, so the
     * fragment must be created here for getArguments to be non-null.
     */
    public static LojaAbaEvidenciasFragment newInstance(Grupo grupo) {
        LojaAbaEvidenciasFragment f = new LojaAbaEvidenciasFragment();

        Bundle args = new Bundle();
        args.putLong("grupo", grupo.getId());
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_loja_aba_evidencias, container, false);
        idGrupo = this.getArguments().getLong("grupo");

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // The adapter is built before locais and isAreaComum are assigned; the rows read them only
        // when they bind during layout, after this method returns.
        refreshEvidencias();
        locais = Local.findByShopping(Globals.vistoria.idShopping);
        isAreaComum = Globals.vistoria.getTipoVistoria().modoAreaComum.equals("1");

        return view;
    }

    /**
     * Reloads only the occurrence list and hands it to the existing section. It expects a section
     * tagged revistorias, which setupRecyclerView adds only when the list was non-empty when the
     * adapter was built.
     */
    public void refreshRevistorias() {
        revistorias = Revistoria.findByLojaAndGrupo(Globals.vistoria.idLoja, idGrupo);

        SectionedRecyclerViewAdapter sectionedAdapter = (SectionedRecyclerViewAdapter) recyclerView.getAdapter();
        RevistoriasSection rs = (RevistoriasSection) sectionedAdapter.getSection("revistorias");
        rs.setRevistorias(revistorias);

        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Reloads both lists, with the evidence lookup taking the occurrences as input, and then
     * builds a new adapter; row state therefore lives only in the stored records.
     */
    void refreshEvidencias() {
        revistorias = Revistoria.findByLojaAndGrupo(Globals.vistoria.idLoja, idGrupo);
        evidencias = Evidencia.findByVistoriaAndGrupo(Globals.vistoria.getId(), idGrupo, revistorias);

        setupRecyclerView();
    }

    /**
     * Offers three actions on currentEvidencia; each one ends in the camera or a redraw, and the
     * camera result is handled in onActivityResult.
     */
    private void dialogChangePicture() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setTitle("Fotografia");
        builder.setMessage("O que deseja fazer? Substituir a foto atual, remover a foto atual ou incluir mais uma foto nesse mesmo item?")
                .setCancelable(true)
                .setNeutralButton("REMOVER", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The record is deleted only when another evidence exists for the
                                // same inspection and recommendation; the last one keeps its row
                                // with the photo cleared. For example, two photos for a
                                // recommendation become one, while a single photo leaves the item
                                // without a picture.
                                List<Evidencia> checkList = Evidencia.findByVistoriaAndRecomendacao(currentEvidencia.idVistoria, currentEvidencia.idRecomendacao);
                                if (checkList.size() > 1) {
                                    currentEvidencia.delete();
                                    refreshEvidencias();
                                } else {
                                    currentEvidencia.foto = null;
                                    currentEvidencia.save();
                                    recyclerView.getAdapter().notifyDataSetChanged();
                                }
                            }
                        }
                )
                .setNegativeButton("SUBSTITUIR", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Replacing keeps currentEvidencia as it is, so onImagesPicked overwrites
                        // its photo and only redraws.
                        EasyImage.openCamera(getActivity(), 0);
                    }
                })
                .setPositiveButton("INCLUIR", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // A new record with the current one's values stores the copy that will
                        // receive the new photo (Sugar saves a loaded record under its id even after
                        // setId(null)).
                        isClone = true;
                        Evidencia copia = new Evidencia();
                        copia.ocorrencia = currentEvidencia.ocorrencia;
                        copia.foto = currentEvidencia.foto;
                        copia.dataOriginal = currentEvidencia.dataOriginal;
                        copia.idVistoria = currentEvidencia.idVistoria;
                        copia.idLocal = currentEvidencia.idLocal;
                        copia.idRecomendacao = currentEvidencia.idRecomendacao;
                        copia.idGrupo = currentEvidencia.idGrupo;
                        copia.idEvidencia = currentEvidencia.idEvidencia;
                        currentEvidencia = copia;
                        currentEvidencia.save();
                        EasyImage.openCamera(getActivity(), 0);
                    }
                });
        android.support.v7.app.AlertDialog alert = builder.create();
        alert.show();
    }

    private void setupRecyclerView() {
        // An empty click listener on the list itself; the sections set the click listeners for
        // each row.
        recyclerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // Each call makes a new layout manager and a new adapter, replacing the previous ones on
        // the same RecyclerView.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
        recyclerView.setLayoutManager(layoutManager);
        // A rebuild reuses the list, which keeps its first divider.
        if (recyclerView.getItemDecorationCount() == 0)
            recyclerView.addItemDecoration(dividerItemDecoration);

        SectionedRecyclerViewAdapter sectionAdapter = new SectionedRecyclerViewAdapter();

        // The occurrence section is added only when there are occurrences, and it is tagged so
        // that refreshRevistorias can find it; the evidence section is always added, untagged,
        // after it.
        if (revistorias.size() > 0) {
            revistoriasSection = new RevistoriasSection(
                    getContext(),
                    revistorias,
                    getResources().getText(R.string.ocorrencias)
            );

            sectionAdapter.addSection("revistorias", revistoriasSection);
        }

        EvidenciasSection evidenciasSection = new EvidenciasSection(
                getActivity(),
                evidencias,
                getResources().getText(R.string.recomendacoes)
        );

        sectionAdapter.addSection(evidenciasSection);

        recyclerView.setAdapter(sectionAdapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // EasyImage handles the capture started by openCamera; other results fall through to the
        // salvo check below.
        EasyImage.handleActivityResult(requestCode, resultCode, data, getActivity(), new DefaultCallback() {
            @Override
            public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
                // An error is handled like a cancel, so a pending copy is removed as well.
                Snackbar.make(recyclerView, "Foto não obtida.", Snackbar.LENGTH_SHORT).show();
                onCanceled(source, type);
            }

            @Override
            public void onCanceled(EasyImage.ImageSource source, int type) {
                // A copy made by INCLUIR that gets no photo is removed again.
                if (isClone) {
                    isClone = false;
                    currentEvidencia.delete();
                }
            }

            @Override
            public void onImagesPicked(@NonNull List<File> imagesFiles, EasyImage.ImageSource source, int type) {
                // Only the first returned file is used.
                File imageFile = imagesFiles.get(0);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // BitmapFactory rounds inSampleSize down to a power of two, so 10 acts as 8: a
                // 4000x3000 photo decodes to 500x375, which keeps the stored bitmap small.
                options.inSampleSize = 10;

                Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
                // Rotates the decoded bitmap according to the file's EXIF orientation before it is
                // stored.
                bitmap = ExifUtils.rotateBitmap(imageFile.getAbsolutePath(), bitmap);
                currentEvidencia.setFoto(bitmap);
                currentEvidencia.save();

                // A copy is a new row, so the whole list is reloaded; a replaced photo only needs
                // a redraw.
                if (isClone) {
                    isClone = false;
                    refreshEvidencias();
                } else {
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            }
        });

        // A result whose extras carry salvo set to true reloads the occurrence list.
        if (data != null && data.getExtras() != null) {
            if (data.getExtras().getBoolean("salvo", false)) {
                refreshRevistorias();
            }
        }
    }

    /**
     * An inner class, so that rows can read and change the fragment's isAreaComum, locais,
     * currentEvidencia and recyclerView.
     */
    public class EvidenciasSection extends StatelessSection {
        private List<Evidencia> evidencias;
        private Context context;
        private CharSequence title;

        public EvidenciasSection(Context context, List<Evidencia> evidencias, CharSequence title) {
            super(R.layout.section_title, R.layout.item_recomendacao);
            this.context = context;
            this.evidencias = evidencias;
            this.title = title;
        }

        @Override
        public int getContentItemsTotal() {
            return evidencias.size();
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            return new EvidenciasViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            super.onBindHeaderViewHolder(holder);
            TextView tv = (TextView) holder.itemView.findViewById(R.id.section_title);
            tv.setText(title);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            final EvidenciasViewHolder itemHolder = (EvidenciasViewHolder) holder;
            final Evidencia evidencia = evidencias.get(position);
            // A null occurrence value is treated as "0", meaning no occurrence.
            String ocorrencia = evidencia.ocorrencia;

            if (ocorrencia == null) {
                ocorrencia = "0";
            }

            Boolean hasFoto = (evidencia.foto != null);

            itemHolder.recDescription.setText(evidencia.getRecomendacao().descRecomendacao);
            // Checked items show descRecomendacao. Unchecked items with a photo switch to
            // descRecomendacaoOk, and unchecked items without a photo keep descRecomendacao.
            if (ocorrencia.equals("1")) {
                itemHolder.ocorrencia.setChecked(true);
            } else {
                itemHolder.ocorrencia.setChecked(false);
                if (hasFoto) {
                    itemHolder.recDescription.setText(evidencia.getRecomendacao().descRecomendacaoOk);
                }
            }

            // Bounds are adjusted only for a real photo, which is shown with rounded corners;
            // otherwise the ic_picture placeholder is shown.
            itemHolder.evidenciaImagem.setAdjustViewBounds(hasFoto);
            if (hasFoto) {
                Bitmap roundedBitmap = ImageUtils.getRoundedCornerBitmap(evidencia.foto, 20);
                itemHolder.evidenciaImagem.setImageBitmap(roundedBitmap);
            } else {
                itemHolder.evidenciaImagem.setImageResource(R.drawable.ic_picture);
            }

            if (isAreaComum) {
                // A fresh adapter over locais is set on every bind, and the listener saves the
                // chosen Local's id on the record as soon as a selection is reported.
                ArrayAdapter<Local> spinAdapter = new ArrayAdapter<>(getActivity().getApplicationContext(), R.layout.local_spinner, locais);
                spinAdapter.setDropDownViewResource(R.layout.item_spinner);
                itemHolder.spLocal.setAdapter(spinAdapter);
                itemHolder.spLocal.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        Local selectedLocal = (Local) itemHolder.spLocal.getSelectedItem();
                        evidencia.idLocal = selectedLocal.getId();
                        evidencia.save();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }

            // The local is only chosen in common-area mode for items with a photo or an occurrence
            if ((evidencia.foto == null && !ocorrencia.equals("1")) || !isAreaComum) {
                itemHolder.spLocal.setVisibility(View.GONE);
                // The cleared local is set only in memory here; it reaches storage the next time
                // this record is saved.
                evidencia.idLocal = 0L;
            } else {
                itemHolder.spLocal.setVisibility(View.VISIBLE);
                // Selects the entry whose id equals the stored idLocal. When none matches, for
                // example when idLocal is 0, the spinner keeps its current selection.
                for (int i = 0; i < itemHolder.spLocal.getAdapter().getCount(); i++) {
                    if (((Local) itemHolder.spLocal.getAdapter().getItem(i)).getId().equals(evidencia.idLocal)) {
                        itemHolder.spLocal.setSelection(i);
                        break;
                    }
                }
            }

            // The sent state comes from Globals.vistoria, so it is the same for every row; it
            // disables the checkbox and the image.
            if (Globals.vistoria.status.equals("ENVIADA")) {
                itemHolder.ocorrencia.setEnabled(false);
                itemHolder.evidenciaImagem.setEnabled(false);
            }

            // Saves "1" or "0" from the box's state, then redraws every row, since the description
            // and the spinner's visibility depend on it.
            itemHolder.ocorrencia.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemHolder.ocorrencia.isChecked()) {
                        evidencia.ocorrencia = "1";
                        evidencia.save();
                    } else {
                        evidencia.ocorrencia = "0";
                        evidencia.save();
                    }
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            });

            itemHolder.evidenciaImagem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Remembered before the camera opens, because the result comes back through
                    // onActivityResult without any reference to the row.
                    currentEvidencia = evidencia;
                    boolean fotoExiste = (currentEvidencia.foto != null);
                    if (!fotoExiste) {
                        EasyImage.openCamera(getActivity(), 0);
                    } else {
                        dialogChangePicture();
                    }
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            });
        }

        /**
         * Caches the row views. Every row has the spinner, but it is shown only in common-area
         * mode.
         */
        class EvidenciasViewHolder extends RecyclerView.ViewHolder {
            private View rootView;
            private TextView recDescription;
            private CheckBox ocorrencia;
            private ImageView evidenciaImagem;
            private Spinner spLocal;

            public EvidenciasViewHolder(View view) {
                super(view);

                rootView = view;
                recDescription = (TextView) view.findViewById(R.id.rec_description);
                ocorrencia = (CheckBox) view.findViewById(R.id.ocorrencia);
                evidenciaImagem = (ImageView) view.findViewById(R.id.evidencia_imagem);
                spLocal = (Spinner) view.findViewById(R.id.sp_local);
            }
        }
    }
}
