/*
 * A list of publish group name strings built on GenericList. It can be created empty, from a
 * collection or from varargs. getObjects returns the list itself.
 */
package com.galdalor.portal.orchestrator.domain.configuration;

import com.galdalor.portal.commons.domain.GenericList;

import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Simple wrapper class for JAXB.
 */
@XmlRootElement
public class PublishGroups extends GenericList<String> {

    public PublishGroups() {
    }

    public PublishGroups(Collection<? extends String> coll) {
        super((Collection<? extends String>) coll);
    }

    /**
     * Presizes the list to the argument count and adds the names in the order given.
     */
    public PublishGroups(String... pGroups) {
        super(pGroups.length);
        for (String item : pGroups) {
            this.add(item);
        }
    }

    public List<String> getObjects() {
        return this;
    }
}
