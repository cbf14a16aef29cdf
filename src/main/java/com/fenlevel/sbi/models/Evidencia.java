/*
 * Sugar ORM record for one piece of evidence, tied to a vistoria, local, recomendacao and grupo,
 * with its photo stored as a Base64 string. Static finders filter on those id columns. getFoto
 * lazily decodes the stored string into a rounded-corner bitmap and caches it in a field Sugar
 * does not persist; setFoto re-encodes the photo and drops that cache so the next read decodes
 * again.
 */
package com.fenlevel.sbi.models;

import android.graphics.Bitmap;

import com.fenlevel.faiconandroid.utils.ImageUtils;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.util.Date;
import java.util.List;

public class Evidencia extends SugarRecord {

    public String ocorrencia;
    public String foto;
    public Date dataOriginal;
    public Long idVistoria;
    public Long idLocal;
    public Long idRecomendacao;
    public Long idGrupo;
    public Long idEvidencia;

    @Ignore
    Bitmap fotoBitmap;

    public Evidencia() {

    }

    public Recomendacao getRecomendacao() {
        return Recomendacao.findById(Recomendacao.class, idRecomendacao);
    }

    public static List<Evidencia> findByVistoria(Long idVistoria) {
        return find(Evidencia.class, "id_vistoria = ?", idVistoria.toString());
    }

    /**
     * Excludes recommendations already covered by the given revistorias. The trailing 0 closes the
     * list so no comma dangles: ids 5 and 9 give "and id_recomendacao not in (5,9,0)". An empty
     * list adds no filter, and results are sorted by id_recomendacao.
     */
    public static List<Evidencia> findByVistoriaAndGrupo(Long idVistoria, Long idGrupo, List<Revistoria> revistorias) {
        String filtro = "";

        if (revistorias.size() > 0) {
            filtro += " and id_recomendacao not in (";
            for (Revistoria revist : revistorias) {
                filtro += revist.idRecomendacao + ",";
            }
            filtro += "0)";
        }

        return find(Evidencia.class, "id_vistoria = ? and id_grupo = ? " + filtro + " order by id_recomendacao", idVistoria.toString(), idGrupo.toString());
    }

    public static List<Evidencia> findByVistoriaAndRecomendacao(Long idVistoria, Long idRecomendacao) {
        return find(Evidencia.class, "id_vistoria = ? and id_recomendacao = ?", idVistoria.toString(), idRecomendacao.toString());
    }

    public void setFoto(Bitmap bitmap) {
        this.foto = ImageUtils.toBase64(bitmap);
        this.fotoBitmap = null;
    }

    public Bitmap getFoto() {
        if (fotoBitmap == null) {
            if (foto == null) {
                return null;
            }
            fotoBitmap = ImageUtils.getRoundedCornerBitmap(foto, 20);
        }

        return fotoBitmap;
    }
}
