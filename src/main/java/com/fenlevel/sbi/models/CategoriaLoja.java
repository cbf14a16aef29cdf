/*
 * Sugar ORM record linking a shopping to a category; findByShopping filters on id_shopping, and
 * category() loads the Category named by categoryId.
 */
package com.fenlevel.sbi.models;

import com.orm.SugarRecord;

import java.util.List;

public class CategoriaLoja extends SugarRecord {

    public Long idShopping;

    public Long categoryId;

    public Long ocorreMes;

    public CategoriaLoja() {

    }

    public static List<CategoriaLoja> findByShopping(Long idShopping) {
        return find(CategoriaLoja.class, "id_shopping = ?", idShopping.toString());
    }

    public Category category() {
        return Category.findById(Category.class, categoryId);
    }
}
