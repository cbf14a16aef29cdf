/*
 * Sugar ORM record for a floor of a shopping that also acts as a RecyclerItem. Its label is
 * nomePiso and its pending count comes from ShoppingOcorrencia.countByPiso. selecionado and
 * desativado are in-memory flags, false by default and marked @Ignore, so they are not saved.
 */
package com.fenlevel.sbi.models;

import com.fenlevel.sbi.extras.RecyclerItem;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.util.Date;
import java.util.List;

public class Piso extends SugarRecord implements RecyclerItem {

    public String nomePiso;

    public Long idShopping;

    public Date createdAt;

    public Date updatedAt;

    public Long idStatus;

    @Ignore
    public boolean selecionado = false;

    @Ignore
    public boolean desativado = false;

    public Piso() {

    }

    public static Piso findById(Long id) {
        return findById(Piso.class, id);
    }

    @Override
    public String label() {
        return this.nomePiso;
    }

    @Override
    public Long countPendencias() {
        return ShoppingOcorrencia.countByPiso(getId(), 0);
    }

    public static int deleteByShopping(Long idShopping) {
        return deleteAll(Piso.class, "id_shopping = ?", idShopping.toString());
    }

    public static List<Piso> findByShopping(Long idShopping) {
        return find(Piso.class, "id_shopping = ?", idShopping.toString());
    }

    /**
     * Loads the sectors from Setor.findByPiso on every call; nothing is cached.
     */
    public List<Setor> setores() {
        return Setor.findByPiso(this.getId());
    }

    /**
     * The count overload takes its where arguments as a String array, unlike find and deleteAll,
     * which take varargs.
     */
    public static Long countByShopping(Long idShopping) {
        return count(Piso.class, "id_shopping = ?", new String[]{idShopping.toString()});
    }

}
