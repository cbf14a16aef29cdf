/*
 * Stores one photo of a verification, either as Base64 text in foto or as a file named by path
 * under the app files directory. getFoto prefers the Base64 text and falls back to the file. Both
 * results are rounded with radius 20 and cached in fields kept out of the table.
 */
package com.fenlevel.sbi.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fenlevel.faiconandroid.utils.ImageUtils;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ShoppingVerificacaoFoto extends SugarRecord {
    public Long idShoppingVerificacao;
    public String foto;
    public String path;
    public Date createdAt;
    public Date updatedAt;

    /**
     * Stamps createdAt with the moment the object is built.
     */
    public ShoppingVerificacaoFoto() {
        this.createdAt =  Calendar.getInstance().getTime();
    }

    @Ignore
    Bitmap fotoBitmap;
    @Ignore
    Bitmap fotoOriginalBitmap;

    public static ShoppingVerificacaoFoto findById(Long id) {
        return ShoppingVerificacaoFoto.findById(ShoppingVerificacaoFoto.class, id);
    }

    public static List<ShoppingVerificacaoFoto> findByShoppingVerificacao(Long id) {
        return find(ShoppingVerificacaoFoto.class, "id_shopping_verificacao = ?", id.toString());
    }

    /**
     * Stores the image as Base64 so it is saved with the row.
     */
    public void setFoto(Bitmap foto) {
        this.foto = ImageUtils.toBase64(foto);
    }

    /**
     * When foto is null the fallback result is cached in fotoOriginalBitmap, not fotoBitmap, so
     * this check repeats on each call.
     */
    public Bitmap getFoto(Context context) {
        if(fotoBitmap == null) {
            if(foto == null) {
                return getOriginalFoto(context);
            }

            fotoBitmap = ImageUtils.getRoundedCornerBitmap(foto, 20);
        }

        return fotoBitmap;
    }

    /**
     * Returns null when path is null or the file is missing; the image is rounded like getFoto's
     * despite the method name.
     */
    public Bitmap getOriginalFoto(Context context) {
        if(fotoOriginalBitmap == null) {
            if(path == null) {
                return null;
            }

            File mypath = new File(context.getFilesDir(), path);

            if(mypath.exists() == false) {
                return null;
            }

            Bitmap bitmap = BitmapFactory.decodeFile(mypath.getAbsolutePath());
            fotoOriginalBitmap = ImageUtils.getRoundedCornerBitmap(bitmap, 20);
        }

        return fotoOriginalBitmap;
    }
}
