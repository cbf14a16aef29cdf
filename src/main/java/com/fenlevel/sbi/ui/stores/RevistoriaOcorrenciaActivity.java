/*
 * Shows one follow-up occurrence, loaded by the id in the launching intent, and lets the user mark
 * it resolved or not resolved by taking a photo. Each button opens the camera through EasyImage
 * with a type code, 1 for resolved and 0 for not resolved. onActivityResult gets that code back
 * and sets the status, date, user and photo on the in-memory record, then raises alteracao. The
 * record is saved only when the confirm menu item calls save. Leaving through back or up while
 * alteracao is set goes through a confirmation dialog first.
 */
package com.fenlevel.sbi.ui.stores;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlevel.faiconandroid.managers.DialogManager;
import com.fenlevel.faiconandroid.utils.ExifUtils;
import com.fenlevel.sbi.R;
import com.fenlevel.sbi.extras.Globals;
import com.fenlevel.sbi.models.Category;
import com.fenlevel.sbi.models.Revistoria;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

public class RevistoriaOcorrenciaActivity extends AppCompatActivity {

    /**
     * Record that is shown and edited; it is looked up once in onCreate and written back only by
     * the confirm action.
     */
    private Revistoria revistoria;
    private Button btResolvido, btNaoResolvido;
    private ImageView evidenciaImagem;
    /**
     * Turns true once a photo has been accepted in onImagesPicked and is never reset; dialogExit
     * reads it to decide whether to ask before closing.
     */
    private Boolean alteracao = false;
    private TextView tvFirstLine, tvSecondLine, tvThirdLine, tvFirstRightLine, tvSecondRightLine, tvThirdRightLine;
    private AppCompatTextView tvCategory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_revistoria);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Falls back to 0 when the extra is absent, so the launcher has to pass id_revistoria for
        // a real record to be found.
        long id = getIntent().getLongExtra("id_revistoria", 0);

        revistoria = Revistoria.findById(id);

        // setupViews reads revistoria directly, so it has to run after the lookup above.
        setupViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_revistoria, menu);

        return true;
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same unsaved-changes check as the up arrow in the action bar.
        dialogExit();
    }

    private void dialogExit() {
        // With no photo taken the activity closes at once; otherwise the listener passed to
        // DialogManager.showAlert is what finishes it.
        if (alteracao) {
            DialogManager.showAlert(RevistoriaOcorrenciaActivity.this, "Atenção!", "Deseja fechar sem salvar as alterações?", "SIM", "NÃO", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    supportFinishAfterTransition();
                }
            });
        } else {
            supportFinishAfterTransition();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_confirm:
                // Persists the status, date, user and photo set in onActivityResult; the
                // salvo=true extra tells the caller that a save happened.
                revistoria.save();

                Intent result = new Intent();
                result.putExtra("salvo", true);
                // An activity embedded in a parent reports its result through that parent, so the
                // result is set on whichever activity the caller will read it from.
                if (getParent() == null) {
                    setResult(Activity.RESULT_OK, result);
                } else {
                    getParent().setResult(Activity.RESULT_OK, result);
                }

                supportFinishAfterTransition();
                break;
            case android.R.id.home:
                dialogExit();
                break;
        }
        // Returns true for every item, including ids not matched above, so no other handler
        // receives them.
        return true;
    }

    private void setupViews() {
        btResolvido = (Button) findViewById(R.id.bt_resolvido);
        btNaoResolvido = (Button) findViewById(R.id.bt_nao_resolvido);

        // The number passed to openCamera comes back as type in onImagesPicked: 1 marks the
        // occurrence resolved and 0 marks it not resolved.
        btResolvido.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EasyImage.openCamera(RevistoriaOcorrenciaActivity.this, 1);
            }
        });

        btNaoResolvido.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EasyImage.openCamera(RevistoriaOcorrenciaActivity.this, 0);
            }
        });

        evidenciaImagem = (ImageView) findViewById(R.id.evidencia_imagem);

        tvFirstLine = (TextView) findViewById(R.id.tv_first_line);
        tvSecondLine = (TextView) findViewById(R.id.tv_second_line);
        tvThirdLine = (TextView) findViewById(R.id.tv_third_line);

        tvFirstRightLine = (TextView) findViewById(R.id.tv_first_right_line);
        tvSecondRightLine = (TextView) findViewById(R.id.tv_second_right_line);
        tvThirdRightLine = (TextView) findViewById(R.id.tv_third_right_line);

        tvCategory = (AppCompatTextView) findViewById(R.id.tv_category);

        tvFirstLine.setText(revistoria.nomeLoja);
        tvSecondLine.setText(revistoria.grupo);
        tvThirdLine.setText(revistoria.descRecomendacao);

        tvFirstRightLine.setText(revistoria.numeroLoja);
        // vencimento may be unset; the row then shows the not-notified string instead of a date.
        if (revistoria.vencimento != null) {
            tvSecondRightLine.setText(Globals.dateOnlyFormater.format(revistoria.vencimento));
        } else {
            tvSecondRightLine.setText(getResources().getString(R.string.nao_notificado));
        }

        refreshStatus();

        // The badge shows the first character of the category name, tinted with the category's
        // colour string. An empty name makes charAt(0) throw, and Color.parseColor throws
        // IllegalArgumentException on a string it cannot parse.
        Category category = revistoria.categoriaLoja().category();
        tvCategory.setText(String.valueOf(category.nome.charAt(0)));
        tvCategory.setSupportBackgroundTintList(ColorStateList.valueOf(Color.parseColor(category.color)));

        // When there is no earlier photo, the image view is hidden; onImagesPicked makes it
        // visible again after a capture.
        Bitmap imagem = revistoria.getLastFoto(this);
        if (imagem == null) {
            evidenciaImagem.setVisibility(View.GONE);
        } else {
            evidenciaImagem.setImageBitmap(imagem);
        }
    }

    /**
     * The colour is chosen by exact string match. RESOLVIDA uses noProblem, NÃO RESOLVIDA uses
     * hasProblem, and any other value, including a different letter case, uses delayed. status
     * must not be null, because equals is called on it.
     */
    private void refreshStatus() {
        tvThirdRightLine.setText(revistoria.status);
        if (revistoria.status.equals("RESOLVIDA")) {
            tvThirdRightLine.setTextColor(ContextCompat.getColor(this, R.color.noProblem));
        } else if (revistoria.status.equals("NÃO RESOLVIDA")) {
            tvThirdRightLine.setTextColor(ContextCompat.getColor(this, R.color.hasProblem));
        } else {
            tvThirdRightLine.setTextColor(ContextCompat.getColor(this, R.color.delayed));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        EasyImage.handleActivityResult(requestCode, resultCode, data, this, new DefaultCallback() {
            @Override
            public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
                Snackbar.make(evidenciaImagem, "Foto não obtida.", Snackbar.LENGTH_SHORT).show();
            }

            @Override
            public void onImagesPicked(@NonNull List<File> imagesFiles, EasyImage.ImageSource source, int type) {
                // Only the first captured file is used; any others are ignored.
                File file = imagesFiles.get(0);
                Bitmap picture = null;
                BitmapFactory.Options options = new BitmapFactory.Options();
                // BitmapFactory rounds inSampleSize down to a power of two, so 10 acts as 8: a
                // 4000x3000 photo decodes to about 500x375, which keeps the bitmap small for the
                // preview and the stored photo.
                options.inSampleSize = 10;
                picture = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                picture = ExifUtils.rotateBitmap(file.getAbsolutePath(), picture);
                System.out.println(picture);
                alteracao = true;
                // type is the code given to openCamera by the button that was pressed.
                if (type == 1) {
                    revistoria.status = "RESOLVIDA";
                } else {
                    revistoria.status = "NÃO RESOLVIDA";
                }
                // The review time and user are stamped when the photo is taken, not when the
                // record is saved.
                revistoria.dtRevistoria = Calendar.getInstance().getTime();
                revistoria.idUsuarioRevistoria = Globals.usuario.getId();
                refreshStatus();
                System.out.println(revistoria.pathFoto);
                revistoria.setFotoRevistoria(picture);
                evidenciaImagem.setVisibility(View.VISIBLE);
                evidenciaImagem.setImageBitmap(picture);
            }
        });
    }
}
