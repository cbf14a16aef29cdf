/*
 * Sugar ORM record for a store in a shopping. Static queries pick stores for searching, for
 * deadline review and for sending, while instance helpers pass this store's id to Revistoria
 * finders and counters. The revistorias field is marked @Ignore, so it is never saved and holds
 * only what a caller assigns. Searches wrap the text in %, so it matches anywhere in nome_loja or
 * numero_loja.
 */
package com.fenlevel.sbi.models;

import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Loja extends SugarRecord {

    public String nomeLoja;

    public String numeroLoja;

    public Long idShopping;

    public Long idRede;

    public Long idStatus;

    public Long idTipoVistoria;

    public String local;

    public String path;

    public Date lastSurvey;

    public Date createdAt;

    public Date updatedAt;

    public Date deletedAt;

    public String email;

    public Long idCategoria;

    public Boolean needNotification;

    public Date solutionDeadline;

    @Ignore
    public List<Revistoria> revistorias;

    public Loja() {

    }

    public static Loja findById(Long id) {
        return findById(Loja.class, id);
    }

    /**
     * Active stores (id_status 1) of the given shopping and inspection type, ordered by name; an
     * empty search matches every store because the pattern becomes %%.
     */
    public static List<Loja> findByShoppingWithSearch(Long idShopping, Long idTipoVistoria, String search) {
        return find(Loja.class, "id_status = 1 and id_shopping = ? and id_tipo_vistoria = ? and (nome_loja like ? or numero_loja like ?) order by nome_loja", idShopping.toString(), idTipoVistoria.toString(), "%" + search + "%", "%" + search + "%");
    }

    /**
     * Stores whose solution_deadline has passed, compared against the current time in epoch
     * milliseconds sent as a string. A deadline stored as 1000 matches once now is 1000 or later.
     * Only active stores with need_notification stored as '0' are included, earliest deadline
     * first.
     */
    public static List<Loja> findForReview(Long idShopping, String search) {
        return find(
                Loja.class,
                "need_notification = '0' and id_status = 1 and id_shopping = ? and solution_deadline is not null and solution_deadline <= ? and " +
                        "(nome_loja like ? or numero_loja like ?) order by solution_deadline",
                idShopping.toString(), String.valueOf(Calendar.getInstance().getTime().getTime()),
                "%" + search + "%", "%" + search + "%"
        );
    }

    /**
     * Stores of the shopping with at least one revistoria that is unsent and whose status is not
     * 'NUNCA VERIFICADA'; ifnull counts a null enviada as 'false', that is, unsent.
     */
    public static List<Loja> findForSend(Long idShopping) {
        return find(Loja.class, "id_shopping = ? and id in (" +
                "select id_loja from revistoria where ifnull(enviada, 'false') = 'false' and status <> 'NUNCA VERIFICADA'" +
                ")", idShopping.toString());
    }

    /**
     * Same unsent rule, limited to revistorias by the given user and not restricted to any
     * shopping.
     */
    public static List<Loja> findForSendUser(Long idUser) {
        return find(Loja.class, "id in (" +
                "select id_loja from revistoria where id_usuario_revistoria = ? and ifnull(enviada, 'false') = 'false' and status <> 'NUNCA VERIFICADA'" +
                ")", idUser.toString());
    }

    public static int deleteByShopping(Long idShopping) {
        return deleteAll(Loja.class, "id_shopping = ?", idShopping.toString());
    }

    /**
     * Looks up idCategoria in the CategoriaLoja table, not in Category.
     */
    public CategoriaLoja categoriaLoja() {
        return CategoriaLoja.findById(CategoriaLoja.class, this.idCategoria);
    }

    /**
     * Takes the first row of findLastVencidoByLoja, or null when that list is empty.
     */
    public Revistoria getLast() {
        List<Revistoria> revistorias = Revistoria.findLastVencidoByLoja(this.getId());

        if (revistorias.isEmpty()) {
            return null;
        }

        return revistorias.get(0);
    }

    public List<Revistoria> revistoriasVencidas() {
        return Revistoria.findVencidoByLoja(this.getId());
    }

    public List<Revistoria> revistoriasAVencer() {
        return Revistoria.findAVencerByLoja(this.getId());
    }

    public List<Revistoria> getRevistoriasForSend() {
        return Revistoria.findByLojaForSend(this.getId());
    }

    public List<Revistoria> lastSurvey() {
        return Revistoria.getLastSurvey(this.getId());
    }

    public List<Revistoria> userRevistorias(Long idUser) {
        return Revistoria.findByLojaAndUser(this.getId(), idUser);
    }

    public Long countRevistoriasVencidas() {
        return Revistoria.countVencidoByLoja(this.getId());
    }

    public Long countRevistoriasVencidasNaoVerificadas() {
        return Revistoria.countVencidoNaoVerificadoByLoja(this.getId());
    }

    public Long countRevistoriasForSend() {
        return Revistoria.countByLojaForSend(this.getId());
    }

    public Long countRevistorias() {
        return Revistoria.countByLoja(this.getId());
    }

    public Long countRevistoriasNaoVerificadas() {
        return Revistoria.countByLojaNaoVerificadas(this.getId());
    }

}
