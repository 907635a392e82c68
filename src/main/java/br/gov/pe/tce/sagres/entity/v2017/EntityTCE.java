/*
 * Shared JPA superclass that makes the entities Serializable and gives each one a
 * PropertyChangeSupport, which @Transient keeps out of the mapped columns.
 */
package br.gov.pe.tce.sagres.entity.v2017;

import java.beans.PropertyChangeSupport;
import java.io.Serializable;

import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;

@MappedSuperclass
public abstract class EntityTCE implements Serializable {

    @Transient
    protected PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
}
