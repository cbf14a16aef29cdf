/*
 * Records a verification of an occurrence, optionally within a ronda, with a resolvida flag and an
 * enviada flag. Photos link to it by id_shopping_verificacao, and the @Ignore fields carry the
 * photos and the parent occurrence in memory only.
 */
package com.fenlevel.sbi.models;

import com.fenlevel.sbi.extras.Globals;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ShoppingVerificacao extends SugarRecord {
    public Long idShoppingRonda;
    public Long idUsuario;
    public Long idShoppingOcorrencia;
    public Date createdAt;
    public Date updatedAt;
    public String observacao;
    public boolean resolvida;
    public Boolean enviada;

    @Ignore
    public List<ShoppingVerificacaoFoto> shoppingVerificacaoFotos;
    @Ignore
    public ShoppingOcorrencia shoppingOcorrencia;

    /**
     * enviada starts true and setup() switches it to false, so only records prepared through
     * setup() begin unsent.
     */
    public ShoppingVerificacao() {
        enviada = true;
    }

    /**
     * Globals.usuario must be set before this is called.
     */
    public void setup() {
        createdAt = Calendar.getInstance().getTime();
        idUsuario = Globals.usuario.getId();
        resolvida = false;
        enviada = false;
    }

    public static ShoppingVerificacao findById(Long id) {
        return ShoppingVerificacao.findById(ShoppingVerificacao.class, id);
    }

    public static List<ShoppingVerificacao> findByRonda(Long ronda_id) {
        return find(ShoppingVerificacao.class, "id_shopping_ronda= ?", ronda_id.toString());
    }

    /**
     * Leaves out unsent verifications (enviada = 0) and orders them newest id first.
     */
    public static List<ShoppingVerificacao> findByOcorrencia(Long ocorrencia_id) {
        return find(ShoppingVerificacao.class, "id_shopping_ocorrencia = ? and enviada = 1", new String[]{ocorrencia_id.toString()} , null, "id desc", null);
    }

    public List<ShoppingVerificacaoFoto> shoppingVerificacaoFotos() {
        return ShoppingVerificacaoFoto.findByShoppingVerificacao(getId());
    }

    public ShoppingOcorrencia shoppingOcorrencia() {
        return ShoppingOcorrencia.findById(idShoppingOcorrencia);
    }

    public Usuario usuario() {
        return Usuario.findById(idUsuario);
    }
}
