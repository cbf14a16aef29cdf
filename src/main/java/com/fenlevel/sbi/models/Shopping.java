/*
 * Stores a shopping row and derives summary counts from related tables (unresolved occurrences,
 * pisos and setores), each matched on this record's id. The three send counters are plain int
 * fields and start at 0.
 */
package com.fenlevel.sbi.models;

import com.orm.SugarRecord;

import java.util.Date;

public class Shopping extends SugarRecord {
    public Long idStatus;
    public Date createdAt;
    public Date updatedAt;
    public Date deletedAt;
    public String nomeShopping;
    public String path;
    public String pathBanner;
    public Long idRegional;
    public Long idRede;
    public Date sendAt;
    public int rondasEnviadas;
    public int vistoriasEnviadas;
    public int revistoriasEnviadas;

    public static Shopping findById(Long id) {
        return Shopping.findById(Shopping.class, id);
    }

    /**
     * 0 is the resolvida value, so resolved occurrences are not counted.
     */
    public Long quantidadeProblemas() {
        return ShoppingOcorrencia.countByShopping(getId(), 0);
    }


    public Long quantidadePisos() {
        return Piso.countByShopping(getId());
    }

    public Long quantidadeSetores() {
        return Setor.countByShopping(getId());
    }

}
