/*
 * Sugar ORM entity for a record tied to a user, store, shopping and type. setupEvidencias builds
 * evidence rows from matching groups and recommendations. adjustRevistorias then links this record
 * to the store's Revistoria rows and copies their state onto that evidence. Static finders query
 * by shopping or user and status. deleteCascade clears dependents before deleting the row. The
 * photo getters decode the image once and cache the bitmap in non-persisted fields.
 */
package com.fenlevel.sbi.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fenlevel.faiconandroid.utils.ImageUtils;
import com.fenlevel.sbi.extras.Globals;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Vistoria extends SugarRecord {

    public Long idUsuario;
    public Long idLoja;
    public Long idShopping;
    public Long idTipoVistoria;
    public Date dtVistoria;
    public Date dtNotificacao;
    public Date dtAlteracao;
    public String observacao;
    public String status;
    public String imagem;
    public Boolean notificado;
    public Date inicioVistoria;
    public Date fimVistoria;
    public String  vistoriaPermitida;
    public String  fotoPermitida;

    @Ignore
    public String foto;
    @Ignore
    public List<Evidencia> evidencias;
    @Ignore
    public String aba;
    @Ignore
    public boolean checked = false;

    public Vistoria(){
        this.inicioVistoria = Calendar.getInstance().getTime();
    }

    public void setupEvidencias(){
        // Category 0 is passed to the group query whenever idLoja is not positive.
        Long categoria = 0L;
        if(this.idLoja > 0){
            categoria = this.getLoja().categoriaLoja().categoryId;
        }
        List<Grupo> grupos = Grupo.findByShoppingTipoAndCategory(this.idShopping, this.idTipoVistoria, categoria);
        List<Evidencia> evidencias = new ArrayList<Evidencia>();
        for(Grupo g : grupos){
            for(Recomendacao r : g.getRecomendacoes()){
                Evidencia e = new Evidencia();
                // getId() is only set after this record has been saved, so call this afterwards or
                // each evidence gets no id_vistoria.
                e.idVistoria = this.getId();
                e.idRecomendacao = r.getId();
                e.idGrupo = g.getId();
                // Every evidence starts as "0"; only "1" counts toward getEvidenciasPreenchidas.
                e.ocorrencia = "0";
                evidencias.add(e);
            }
        }
        // All new rows are written in one transaction rather than one save each.
        Evidencia.saveInTx(evidencias);
    }

    public void adjustRevistorias(){
        // The store comes from Globals.vistoria, not this record, so that global must be set
        // before calling.
        List<Revistoria> revistorias = Revistoria.findByLoja(Globals.vistoria.idLoja);
        for(Revistoria r : revistorias){
            List<Evidencia> evidencias = Evidencia.findByVistoriaAndRecomendacao(this.getId(), r.idRecomendacao);
            // Only the first matching evidence is updated. For example, status "RESOLVIDA" gives
            // ocorrencia "0", and any other status gives "1", carrying over the prior evidence id
            // and date.
            if(evidencias.size() > 0){
                Evidencia e = evidencias.get(0);
                if(r.status.equals("RESOLVIDA")){
                    e.ocorrencia = "0";
                }else{
                    e.ocorrencia = "1";
                }
                e.idEvidencia = r.idEvidencia;
                e.dataOriginal = r.dtVistoria;
                e.save();
            }
            // The revistoria is linked to this record even when no evidence matched its
            // recommendation.
            r.idVistoria = this.getId();
            r.save();
        }
    }

    public static Vistoria findById(Long id){
        return findById(Vistoria.class, id);
    }

    public Usuario getUsuario(){
        return Usuario.findById(this.idUsuario);
    }

    public List<Evidencia> getEvidencias(){
        return Evidencia.findByVistoria(this.getId());
    }

    public List<Revistoria> getRevistorias(){
        return Revistoria.findByVistoria(this.getId());
    }

    public List<Evidencia> getEvidenciasPreenchidas(){
        // An evidence counts as filled if it is marked as occurring, has a photo, or is linked to
        // an earlier evidence.
        return Evidencia.find(Evidencia.class, "id_vistoria = ? and (ocorrencia = '1' or foto is not null or id_evidencia is not null)", this.getId().toString());
    }

    public TipoVistoria getTipoVistoria(){
        return TipoVistoria.findById(TipoVistoria.class, this.idTipoVistoria);
    }

    public Loja getLoja(){
        return Loja.findById(Loja.class, this.idLoja);
    }

    public List<Evidencia> getEvidenciasSemFoto(){
        // Selects occurrences that still need a photo: no photo of their own and no linked earlier
        // evidence.
        return Evidencia.find(Evidencia.class, "id_vistoria = ? and foto is null and ocorrencia = '1' and id_evidencia is null", this.getId().toString());
    }

    public static List<Vistoria> findByShoppingAndStatusDif(Long idShopping, String status){
        // Results are ordered newest first by id.
        return find(Vistoria.class, "id_shopping = ? and status <> ? order by id desc", idShopping.toString(), status);
    }

    public static List<Vistoria> findByShoppingAndStatus(Long idShopping, String status){
        return find(Vistoria.class, "id_shopping = ? and status = ? order by id desc", idShopping.toString(), status);
    }

    public static Long countNaoEnviadas(Long idUsuario){
        return count(Vistoria.class, "id_usuario = ? and status = 'NÃO ENVIADA'", new String[]{idUsuario.toString()});
    }

    public static List<Vistoria> findByUser(Long idUsuario){
        return find(Vistoria.class, "id_usuario = ?", idUsuario.toString());
    }

    public static List<Vistoria> findByUserAndStatusDif(Long idUsuario, String status){
        return find(Vistoria.class, "id_usuario = ? and status <> ? order by id desc", idUsuario.toString(), status);
    }

    public static List<Vistoria> findByUserAndStatus(Long idUsuario, String status){
        return find(Vistoria.class, "id_usuario = ? and status = ?", idUsuario.toString(), status);
    }

    public static void deleteByUserAndStatus(Long idUsuario, String status){
        List<Vistoria> vistorias = findByUserAndStatus(idUsuario, status);
        // Each match goes through deleteCascade, so its evidence is removed too.
        for(Vistoria v : vistorias) v.deleteCascade();
    }

    public void deleteCascade(){
        cascade();
        delete();
    }

    /**
     * Evidence rows are deleted, but revistorias are only unlinked by nulling idVistoria and
     * saving, so they remain available.
     */
    public void cascade(){
        for(Evidencia e : this.getEvidencias()){
            e.delete();
        }
        for(Revistoria r : getRevistorias()) {
            r.idVistoria = null;
            r.save();
        }
    }

    @Ignore
    Bitmap fotoBitmap;
    @Ignore
    Bitmap fotoOriginalBitmap;

    public void setFoto(Bitmap bitmap){
        // imagem holds the Base64 form of the bitmap; any cached bitmap is left unchanged.
        this.imagem = ImageUtils.toBase64(bitmap);
    }

    public String getImagem(){
        return this.imagem;
    }

    /**
     * Decodes imagem once into a bitmap with corner radius 20 and caches it in fotoBitmap. When
     * imagem is null, it defers to getOriginalFoto.
     */
    public Bitmap getFoto(Context context){
        if(this.fotoBitmap == null){
            if(this.imagem == null){
                return getOriginalFoto(context);
            }
            this.fotoBitmap = ImageUtils.getRoundedCornerBitmap(this.imagem, 20);
        }
        return this.fotoBitmap;
    }

    /**
     * Shares the fotoOriginalBitmap cache with getOriginalFoto, so the first bitmap loaded is
     * returned by both, whatever url is passed later. A missing file returns null without caching,
     * so later calls try again.
     */
    public Bitmap getOriginalImagem(Context context, String url){
        if(this.fotoOriginalBitmap == null){
            if(url == null) return null;
            File file = new File(context.getFilesDir(), url);
            if(file.exists())
                this.fotoOriginalBitmap = ImageUtils.getRoundedCornerBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()), 20);
            else
                return null;
        }
        return this.fotoOriginalBitmap;
    }

    public Bitmap getOriginalFoto(Context context){
        if(this.fotoOriginalBitmap == null){
            if(this.imagem == null) return null;
            // Here imagem is read as a file name relative to the app's private files directory.
            File file = new File(context.getFilesDir(), this.imagem);
            if(file.exists())
                this.fotoOriginalBitmap = ImageUtils.getRoundedCornerBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()), 20);
            else
                return null;
        }
        return this.fotoOriginalBitmap;
    }

}
