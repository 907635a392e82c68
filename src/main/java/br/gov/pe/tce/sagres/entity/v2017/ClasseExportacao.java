/*
 * JPA entity keyed by class name. It both selects the classes the export handles and carries each
 * class's result back to the caller, which prints or checks it.
 */
package br.gov.pe.tce.sagres.entity.v2017;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * A class to export. Only rows with indicadorExportacao 'S' are exported; situacao,
 * registrosLidos, valor and informacoes are set by the export.
 */
@Entity
public class ClasseExportacao extends EntityTCE {

    @Id
    private String nomeClasse;
    /**
     * No accessor exists here, so it is read only through JPA mapping or queries.
     */
    private String indicadorExportacao;
    /**
     * The export test expects "OK" after success and null for a class whose step failed.
     */
    private String situacao;
    private Integer registrosLidos;
    /**
     * Holds formatted text rather than a number, e.g. "R$ 1.234,50" for a total or "-   " for a
     * class without a summed field.
     */
    private String valor;
    /**
     * In the test this is "Nada a Informar" when the class had no rows, and empty otherwise.
     */
    private String informacoes;

    public String getNomeClasse() {
        return nomeClasse;
    }

    public void setNomeClasse(String nomeClasse) {
        this.nomeClasse = nomeClasse;
    }

    public String getSituacao() {
        return situacao;
    }

    public void setSituacao(String situacao) {
        this.situacao = situacao;
    }

    public Integer getRegistrosLidos() {
        return registrosLidos;
    }

    public void setRegistrosLidos(Integer registrosLidos) {
        this.registrosLidos = registrosLidos;
    }

    public String getValor() {
        return valor;
    }

    public void setValor(String valor) {
        this.valor = valor;
    }

    public String getInformacoes() {
        return informacoes;
    }

    public void setInformacoes(String informacoes) {
        this.informacoes = informacoes;
    }
}
