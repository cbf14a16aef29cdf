/*
 * Stores a user linked to one shopping by shoppingId. It reaches that user's vistorias, pending
 * revistoria lojas and unsent rondas through other models' queries keyed on this record's id.
 */
package com.fenlevel.sbi.models;

import com.orm.SugarRecord;

import java.util.Date;
import java.util.List;

public class Usuario extends SugarRecord {
    public Long status;
    public String email;
    public String gender;
    public String name;
    public Date birthAt;
    public String password;
    public String documentNumber;
    public Date hiredAt;
    public String rememberToken;
    public Date createdAt;
    public Date updatedAt;
    public Date deletedAt;
    public String phone;
    public String path;
    /**
     * Defaults to null, so it can hold three states: unset, true or false.
     */
    public Boolean canSendAll = null;

    public Long shoppingId;

    public static Usuario findById(Long id) {
        return Usuario.findById(Usuario.class, id);
    }

    /**
     * Returns the first row whose email matches, or null when none does.
     */
    public static Usuario findByEmail(String email) {
        List<Usuario> usuarios = find(Usuario.class, "email = ?", email);

        if (usuarios.isEmpty()) {
            return null;
        }

        return usuarios.get(0);
    }

    public static int deleteByShopping(Long id) {
        // Unlike several other models, rows with shopping id 0 are not removed here.
        return deleteAll(Usuario.class, "shopping_id = ?", id.toString());
    }

    public Long countNaoEnviadas() {
        return Vistoria.countNaoEnviadas(getId());
    }

    public List<Vistoria> getVistoriasByStatusDif(String status) {
        return Vistoria.findByUserAndStatusDif(getId(), status);
    }

    public List<Vistoria> getVistoriasByStatus(String status) {
        return Vistoria.findByUserAndStatus(getId(), status);
    }

    public List<Loja> getRevistoriasForSend() {
        return Loja.findForSendUser(getId());
    }


    /**
     * Returns only rondas not yet sent (enviada = 0).
     */
    public List<ShoppingRonda> shoppingRondas() {
        return ShoppingRonda.findByUsuario(getId());
    }

    public Shopping getShopping() {
        return Shopping.findById(shoppingId);
    }
}
