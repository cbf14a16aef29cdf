/*
 * Stores a status row holding only its name.
 */
package com.fenlevel.sbi.models;

import com.orm.SugarRecord;

public class Status extends SugarRecord {
    public String nomeStatus;
}
