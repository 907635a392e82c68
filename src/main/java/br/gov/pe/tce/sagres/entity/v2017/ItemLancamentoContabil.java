/*
 * Entity keyed by id with a reference year and month and a BigDecimal valor that carries the
 * runtime-retained Somar marker.
 */
package br.gov.pe.tce.sagres.entity.v2017;

import br.gov.pe.tce.sagres.importacao.Somar;

import java.math.BigDecimal;

import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
public class ItemLancamentoContabil extends EntityTCE {

    @Id
    private Long id;
    private Short anoReferencia;
    private Short mesReferencia;
    @Somar
    private BigDecimal valor;
}
