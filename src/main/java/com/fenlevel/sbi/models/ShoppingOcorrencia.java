/*
 * Records an occurrence found during a ronda, placed by shopping, piso, setor and grupo, with a
 * resolvida flag that the count helpers match against 0 or 1. New occurrences take their user,
 * shopping, piso and setor from Globals through setup(). Child ShoppingVerificacao rows link back
 * through id_shopping_ocorrencia, and their photos link through id_shopping_verificacao.
 * saveInTxCascade writes that tree from the in-memory lists, and deleteByShopping removes it from
 * the bottom up.
 */
package com.fenlevel.sbi.models;

import com.fenlevel.sbi.extras.Globals;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ShoppingOcorrencia extends SugarRecord {
    public Long idShoppingItem;
    public Long idShoppingRonda;
    public Long idPiso;
    public Long idSetor;
    public Long idGrupo;
    public Long idUsuario;
    public Long idRecomendacao;
    public Long idShopping;
    public String latitude;
    public String longitude;
    public Date createdAt;
    public Date updatedAt;
    public boolean resolvida;
    /**
     * Defaults to false and becomes true only through setup() or a direct assignment.
     */
    public boolean nova = false;

    public boolean positiva;
    /**
     * Not stored. Callers fill it before saveInTxCascade, which needs it non-null.
     */
    @Ignore
    public List<ShoppingVerificacao> shoppingVerificacoes;

    /**
     * Globals.usuario, Globals.currentPiso and Globals.currentSetor must all be set before this is
     * called, or it throws on the first null one it reads.
     */
    public void setup() {
        createdAt = Calendar.getInstance().getTime();
        idShopping = Globals.usuario.shoppingId;
        idUsuario = Globals.usuario.getId();
        resolvida = false;
        nova = true;
        idPiso = Globals.currentPiso.getId();
        idSetor = Globals.currentSetor.getId();
    }

    public static ShoppingOcorrencia findById(Long id) {
        return ShoppingOcorrencia.findById(ShoppingOcorrencia.class, id);
    }

    public Recomendacao recomendacao() {
        return Recomendacao.findById(idRecomendacao);
    }

    /**
     * resolvida is compared as 0 or 1, matching how SQLite stores the boolean field; pass 0 for
     * open occurrences and 1 for resolved ones.
     */
    public static Long countByShopping(Long idShopping, Integer resolvida) {
        return count(ShoppingOcorrencia.class, "id_shopping = ? and resolvida = ?", new String[]{idShopping.toString(), resolvida.toString()});
    }

    public static Long countByPiso(Long idPiso, Integer resolvida) {
        return count(ShoppingOcorrencia.class, "id_piso= ? and resolvida = ?", new String[]{idPiso.toString(), resolvida.toString()});
    }

    public static Long countBySetor(Long idSetor, Integer resolvida) {
        return count(ShoppingOcorrencia.class, "id_setor= ? and resolvida = ?", new String[]{idSetor.toString(), resolvida.toString()});
    }

    public static Long countBySetorAndGrupo(Long idSetor, Long idGrupo, Integer resolvida) {
        return count(ShoppingOcorrencia.class, "id_setor= ? and id_grupo= ? and resolvida = ?", new String[]{idSetor.toString(), idGrupo.toString(), resolvida.toString()});
    }

    public static List<ShoppingOcorrencia> findByRonda(Long idShoppingRonda) {
        return find(ShoppingOcorrencia.class, "id_shopping_ronda= ?", idShoppingRonda.toString());
    }

    /**
     * The extra arguments are group-by, order-by and limit, so this sorts by id_grupo without
     * grouping or limiting.
     */
    public static List<ShoppingOcorrencia> findBySetor(Long idSetor) {
        return find(ShoppingOcorrencia.class, "id_setor= ?", new String[]{idSetor.toString()}, null, "id_grupo", null);
    }

    public static List<ShoppingOcorrencia> findBySetorAndGrupo(Long idSetor, Long idGrupo) {
        return find(ShoppingOcorrencia.class, "id_setor= ? and id_grupo= ?", idSetor.toString(), idGrupo.toString());
    }

    public Boolean temVerificacaoEmAberto() {
        return ShoppingVerificacao.count(ShoppingVerificacao.class, "id_shopping_ocorrencia = ? and enviada = 0", new String[]{getId().toString()}) > 0;
    }

    /**
     * Throws IndexOutOfBoundsException when no verification has enviada 0, so check
     * temVerificacaoEmAberto first.
     */
    public ShoppingVerificacao verificacaoEmAberto() {
        return ShoppingVerificacao.find(ShoppingVerificacao.class, "id_shopping_ocorrencia = ? and enviada = 0", getId().toString()).get(0);
    }

    /**
     * Picks the verification with the highest id, sent or not. The query runs twice, once to test
     * for a row and once to read it, and null is returned when there is none.
     */
    public ShoppingVerificacao ultimaVerificacao() {
        if (ShoppingVerificacao.find(ShoppingVerificacao.class, "id_shopping_ocorrencia = ?", new String[]{getId().toString()}, null, "id DESC", "1").size() > 0) {
            return ShoppingVerificacao.find(ShoppingVerificacao.class, "id_shopping_ocorrencia = ?", new String[]{getId().toString()}, null, "id DESC", "1").get(0);
        }
        else {
            return null;
        }
    }

    public Piso piso() {
        return Piso.findById(idPiso);
    }

    public Setor setor() {
        return Setor.findById(idSetor);
    }

    /**
     * Returns only sent verifications (enviada = 1), newest id first.
     */
    public List<ShoppingVerificacao> verificacoes() {
        return ShoppingVerificacao.findByOcorrencia(getId());
    }

    /**
     * Saves every photo list, then each occurrence's verifications, then the occurrences, each
     * batch in its own transaction. Every shoppingVerificacoes and shoppingVerificacaoFotos list
     * must be non-null or the loops throw.
     */
    public static void saveInTxCascade(List<ShoppingOcorrencia> shoppingOcorrencias) {
        for(ShoppingOcorrencia shoppingOcorrencia: shoppingOcorrencias) {
            for(ShoppingVerificacao verificacao: shoppingOcorrencia.shoppingVerificacoes) {
                ShoppingVerificacaoFoto.saveInTx(verificacao.shoppingVerificacaoFotos);
            }

            ShoppingVerificacao.saveInTx(shoppingOcorrencia.shoppingVerificacoes);
        }

        saveInTx(shoppingOcorrencias);
    }

    /**
     * Deletes the shopping's occurrences and those with id_shopping 0, each after its
     * verifications and their photos. Verifications come from verificacoes(), so only those with
     * enviada = 1 are reached. The return counts every row removed: one occurrence with two
     * verifications of one photo each gives 2 + 2 + 1 = 5.
     */
    public static int deleteByShopping(Long shoppingId) {
        int removidos = 0;

        List<ShoppingOcorrencia> shoppingOcorrencias = find(ShoppingOcorrencia.class, "id_shopping = ? or id_shopping = 0", shoppingId.toString());

        for(ShoppingOcorrencia shoppingOcorrencia: shoppingOcorrencias) {
            List<ShoppingVerificacao> shoppingVerificacoes = shoppingOcorrencia.verificacoes();

            for(ShoppingVerificacao shoppingVerificacao: shoppingVerificacoes) {
                List<ShoppingVerificacaoFoto> shoppingVerificacaoFotos = shoppingVerificacao.shoppingVerificacaoFotos();

                for(ShoppingVerificacaoFoto shoppingVerificacaoFoto: shoppingVerificacaoFotos) {
                    shoppingVerificacaoFoto.delete();
                    removidos++;
                }

                shoppingVerificacao.delete();
                removidos++;
            }

            shoppingOcorrencia.delete();
            removidos++;
        }

        return removidos;
    }
}
