/*
 * Sugar ORM record for a named location in a shopping. toString returns nomeLocal, so anything
 * that prints the object shows the name. Both static helpers filter on id_shopping, and
 * deleteByShopping returns how many rows it removed.
 */
package com.fenlevel.sbi.models;

import com.orm.SugarRecord;

import java.util.Date;
import java.util.List;

public class Local extends SugarRecord {

    public String nomeLocal;

    public Long idShopping;

    public Long idRede;

    public Long idStatus;

    public Date createdAt;

    public Date updatedAt;

    public Date deletedAt;

    public Local() {
    }

    @Override
    public String toString() {
        return this.nomeLocal;
    }

    public static int deleteByShopping(Long idShopping) {
        return deleteAll(Local.class, "id_shopping = ?", idShopping.toString());
    }

    public static List<Local> findByShopping(Long idShopping) {
        return find(Local.class, "id_shopping = ?", idShopping.toString());
    }
}
