/*
 * Stores a setor row linked to a shopping and a piso, and exposes it as a RecyclerItem whose label
 * is the setor name and whose pending count is the number of its unresolved occurrences.
 */
package com.fenlevel.sbi.models;

import com.fenlevel.sbi.extras.RecyclerItem;
import com.orm.SugarRecord;

import java.util.Date;
import java.util.List;

public class Setor extends SugarRecord implements RecyclerItem {
    public Long idStatus;
    public Long idShopping;
    public Long idPiso;
    public String nomeSetor;
    public Date createdAt;
    public Date updatedAt;

    public static Setor findById(Long id) {
        return Setor.findById(Setor.class, id);
    }

    @Override
    public String label() {
        return nomeSetor;
    }

    /**
     * Passes 0 as resolvida, so only open occurrences count. getId() must be non-null, so the
     * record has to be saved first.
     */
    @Override
    public Long countPendencias() {
        return ShoppingOcorrencia.countBySetor(getId(), 0);
    }

    public static int deleteByShopping(Long shoppingId) {
        return deleteAll(Setor.class, "id_shopping = ?", shoppingId.toString());
    }

    public static List<Setor> findByPiso(Long pisoId) {
        return find(Setor.class, "id_piso = ?", pisoId.toString());
    }

    public static Long countByShopping(Long id) {
        return count(Setor.class, "id_shopping = ?", new String[]{id.toString()});
    }
}
