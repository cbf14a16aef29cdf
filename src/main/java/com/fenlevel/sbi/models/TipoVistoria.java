/*
 * Stores a vistoria type, which shows as its name through toString.
 */
package com.fenlevel.sbi.models;

import com.orm.SugarRecord;

import java.util.List;

public class TipoVistoria extends SugarRecord {
    public Long idStatus;
    public String nomeTipoVistoria;
    public String modoAreaComum;
    public String modoRonda;

    @Override
    public String toString() {
        return nomeTipoVistoria;
    }

    /**
     * Returns only rows with id_status = 1, not every row.
     */
    public static List<TipoVistoria> findAll() {
        return find(TipoVistoria.class, "id_status = 1");
    }
}
