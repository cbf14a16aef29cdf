/*
 * Sugar ORM record for a grupo of recomendacoes. getRecomendacoes fetches the active recomendacoes
 * of this group for its own shopping.
 */
package com.fenlevel.sbi.models;

import com.orm.SugarRecord;

import java.util.List;

public class Grupo extends SugarRecord {

    public Long idShopping;
    public String nome;
    public String descricao;
    public Long idStatus;
    public Long ordem;
    public Long idCategoria;
    public Long idTipoVistoria;

    public Grupo() {

    }

    public static Grupo findById(Long id) {
        return findById(Grupo.class, id);
    }

    public List<Recomendacao> getRecomendacoes() {
        return Recomendacao.findByShoppingAndGrupo(this.idShopping, this.getId());
    }

    /**
     * Besides the given values, this matches rows whose id_shopping or id_categoria is 0, but only
     * active ones (id_status 1) of the given inspection type, sorted by ordem.
     */
    public static List<Grupo> findByShoppingTipoAndCategory(Long idShopping, Long tipoVistoria, Long idCategoria) {
        return find(Grupo.class, "(id_shopping = ? or id_shopping = 0) and id_tipo_vistoria = ? and (id_categoria = ? or id_categoria = 0) and id_status = 1 order by ordem", idShopping.toString(), tipoVistoria.toString(), idCategoria.toString());
    }

}
