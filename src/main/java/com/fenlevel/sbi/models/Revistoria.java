/*
 * Persists a revistoria record through Sugar ORM, which maps each camelCase field to a snake_case
 * column such as id_loja, and offers static queries that filter those rows by loja, shopping,
 * grupo or vistoria. Date filters compare vencimento with the current time in milliseconds, read
 * anew on every call, so counts and lists change as time passes. Photos come from two sources: a
 * Base64 string in fotoRevistoria and a file named by pathFoto under the app files directory. The
 * bitmap fields cache rounded versions per instance and are kept out of the table by @Ignore.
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

public class Revistoria extends SugarRecord {
    public Long idShopping;
    public Long idGrupo;
    public Long idVistoria;
    public Long idUsuario;
    public Long idRecomendacao;
    public Long idLoja;
    public Long idEvidencia;
    public Long idUsuarioRevistoria;
    public Long idCategoria;
    public String fotoRevistoria;
    public String descRecomendacao;
    public String status;
    public String nomeLoja;
    public String numeroLoja;
    public Date dtRevistoria;
    public Date vencimento;
    public Date dtVistoria;
    public Date dtNotificacao;
    public Date dtUltimaRevistoria;
    public String notificado;
    public String grupo;
    public String pathFoto;
    public Boolean enviada;
    public Boolean needNotification;
    public String categoria;

    /**
     * Rounded bitmap built by getFoto from the file at pathFoto; held in memory only.
     */
    @Ignore
    Bitmap fotoBitmap;
    /**
     * Rounded bitmap built by getFotoForList from fotoRevistoria; held in memory only.
     */
    @Ignore
    Bitmap fotoRevistoriaBitmap;

    public static Revistoria findById(Long id) {
        return Revistoria.findById(Revistoria.class, id);
    }

    /**
     * Removes this shopping's rows plus any row whose id_shopping is 0, and returns how many were
     * deleted.
     */
    public static int deleteByShopping(Long id) {
        return deleteAll(Revistoria.class, "id_shopping = ? or id_shopping = 0", id.toString());
    }

    public static List<Revistoria> findByLoja(Long idLoja) {
        return find(Revistoria.class, "id_loja = ?", idLoja.toString());
    }

    /**
     * Counts rows still to be sent. A null enviada is read as 'false', and a row whose status is
     * 'NUNCA VERIFICADA' or null fails the <> test and is left out. findByLojaForSend uses the
     * same filter, so this count matches that list's size.
     */
    public static Long countByLojaForSend(Long idLoja) {
        return count(Revistoria.class, "id_loja = ? and ifnull(enviada, 'false') = 'false' and status <> 'NUNCA VERIFICADA'", new String[] { idLoja.toString() });
    }

    public static List<Revistoria> findByLojaForSend(Long idLoja) {
        return find(Revistoria.class, "id_loja = ? and ifnull(enviada, 'false') = 'false' and status <> 'NUNCA VERIFICADA'", idLoja.toString());
    }

    /**
     * Same filter as findByLojaForSend, newest dt_revistoria first; the list holds at most one row
     * and is empty when nothing matches.
     */
    public static List<Revistoria> getLastSurvey(Long idLoja) {
        return find(Revistoria.class, "id_loja = ? and ifnull(enviada, 'false') = 'false' and status <> 'NUNCA VERIFICADA' order by dt_revistoria desc LIMIT 1", idLoja.toString());
    }

    public static List<Revistoria> findByLojaAndUser(Long idLoja, Long idUsuario) {
        return find(Revistoria.class, "id_loja = ? and id_usuario_revistoria = ?", idLoja.toString(), idUsuario.toString());
    }

    public CategoriaLoja categoriaLoja() {
        return CategoriaLoja.findById(CategoriaLoja.class, idCategoria);
    }

    /**
     * Rows with a null vencimento are left out here and in every vencimento comparison below,
     * because an SQL comparison with null is never true.
     */
    public static Long countByLoja(Long idLoja) {
        return count(Revistoria.class, "id_loja = ? and vencimento is not null", new String[] { idLoja.toString() });
    }

    /**
     * A row due exactly now counts as overdue because of <=; findAVencerByLoja uses >, so the two
     * split the dated rows with no overlap.
     */
    public static Long countVencidoByLoja(Long idLoja) {
        return count(Revistoria.class, "id_loja = ? and vencimento <= ?", new String[] { idLoja.toString(), String.valueOf(Calendar.getInstance().getTime().getTime()) });
    }

    public static Long countVencidoNaoVerificadoByLoja(Long idLoja) {
        return count(Revistoria.class, "id_loja = ? and status = 'NUNCA VERIFICADA' and vencimento <= ?", new String[] { idLoja.toString(), String.valueOf(Calendar.getInstance().getTime().getTime()) });
    }

    public static Long countByLojaNaoVerificadas(Long idLoja) {
        return count(Revistoria.class, "id_loja = ? and status = 'NUNCA VERIFICADA' and vencimento is not null", new String[] { idLoja.toString() });
    }

    /**
     * Sorted ascending by vencimento, so the single row returned is the one overdue longest: of
     * rows due on day 1 and day 5, the day 1 row.
     */
    public static List<Revistoria> findLastVencidoByLoja(Long idLoja) {
        return find(Revistoria.class, "id_loja = ? and vencimento <= ? order by vencimento limit 1", idLoja.toString(), String.valueOf(Calendar.getInstance().getTime().getTime()));
    }

    public static List<Revistoria> findVencidoByLoja(Long idLoja) {
        return find(Revistoria.class, "id_loja = ? and vencimento <= ? order by vencimento", idLoja.toString(), String.valueOf(Calendar.getInstance().getTime().getTime()));
    }

    public static List<Revistoria> findAVencerByLoja(Long idLoja) {
        return find(Revistoria.class, "id_loja = ? and vencimento > ? order by vencimento", idLoja.toString(), String.valueOf(Calendar.getInstance().getTime().getTime()));
    }

    public static List<Revistoria> findByLojaAndGrupo(Long idLoja, Long idGrupo) {
        return find(Revistoria.class, "id_loja = ? and id_grupo = ?", idLoja.toString(), idGrupo.toString());
    }

    public static List<Revistoria> findByShopping(Long idShopping) {
        return find(Revistoria.class, "id_shopping = ?", idShopping.toString());
    }

    /**
     * Pages through overdue, notified rows whose loja name or number contains search. "limit
     * offset, 10" skips offset rows and returns up to 10, so offset 20 yields rows 21 to 30.
     */
    public static List<Revistoria> findByShoppingWithSearch(Long idShopping, String search, int offset) {
        String ms = String.valueOf(Calendar.getInstance().getTime().getTime());
        // A null search becomes the text "null" here and is searched for literally.
        String like = "%" + search + "%";
        return find(Revistoria.class, "id_shopping = ? and notificado = '1' and vencimento <= '" + ms + "' and (nome_loja like ? or numero_loja like ?) order by vencimento limit " + offset + ", 10", idShopping.toString(), like, like);
    }

    public static List<Revistoria> findByShoppingAndStatus(Long idShopping, String status) {
        return find(Revistoria.class, "id_shopping = ? and status = ?", idShopping.toString(), status);
    }

    /**
     * Same paging as findByShoppingWithSearch, but filtered by status instead of vencimento, so
     * rows not yet due are included too.
     */
    public static List<Revistoria> findByShoppingAndStatusWithSearch(Long idShopping, String status, String search, int offset) {
        String like = "%" + search + "%";
        return find(Revistoria.class, "id_shopping = ? and status = ? and notificado = '1' and (nome_loja like ? or numero_loja like ?) order by vencimento limit " + offset + ", 10", idShopping.toString(), status, like, like);
    }

    public static Long countByLojaAndGrupo(Long idLoja, Long idGrupo) {
        return count(Revistoria.class, "id_loja = ? and id_grupo = ?", new String[] { idLoja.toString(), idGrupo.toString() });
    }

    /**
     * Counts rows that are overdue, notified, never verified and have need_notification '0'; all
     * of these conditions must hold together.
     */
    public static Long countByShopping(Long idShopping) {
        return count(Revistoria.class, "id_shopping = ? and need_notification = '0' and vencimento is not null and vencimento <= ? and notificado = '1' and status = 'NUNCA VERIFICADA'", new String[] { idShopping.toString(), String.valueOf(Calendar.getInstance().getTime().getTime()) });
    }

    public static List<Revistoria> findByVistoria(Long idVistoria) {
        return find(Revistoria.class, "id_vistoria = ?", idVistoria.toString());
    }

    /**
     * Returns the cached rounded image from fotoRevistoria. When that string is null it falls back
     * to getFoto, whose result goes into fotoBitmap, so this cache stays empty and the check
     * repeats on every call.
     */
    public Bitmap getFotoForList(Context context) {
        if(fotoRevistoriaBitmap == null) {
            if(fotoRevistoria == null) {
                return getFoto(context);
            }

            fotoRevistoriaBitmap = ImageUtils.getRoundedCornerBitmap(fotoRevistoria, 20);
        }

        return fotoRevistoriaBitmap;
    }

    /**
     * Resolves pathFoto against context.getFilesDir() and returns null when the name is null or
     * the file is absent; otherwise it caches the rounded bitmap so later calls skip the disk.
     */
    public Bitmap getFoto(Context context) {
        if(fotoBitmap == null) {
            if(pathFoto == null) {
                return null;
            }

            File mypath = new File(context.getFilesDir(), pathFoto);

            if(mypath.exists() == false) {
                return null;
            }

            Bitmap bitmap = BitmapFactory.decodeFile(mypath.getAbsolutePath());
            fotoBitmap = ImageUtils.getRoundedCornerBitmap(bitmap, 20);
        }

        return fotoBitmap;
    }

    /**
     * Stores the image as Base64 text so it is saved in the row with the record.
     */
    public void setFotoRevistoria(Bitmap foto) {
        fotoRevistoria = ImageUtils.toBase64(foto);
    }

    /**
     * Unlike getFoto it neither rounds nor caches. It prefers the Base64 image, then the file, and
     * gives null when neither exists.
     */
    public Bitmap getLastFoto(Context context) {
        if (fotoRevistoria != null) {
            return ImageUtils.fromBase64(fotoRevistoria);
        }

        if(pathFoto == null) {
            return null;
        }

        File mypath = new File(context.getFilesDir(), pathFoto);

        if(mypath.exists() == false) {
            return null;
        }

        return BitmapFactory.decodeFile(mypath.getAbsolutePath());
    }
}
