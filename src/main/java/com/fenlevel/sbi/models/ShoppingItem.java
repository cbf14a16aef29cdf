/*
 * Stores an item of a shopping, tied to a setor and a grupo and carrying text coordinates, with
 * lookup by id and bulk removal per shopping.
 */
package com.fenlevel.sbi.models;

import com.orm.SugarRecord;

import java.util.Date;

public class ShoppingItem extends SugarRecord {
    public Long idStatus;
    public Long idShopping;
    public Long idSetor;
    public Long idGrupo;
    public String codItem;
    public String latitude;
    public String longitude;
    public Date createdAt;
    public Date updatedAt;

    public static ShoppingItem findById(Long id) {
        return ShoppingItem.findById(ShoppingItem.class, id);
    }

    /**
     * Also removes rows whose id_shopping is 0.
     */
    public static int deleteByShopping(Long shoppingId) {
        return deleteAll(ShoppingItem.class, "id_shopping = ? or id_shopping = 0", shoppingId.toString());
    }

}
