/*
 * List of strings bound to XML through JAXB. The varargs constructor presizes to the argument
 * count and adds the values in order, and getObjects exposes the list itself.
 */
package com.galdalor.portal.orchestrator.domain.configuration;

import com.galdalor.portal.commons.domain.GenericList;

import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ApprovalGroups extends GenericList<String> {

    public ApprovalGroups() {
    	super();
    }
    
    public ApprovalGroups(Collection<? extends String > coll){
    	super(coll);
    }
    
    public ApprovalGroups(String...pGroups){
    	super(pGroups.length);
    	// Values are added as given, duplicates and nulls included.
    	for (String item: pGroups)
    		add(item);
    }

	public List<String> getObjects() {
		return this;
	}
}
