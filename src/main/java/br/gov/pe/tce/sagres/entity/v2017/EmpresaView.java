/*
 * Maps the same id, CNPJ and name columns as Empresa under its own entity name.
 */
package br.gov.pe.tce.sagres.entity.v2017;

import javax.persistence.Entity;
import javax.persistence.Id;

/** A database view over Empresa. */
@Entity
public class EmpresaView extends EntityTCE {

    @Id
    private Long id;
    private String cnpj;
    private String nome;
}
