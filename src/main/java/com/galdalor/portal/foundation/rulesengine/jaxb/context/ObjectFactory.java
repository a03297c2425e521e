package com.galdalor.portal.foundation.rulesengine.jaxb.context;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the rulesengine.jaxb.context package.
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
     * The empty namespace matches the unqualified element names used throughout this schema.
     * Changing it would stop values elements from binding to the reference in SelectorType.
     */
    private static final QName _SelectorTypeValues_QNAME = new QName("", "values");

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package: com.galdalor.portal.foundation.
     * rulesengine.jaxb.context
     * 
     */
    public ObjectFactory() {

    }

    /**
     * Create an instance of {@link OperatorsType }
     * 
     */
    public OperatorsType createOperatorsType() {
        return new OperatorsType();
    }

    /**
     * Create an instance of {@link SegmentType }
     * 
     */
    @Deprecated
    public SegmentType createSegmentType() {
        return new SegmentType();
    }

    /**
     * Create an instance of {@link TypesType }
     * 
     */
    public TypesType createTypesType() {
        return new TypesType();
    }

    /**
     * Create an instance of {@link SelectorType }
     * 
     */
    public SelectorType createSelectorType() {
        return new SelectorType();
    }

    /**
     * Create an instance of {@link OperatorType }
     * 
     */
    public OperatorType createOperatorType() {
        return new OperatorType();
    }

    /**
     * Create an instance of {@link ValueType }
     * 
     */
    public ValueType createValueType() {
        return new ValueType();
    }

    /**
     * Create an instance of {@link Targeting }
     * 
     */
    public Targeting createTargeting() {
        return new Targeting();
    }

    /**
     * Create an instance of {@link ContextType }
     * 
     */
    public ContextType createContextType() {
        return new ContextType();
    }

    /**
     * Create an instance of {@link TypeType }
     * 
     */
    public TypeType createTypeType() {
        return new TypeType();
    }

    /**
     * Create an instance of {@link ValuesType }
     * 
     */
    public ValuesType createValuesType() {
        return new ValuesType();
    }

    /**
     * Create an instance of {@link ContextsType }
     * 
     */
    public ContextsType createContextsType() {
        return new ContextsType();
    }

    /**
     * Create an instance of {@link SegmentsType }
     * 
     */
    @Deprecated
    public SegmentsType createSegmentsType() {
        return new SegmentsType();
    }

    /**
     * Create an instance of {@link SelectorsType }
     * 
     */
    public SelectorsType createSelectorsType() {
        return new SelectorsType();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}
     * {@link ValuesType }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "", name = "values", scope = SelectorType.class)
    public JAXBElement<ValuesType> createSelectorTypeValues(final ValuesType value) {
        // The scope argument limits this declaration to values elements inside a selector. That is
        // what lets SelectorType's mixed content hold the element as a JAXBElement instead of a
        // plain object.
        return new JAXBElement<ValuesType>(_SelectorTypeValues_QNAME, ValuesType.class, SelectorType.class, value);
    }

}
