package com.galdalor.portal.commons.api.content.jaxb.repository;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the
 * com.galdalor.portal.commons.api.content.jaxb.repository package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

	/**
	 * One shared immutable name for the root element; it must match the namespace and local name
	 * in the XmlRootElement annotation on CmisRepositoriesType, or marshalling the wrapper and the
	 * annotated class would produce different roots.
	 */
	private final static QName _Repositories_QNAME = new QName("http://www.galdalor.com/content/model/1.0", "repositories");

	/**
	 * Create a new ObjectFactory that can be used to create new instances of
	 * schema derived classes for package:
	 * com.galdalor.portal.commons.api.content.jaxb.repository
	 * 
	 */
	public ObjectFactory() {
	}

	/**
	 * Create an instance of {@link CmisRepositoryType }
	 * 
	 */
	public CmisRepositoryType createCmisRepositoryType() {
		// JAXB can use these factory methods when building objects, so they must stay public and
		// take no arguments.
		return new CmisRepositoryType();
	}

	/**
	 * Create an instance of {@link CmisRepositoriesType }
	 * 
	 */
	public CmisRepositoriesType createCmisRepositoriesType() {
		return new CmisRepositoriesType();
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link CmisRepositoriesType }{@code >}
	 * 
	 */
	@XmlElementDecl(namespace = "http://www.galdalor.com/content/model/1.0", name = "repositories")
	public JAXBElement<CmisRepositoriesType> createRepositories(
			CmisRepositoriesType value) {
		// The null scope marks this as a global element rather than one local to another type; the
		// value is wrapped, not copied, so later edits to it show up in the element.
		return new JAXBElement<CmisRepositoriesType>(_Repositories_QNAME,
				CmisRepositoriesType.class, null, value);
	}

}
