/*
 * Sugar ORM record for a store result to be saved and sent. It can carry two photos:
 * fotoRevistoria as a Base64 string in the row, and pathFoto naming a file in the app's private
 * files directory. getFotoForList and getFoto return rounded-corner bitmaps cached in fields Sugar
 * does not persist, while getLastFoto decodes anew on each call without rounding.
 */
package com.fenlevel.sbi.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fenlevel.faiconandroid.utils.ImageUtils;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.io.File;

public class LojaSalvar extends SugarRecord {

    public Long idUsuario;
    public String status;
    public String grupo;
    public String descRecomendacao;
    public String fotoRevistoria;
    public String pathFoto;
    public Long idShopping;
    public Boolean enviada;

    @Ignore
    Bitmap fotoBitmap;

    @Ignore
    Bitmap fotoRevistoriaBitmap;

    /**
     * Prefers the Base64 photo; when it is null, falls back to getFoto and shows the file image
     * instead. The fallback is not stored in fotoRevistoriaBitmap, so each call checks
     * fotoRevistoria again.
     */
    public Bitmap getFotoForList(Context context) {
        if (fotoRevistoriaBitmap == null) {
            if (fotoRevistoria == null) {
                return getFoto(context);
            }
            fotoRevistoriaBitmap = ImageUtils.getRoundedCornerBitmap(fotoRevistoria, 20);
        }

        return fotoRevistoriaBitmap;
    }

    /**
     * Returns null when pathFoto is unset or the file is missing, leaving the cache empty so a
     * later call looks again.
     */
    public Bitmap getFoto(Context context) {
        if (fotoBitmap == null) {
            if (pathFoto == null) {
                return null;
            }

            File imgFile = new File(context.getFilesDir(), pathFoto);

            if (!imgFile.exists()) {
                return null;
            }

            Bitmap bm = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            fotoBitmap = ImageUtils.getRoundedCornerBitmap(bm, 20);
        }

        return fotoBitmap;
    }

    public void setFotoRevistoria(Bitmap fotoRevistoria) {
        this.fotoRevistoria = ImageUtils.toBase64(fotoRevistoria);
    }

    /**
     * Same preference as getFotoForList, Base64 first, then file, but returns the unrounded image
     * and caches nothing.
     */
    public Bitmap getLastFoto(Context context) {
        if (this.fotoRevistoria != null) {
            return ImageUtils.fromBase64(this.fotoRevistoria);
        } else {
            if (this.pathFoto == null) {
                return null;
            }

            File imgFile = new File(context.getFilesDir(), pathFoto);

            if (!imgFile.exists()) {
                return null;
            }

            return BitmapFactory.decodeFile(imgFile.getAbsolutePath());
        }
    }

    public LojaSalvar() {
    }

}
