package com.galdalor.portal.commons.api.content.jaxb;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java element interface generated in the
 * com.galdalor.portal.commons.api.content.jaxb package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the Java representation for XML content.
 * The Java representation of XML content can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups.  Factory methods for each of these are provided in
 * this class.
 *
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Must match the element name and namespace in the createModel declaration.
     */
    private final static QName _Model_QNAME = new QName("http://www.galdalor.com/content/model/1.0", "model");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package:
     * com.galdalor.portal.commons.api.content.jaxb
     *
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link TypeDefinitionType }
     *
     */
    public TypeDefinitionType createTypeDefinitionType() {
        return new TypeDefinitionType();
    }

    /**
     * Create an instance of {@link Choices }
     *
     */
    public Choices createChoices() {
        return new Choices();
    }

    /**
     * Create an instance of {@link Types }
     *
     */
    public Types createTypes() {
        return new Types();
    }

    /**
     * Create an instance of {@link Property.DefaultValue }
     *
     */
    public Property.DefaultValue createPropertyDefaultValue() {
        return new Property.DefaultValue();
    }

    /**
     * Create an instance of {@link ChoiceType }
     *
     */
    public ChoiceType createChoiceType() {
        return new ChoiceType();
    }

    /**
     * Create an instance of {@link Property }
     *
     */
    public Property createProperty() {
        return new Property();
    }

    /**
     * Create an instance of {@link ModelType }
     *
     */
    public ModelType createModelType() {
        return new ModelType();
    }

    /**
     * Create an instance of {@link TypeDefinitionType.Properties }
     *
     */
    public TypeDefinitionType.Properties createTypeDefinitionTypeProperties() {
        return new TypeDefinitionType.Properties();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ModelType }{@code >}}
     *
     */
    @XmlElementDecl(namespace = "http://www.galdalor.com/content/model/1.0", name = "model")
    public JAXBElement<ModelType> createModel(final ModelType pValue) {
        // ModelType has no @XmlRootElement, so it has to be wrapped in this element to be
        // marshalled as a root "model".
        return new JAXBElement<ModelType>(_Model_QNAME, ModelType.class, null, pValue);
    }

}
