package com.fenlevel.sbi.extras;

/**
 * A row of PisosSetoresSection: its text, its pending count and the record id.
 */
public interface RecyclerItem {
    String label();

    Long countPendencias();

    Long getId();
}
