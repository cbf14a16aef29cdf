/*
 * Sugar ORM record with a category's name and colour string.
 */
package com.fenlevel.sbi.models;

import com.orm.SugarRecord;

public class Category extends SugarRecord {

    public String nome;
    public String color;

    public Category() {

    }
}
