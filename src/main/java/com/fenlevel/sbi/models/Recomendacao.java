/*
 * Sugar ORM record for a recommendation in a grupo, with a risk value, description texts and a
 * norm reference. Queries treat id_shopping 0 as matching alongside any given shopping.
 */
package com.fenlevel.sbi.models;

import com.orm.SugarRecord;

import java.util.List;

public class Recomendacao extends SugarRecord {

    public Long idShopping;

    public Long idGrupo;

    public Long risco;

    public String descRecomendacao;

    public String descRecomendacaoOk;

    public String normaRecomendacao;

    public Long idStatus;

    public Recomendacao() {

    }

    public static Recomendacao findById(Long id) {
        return findById(Recomendacao.class, id);
    }

    /**
     * Also removes every row with id_shopping 0, so deleting for any one shopping also wipes the
     * rows the other shoppings match through 0.
     */
    public static int deleteByShopping(Long idShopping) {
        return deleteAll(Recomendacao.class, "id_shopping = ? or id_shopping = 0", idShopping.toString());
    }

    /**
     * Only active rows (id_status 1) of the group, for this shopping or with id_shopping 0.
     */
    public static List<Recomendacao> findByShoppingAndGrupo(Long idShopping, Long idGrupo) {
        return find(Recomendacao.class, "(id_shopping = ? or id_shopping = 0) and id_grupo = ? and id_status = 1", idShopping.toString(), idGrupo.toString());
    }

    public Grupo grupo() {
        return Grupo.findById(this.idGrupo);
    }
}
