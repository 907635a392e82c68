/*
 * Entity with getters but no setters, so JPA fills it from the row keyed by codigoUG. Its year and
 * month give the exported period, and the export test also uses month 13.
 */
package br.gov.pe.tce.sagres.entity.v2017;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * The managing unit and the period that is exported.
 */
@Entity
public class UnidadeGestora extends EntityTCE {

    @Id
    private String codigoUG;
    private Short anoReferencia;
    private Short mesReferencia;

    public String getCodigoUG() {
        return codigoUG;
    }

    public Short getAnoReferencia() {
        return anoReferencia;
    }

    public Short getMesReferencia() {
        return mesReferencia;
    }
}
