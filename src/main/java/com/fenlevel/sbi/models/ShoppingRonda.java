/*
 * Stores a ronda made by a user in a shopping; it starts when the object is built and stays open
 * until finalRonda is set. Occurrences and verifications link to it by id_shopping_ronda and are
 * fetched on demand, while the two @Ignore lists hold them in memory only.
 */
package com.fenlevel.sbi.models;

import com.fenlevel.sbi.extras.Globals;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ShoppingRonda extends SugarRecord {
    public Long idShopping;
    public Long idUsuario;
    public String pisos;
    public Date createdAt;
    public Date updatedAt;
    public Date inicioRonda;
    public Date finalRonda;
    public Boolean enviada;

    public String observacao;

    @Ignore
    public List<ShoppingVerificacao> shoppingVerificacoes;
    @Ignore
    public List<ShoppingOcorrencia> shoppingOcorrencias;

    /**
     * Reads Globals.usuario, which must be set. Sugar ORM also builds loaded records through this
     * constructor and then fills their fields from the row.
     */
    public ShoppingRonda() {
        createdAt = Calendar.getInstance().getTime();
        idShopping = Globals.usuario.shoppingId;
        idUsuario = Globals.usuario.getId();
        inicioRonda = Calendar.getInstance().getTime();
        enviada = false;
    }


    public static ShoppingRonda findById(Long id) {
        return ShoppingRonda.findById(ShoppingRonda.class, id);
    }

    /**
     * Looks across all shoppings and users for any ronda with no finalRonda.
     */
    public static Boolean temRondaEmAberto() {
        return count(ShoppingRonda.class, "final_ronda is null", null) > 0;
    }

    /**
     * Throws IndexOutOfBoundsException when temRondaEmAberto is false.
     */
    public static ShoppingRonda rondaEmAberto() {
        return find(ShoppingRonda.class, "final_ronda is null").get(0);
    }

    /**
     * Returns only unsent rondas (enviada = 0).
     */
    public static List<ShoppingRonda> findByShopping(Long idShopping) {
        return find(ShoppingRonda.class, "id_shopping = ? and enviada = 0", idShopping.toString());
    }

    public static List<ShoppingRonda> findByUsuario(Long idUsuario) {
        return find(ShoppingRonda.class, "id_usuario = ? and enviada = 0", idUsuario.toString());
    }

    public List<ShoppingOcorrencia> ocorrencias() {
        return ShoppingOcorrencia.findByRonda(getId());
    }

    public List<ShoppingVerificacao> verificacoes() {
        return ShoppingVerificacao.findByRonda(getId());
    }
}
