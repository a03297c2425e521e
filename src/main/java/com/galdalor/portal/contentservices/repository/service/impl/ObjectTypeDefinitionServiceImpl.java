package com.galdalor.portal.contentservices.repository.service.impl;

import com.galdalor.portal.commons.api.content.jaxb.ModelType;
import com.galdalor.portal.commons.api.content.jaxb.TypeDefinitionType;
import com.galdalor.portal.commons.api.content.jaxb.Types;
import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.contentservices.bootstrap.ModelDescriptorBootstrap;
import com.galdalor.portal.contentservices.bootstrap.TypeDefinitionFactory;
import com.galdalor.portal.contentservices.model.ObjectTypeDefinition;
import com.galdalor.portal.contentservices.repository.dao.ObjectTypeDefinitionDao;
import com.galdalor.portal.contentservices.repository.dao.PropertyDefinitionDao;
import com.galdalor.portal.contentservices.repository.domain.hibernate.impl.DomainObjectFactory;
import com.galdalor.portal.contentservices.repository.exception.ContentServicesRuntimeException;
import com.galdalor.portal.contentservices.repository.logging.LogEvents;
import com.galdalor.portal.contentservices.repository.service.ObjectTypeDefinitionService;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

import javax.xml.bind.JAXBException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinitionContainer;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisNotSupportedException;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.AbstractTypeDefinition;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.DocumentTypeDefinitionImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.FolderTypeDefinitionImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PolicyTypeDefinitionImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.RelationshipTypeDefinitionImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.TypeDefinitionContainerImpl;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.io.Resource;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * ObjectTypeDefinitionServiceImpl
 */
public class ObjectTypeDefinitionServiceImpl implements ObjectTypeDefinitionService, ApplicationContextAware {

    /**
     * Logger.
     */
    private static final StrictLogger LOGGER = LoggerFactory.CS.logger(ObjectTypeDefinitionServiceImpl.class);

    /**
     * Default depth.
     */
    private static final BigInteger DEFAULT_DEPTH = BigInteger.ONE;

    /**
     * Object factory.
     */
    private final DomainObjectFactory domainObjectFactory = new DomainObjectFactory();
    /**
     * Spring application context.
     */
    private ApplicationContext applicationContext;
    /**
     * Property definition DAO.
     */
    private PropertyDefinitionDao propertyDefinitionDao;
    /**
     * Object type definition DAO.
     */
    private ObjectTypeDefinitionDao objectTypeDefinitionDao;
    /**
     * Model descriptor bootstrap.
     */
    private ModelDescriptorBootstrap modelDescriptorBootstrap;

    @Override
    public void loadObjectTypeDefinitions() throws IOException, JAXBException {
        LOGGER.debug("Loading object type definitions...");

        // Each location may be a pattern that matches several resources. A match that does not
        // exist is skipped without an error.
        for (String location : modelDescriptorBootstrap.getSchemaLocations()) {
            Resource[] resources = applicationContext.getResources(location);
            for (Resource r : resources) {
                if (r.exists()) {
                    loadResource(r);
                }
            }
        }
        // The hierarchy is computed only after every resource location is processed, so parent and
        // child links cover types from all files.
        computeHierarchy();
    }

    /**
     * Loads object type definitions for a given resource.
     *
     * @param resource spring resource
     * @throws IOException   Signals that an I/O exception has occurred.
     * @throws JAXBException Signals that a JAXB exception has occurred.
     */
    private void loadResource(Resource resource) throws IOException, JAXBException {
        LOGGER.debug("Loading object type definition from " + resource.getFilename());
        // Parse with a reader that does not resolve external entities
        SAXSource source = new SAXSource(createXmlReader(), new InputSource(resource.getInputStream()));
        // Unmarshall the model descriptor
        ModelType ot = modelDescriptorBootstrap.getUnmarshaller().unmarshal(source, ModelType.class)
                .getValue();
        LOGGER.debug("loadTypeDefinitions(,..)");
        String namespace = ot.getNamespace();
        String prefix = ot.getPrefix();
        Types types = ot.getTypes();
        if (types != null) {
            for (TypeDefinitionType type : types.getType()) {
                LOGGER.debug("process type {}[{}]", type.getLocalName(), type.getId());

                // A type id that is already stored is not loaded again, so loading the same
                // descriptors twice adds no duplicates.
                ObjectTypeDefinition objTypeDef = getObjectTypeDefinition(type.getId());
                if (objTypeDef == null) {
                    loadTypeDefinition(namespace, prefix, type);
                }
            }
        }
    }

    /**
     * Creates a namespace aware XML reader with external entity and DTD loading disabled.
     *
     * @return the XML reader
     * @throws JAXBException if the reader cannot be created
     */
    private XMLReader createXmlReader() throws JAXBException {
        try {
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            // External entities and external DTD loading are switched off, so the parser never
            // reads files or URLs named inside the descriptor. Namespace awareness is needed for
            // JAXB to match the model's elements.
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            return parserFactory.newSAXParser().getXMLReader();
        } catch (ParserConfigurationException | SAXException e) {
            // Parser setup failures are turned into JAXBException so callers handle one checked
            // exception type for all XML problems.
            throw new JAXBException(e);
        }
    }

    /**
     * Creates an ObjectTypeDefinition from the given data and persists it.
     *
     * @param namespace
     * @param prefix
     * @param type
     */
    private void loadTypeDefinition(String namespace, String prefix, TypeDefinitionType type) {
        LOGGER.debug("loadTypeDefinition(service,{},{},{})", namespace, prefix, type.getId());
        TypeDefinitionFactory factory = new TypeDefinitionFactory(namespace, prefix, type);
        TypeDefinition isomorph = factory.newInstance();
        ObjectTypeDefinition parent = null;
        // The parent must already be stored to be found. Within one file, this relies on types
        // appearing after their parent. If the lookup finds nothing, parent is null.
        if (isomorph.getParentTypeId() != null) {
            parent = getDetailedTypeDefinition(isomorph.getParentTypeId());
        }
        ObjectTypeDefinition td = domainObjectFactory.buildObjectTypeDefinition(parent, isomorph);
        createObjectTypeDefinition(td);
    }

    /**
     * Sets the Spring application context.
     *
     * @param pApplicationContext ApplicationContext
     * @throws BeansException Exception
     */
    public void setApplicationContext(ApplicationContext pApplicationContext) throws BeansException {
        this.applicationContext = pApplicationContext;

    }

    /**
     * Returns the property definitions of the given type.
     *
     * @param typeDefinition ObjectTypeDefinition
     * @return List<PropertyDefinition>
     */
    private List<PropertyDefinition> getPropertyDefinitionsForType(ObjectTypeDefinition typeDefinition) {
        return getPropertyDefinitionDao().getDefinitionsForType(typeDefinition);
    }

    /**
     * @param propertyDefinitions to persist
     */
    @Override
    public void createPropertyDefinitions(List<PropertyDefinition> propertyDefinitions) {
        // Both null and empty lists are rejected with IllegalArgumentException, after logging the
        // error event.
        if (propertyDefinitions == null || propertyDefinitions.isEmpty()) {
            LOGGER.error(LogEvents.ERROR.PROPERTY_DEFINITIONS_MISSING_DURING_CREATION);
            throw new IllegalArgumentException("PropertyDefinitions cannot be empty or null");
        }
        for (PropertyDefinition propertyDefinition : propertyDefinitions) {
            createPropertyDefinition(propertyDefinition);
        }
    }

    /**
     * @param typeDefinition the typeDefinition to persist
     * @return the persisted ObjectTypeDefinition
     */
    @Override
    public ObjectTypeDefinition createObjectTypeDefinition(ObjectTypeDefinition typeDefinition) {
        // The type is stored before its property definitions. A null entry in
        // getContentPropertyDefinitions stops the loop with IllegalArgumentException after the
        // type is already written.
        objectTypeDefinitionDao.createTypeDefinition(typeDefinition);
        Collection<PropertyDefinition> propertyDefinitionList = typeDefinition.getContentPropertyDefinitions();
        for (PropertyDefinition propertyDefinition : propertyDefinitionList) {
            createPropertyDefinition(propertyDefinition);
        }
        return typeDefinition;

    }

    /**
     * @param propertyDefinition to persist
     * @return the PropertyDefinition
     */
    @Override
    public PropertyDefinition createPropertyDefinition(PropertyDefinition propertyDefinition) {
        if (propertyDefinition == null) {
            LOGGER.error(LogEvents.ERROR.PROPERTY_DEFINITION_MISSING_DURING_CREATION);
            throw new IllegalArgumentException(" Property definition cannot be null");
        }
        propertyDefinitionDao.createPropertyDefinition(propertyDefinition);
        return propertyDefinition;
    }

    /**
     * @param baseType
     * @return the root type definition of the base type
     */
    @Override
    public ObjectTypeDefinition getRootTypeDefinition(BaseTypeId baseType) {
        return objectTypeDefinitionDao.getRootTypeDefinition(baseType);

    }

    /**
     * @param typeId the typeId of the ObjectTypeDefinition to get
     * @return the ObjectTypeDefinition
     */
    @Override
    public ObjectTypeDefinition getObjectTypeDefinition(String typeId) {
        return objectTypeDefinitionDao.getObjectTypeDefinition(typeId);
    }

    /**
     * @param typeId
     * @return list of PropertyDefinitions for the typeId specified
     */
    @Override
    public List<PropertyDefinition> getPropertyDefinitionsForType(String typeId) {
        ObjectTypeDefinition objectTypeDefinition = objectTypeDefinitionDao.getObjectTypeDefinition(typeId);
        return getPropertyDefinitionsForType(objectTypeDefinition);
    }

    /**
     * @param baseType
     * @return the detailed type definition of the base type
     */
    @Override
    public ObjectTypeDefinition getDetailedBaseTypeDefinition(BaseTypeId baseType) {
        return objectTypeDefinitionDao.getDetailedTypeDefinition(baseType.value());
    }

    /**
     * Returns the Detailed ObjectTypeDefinition for the type specified.
     *
     * @param typeId the typeId of the ObjectTypeDefinition to get
     * @return the ObjectTypeDefinition
     */
    @Override
    public ObjectTypeDefinition getDetailedTypeDefinition(String typeId) {
        return objectTypeDefinitionDao.getDetailedTypeDefinition(typeId);
    }

    /**
     * @return the PropertyDefinitionDao
     */
    public PropertyDefinitionDao getPropertyDefinitionDao() {
        return propertyDefinitionDao;
    }

    /**
     * Set the PropertyDefinitionDao to be used for this server
     *
     * @param pPropertyDefinitionDao PropertyDefinitionDao
     */
    public void setPropertyDefinitionDao(PropertyDefinitionDao pPropertyDefinitionDao) {
        this.propertyDefinitionDao = pPropertyDefinitionDao;

    }

    /**
     * Set the ObjectTypeDefinitionDao to be used for this server
     *
     * @param pObjectTypeDefinitionDao ObjectTypeDefinitionDao
     */
    public void setObjectTypeDefinitionDao(ObjectTypeDefinitionDao pObjectTypeDefinitionDao) {
        this.objectTypeDefinitionDao = pObjectTypeDefinitionDao;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TypeDefinitionContainer getTypeById(String typeId) {
        ObjectTypeDefinition typeDefinition = getDetailedTypeDefinition(typeId);
        if (typeDefinition == null) {
            // no type found
            LOGGER.error(LogEvents.ERROR.GET_TYPE_BY_ID_NOT_FOUND, typeId, "any");
            // An unknown id is an exception here, not a null return. Callers such as getBaseType
            // and getTypeDescendants rely on this, which makes their own null check never true.
            throw new ContentServicesRuntimeException(String.format("Type %s not found.", typeId));
        }
        AbstractTypeDefinition transformedDefinition = createBaseTypeImplementation(typeDefinition);
        TypeDefinitionContainerImpl tdc = new TypeDefinitionContainerImpl(transformedDefinition);
        // Only direct children are wrapped; the child containers are built with no children of
        // their own.
        tdc.setChildren(getChildren(typeDefinition.getChildren()));
        return tdc;
    }

    /**
     * Returns the type definition with the given query name.
     *
     * @param typeQueryName the query name of the type
     * @return the type definition, or null if none exists
     */
    public TypeDefinition getTypeByQueryName(String typeQueryName) {
        ObjectTypeDefinition typeDefinition =
                objectTypeDefinitionDao.getDetailedObjectTypeDefinitionAsPerQueryName(typeQueryName);
        if (typeDefinition == null) {
            // Unlike getTypeById, an unknown query name gives null rather than an exception.
            return null;
        }
        return createBaseTypeImplementation(typeDefinition);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<TypeDefinitionContainer> getTypeDefinitionList() {
        List<ObjectTypeDefinition> allTypeDefinitions = objectTypeDefinitionDao.getAllDetailedTypeDefinitions();
        List<TypeDefinitionContainer> typeDefinitionContainers = new ArrayList<TypeDefinitionContainer>();
        if (allTypeDefinitions == null || allTypeDefinitions.isEmpty()) {
            // no type definitions
            return typeDefinitionContainers;
        } else {
            for (ObjectTypeDefinition typeDef : allTypeDefinitions) {
                Collection<ObjectTypeDefinition> childrenTypeDefinitions = typeDef.getChildren();
                // These getter calls discard their results. They touch the children, property
                // definitions and parent before conversion.
                typeDef.getPropertyDefinitions();

                typeDef.getParent();
                AbstractTypeDefinition typeDefImpl = createBaseTypeImplementation(typeDef);
                TypeDefinitionContainerImpl tdc = new TypeDefinitionContainerImpl(typeDefImpl);
                typeDefinitionContainers.add(tdc);

                List<TypeDefinitionContainer> childContainers = getChildren(childrenTypeDefinitions);
                tdc.setChildren(childContainers);
            }
        }
        return typeDefinitionContainers;
    }

    /**
     * Wraps the given child type definitions in type definition containers.
     *
     * @param childrenTypeDefinitions the child type definitions
     * @return the child containers
     */
    private List<TypeDefinitionContainer> getChildren(Collection<ObjectTypeDefinition> childrenTypeDefinitions) {
        List<TypeDefinitionContainer> childContainers = new ArrayList<TypeDefinitionContainer>();
        if (childrenTypeDefinitions == null || childrenTypeDefinitions.isEmpty()) {
            // no children
            return childContainers;
        } else {
            for (ObjectTypeDefinition childTypeDef : childrenTypeDefinitions) {
                AbstractTypeDefinition childTypeDefImpl = createBaseTypeImplementation(childTypeDef);
                TypeDefinitionContainerImpl tdc = new TypeDefinitionContainerImpl(childTypeDefImpl);
                childContainers.add(tdc);
            }
            return childContainers;
        }
    }

    /**
     * Gets the root types.
     *
     * @return the root types
     */
    public List<TypeDefinitionContainer> getRootTypes() {
        List<ObjectTypeDefinition> rootTypeDefinitions = objectTypeDefinitionDao.getDetailedRootTypeDefinitions();
        List<TypeDefinitionContainer> typeDefinitionContainers = new ArrayList<TypeDefinitionContainer>();
        if (rootTypeDefinitions == null || rootTypeDefinitions.isEmpty()) {
            // no type definitions
            return typeDefinitionContainers;
        } else {
            for (ObjectTypeDefinition typeDef : rootTypeDefinitions) {
                typeDef.getChildren();
                typeDef.getPropertyDefinitions();
                typeDef.getParent();
                AbstractTypeDefinition rootTypeDefImpl = createBaseTypeImplementation(typeDef);
                TypeDefinitionContainer tdc = new TypeDefinitionContainerImpl(rootTypeDefImpl);
                typeDefinitionContainers.add(tdc);
            }
        }
        return typeDefinitionContainers;
    }


    @SuppressWarnings("rawtypes")
    /**
     * Returns the id of the property with the given query name.
     */
    public String getPropertyIdForQueryName(TypeDefinition typeDefinition, String propQueryName) {
        Collection<PropertyDefinition<?>> propertyDefinitions = typeDefinition.getPropertyDefinitions().values();
        for (PropertyDefinition<?> pd : propertyDefinitions) {
            // The comparison starts from propQueryName, so a property without a query name never
            // matches, but a null propQueryName throws NullPointerException.
            if (propQueryName.equals(pd.getQueryName())) {
                return pd.getId();
            }
        }
        // not found
        return null;
    }

    /**
     * Creates the implementation of the specific base type for the default type definition.
     *
     * @param typeDefinition the CMIS type the implementation is created for
     * @return the configured implementation
     */
    @SuppressWarnings("rawtypes")
    private AbstractTypeDefinition createBaseTypeImplementation(TypeDefinition typeDefinition) {
        AbstractTypeDefinition baseTypeImplementation;
        // Only document types copy contentStreamAllowed and versionable. The cast needs
        // typeDefinition to be an ObjectTypeDefinition on this branch.
        if (typeDefinition.getBaseTypeId() == BaseTypeId.CMIS_DOCUMENT) {
            baseTypeImplementation = new DocumentTypeDefinitionImpl();
            ((DocumentTypeDefinitionImpl) baseTypeImplementation)
                    .setContentStreamAllowed(((ObjectTypeDefinition) typeDefinition).getContentStreamAllowed());
            ((DocumentTypeDefinitionImpl) baseTypeImplementation)
                    .setIsVersionable(((ObjectTypeDefinition) typeDefinition).isVersionable());
        } else if (typeDefinition.getBaseTypeId() == BaseTypeId.CMIS_FOLDER) {
            baseTypeImplementation = new FolderTypeDefinitionImpl();
        } else if (typeDefinition.getBaseTypeId() == BaseTypeId.CMIS_POLICY) {
            baseTypeImplementation = new PolicyTypeDefinitionImpl();
        } else if (typeDefinition.getBaseTypeId() == BaseTypeId.CMIS_RELATIONSHIP) {
            baseTypeImplementation = new RelationshipTypeDefinitionImpl();
        } else {
            LOGGER.error(LogEvents.ERROR.BASE_TYPE_IMPLEMENTATION_CRATION_UNKNOWN_BASE_TYPE,
                    typeDefinition.getBaseTypeId());
            // Any base type other than the four handled here stops the conversion with
            // IllegalStateException.
            throw new IllegalStateException("Unknown base type " + typeDefinition.getBaseTypeId());
        }
        baseTypeImplementation.initialize(typeDefinition);

        return baseTypeImplementation;

    }

    /**
     * @see com.galdalor.portal.contentservices.repository.service.ObjectTypeDefinitionService#getBaseType(java.lang.String)
     */
    @Override
    public String getBaseType(String objectTypeId) {
        TypeDefinitionContainer container = getTypeById(objectTypeId);
        TypeDefinition typeDefinition = container.getTypeDefinition();
        // A root type reports its own id. Any other type walks up its parents and reports the id
        // of its root type.
        while (typeDefinition.getParentTypeId() != null) {
            typeDefinition = getTypeById(typeDefinition.getParentTypeId()).getTypeDefinition();
        }
        return typeDefinition.getId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<TypeDefinitionContainer> getTypeDescendants(BigInteger depth, String typeId,
                                                            Boolean includePropertyDefinitions) {
        List<TypeDefinitionContainer> result = new ArrayList<TypeDefinitionContainer>();
        if (depth == null) {
            depth = DEFAULT_DEPTH;
        }
        // A null typeId returns every type, each with its direct children, and the depth is not
        // used.
        if (typeId == null) {
            result.addAll(getTypeDefinitionList());
        } else {
            TypeDefinitionContainer typeDefinitionContainer = getTypeById(typeId);
            if (typeDefinitionContainer != null) {
                // A depth of -1 means all levels. Subtracting one gives -2, which never reaches
                // zero, so cloneTypeList recurses into every level.
                if (depth.compareTo(BigInteger.ONE.negate()) == 0) {
                    // infinite depth
                    result = typeDefinitionContainer.getChildren();
                    // With property definitions kept, the children are returned as they are, with
                    // no cloning. A null includePropertyDefinitions counts as keeping them.
                    if (Boolean.FALSE.equals(includePropertyDefinitions)) {
                        cloneTypeList(depth.subtract(BigInteger.ONE), false, result);
                    }
                } else if (depth.compareTo(BigInteger.ZERO) == 0 || depth.compareTo(BigInteger.ONE.negate()) < 0) {
                    LOGGER.error(LogEvents.ERROR.GET_TYPE_DESCENDANTS_INVALID_DEPTH, depth);
                    throw new CmisInvalidArgumentException("illegal depth value: " + depth);
                } else {
                    result = typeDefinitionContainer.getChildren();
                    // Here depth counts the levels returned. For depth 3, the children are level
                    // one and cloneTypeList gets 2, so it copies two more levels under them.
                    cloneTypeList(depth.subtract(BigInteger.ONE), !Boolean.FALSE.equals(includePropertyDefinitions),
                            result);
                }
            }
        }
        return result;
    }

    /**
     * Cloning the type list for the result
     *
     * @param depth                      depth to visit types
     * @param includePropertyDefinitions see CMIS spec "The CMIS Repository shall include the property definitions in the returned Type Descriptor if this parameter is set to TRUE or is not specified or if this parameter is not supported by the CMIS Repository."
     * @param types                      types to visit
     */
    private void cloneTypeList(BigInteger depth, boolean includePropertyDefinitions,
                               List<TypeDefinitionContainer> types) {
        ListIterator<TypeDefinitionContainer> iterator = types.listIterator();
        while (iterator.hasNext()) {
            TypeDefinitionContainer tdc = iterator.next();
            AbstractTypeDefinition abstractTypeDefinition = (AbstractTypeDefinition) tdc.getTypeDefinition();
            // The definition is cloned before its property definitions are nulled. Without the
            // clone, clearing them would strip the shared definitions held by the source
            // container.
            abstractTypeDefinition = (AbstractTypeDefinition) org.apache.chemistry.opencmis.server.support.TypeDefinitionFactory
                    .newInstance().copy(abstractTypeDefinition, true);
            if (!includePropertyDefinitions) {
                abstractTypeDefinition.setPropertyDefinitions(null);
            }
            TypeDefinitionContainerImpl tdcClone = new TypeDefinitionContainerImpl(abstractTypeDefinition);
            // The recursion stops at zero. Children of the last level are left off the clone, so
            // the result holds at most the requested depth.
            if (depth.compareTo(BigInteger.ZERO) != 0) {
                List<TypeDefinitionContainer> children = new ArrayList<TypeDefinitionContainer>(tdc.getChildren()
                        .size());
                // A new list is built because the recursive call replaces its entries in place.
                // Passing tdc.getChildren() directly would overwrite the source tree's children
                // with clones.
                children.addAll(tdc.getChildren());
                tdcClone.setChildren(children);
                cloneTypeList(depth.subtract(BigInteger.ONE), includePropertyDefinitions, children);
            }
            // iterator.set replaces the entry in the caller's list, so the caller's list ends up
            // holding the clones.
            iterator.set(tdcClone);
        }
    }

    /**
     * Compute the type hierarchy
     */
    @Override
    public void computeHierarchy() {
        // Each stored definition is handed back to createTypeDefinition once all schema files are
        // loaded. This runs after loading because a type can reference a parent that was read
        // later.
        List<ObjectTypeDefinition> objectTypeDefinitionList = objectTypeDefinitionDao.getAllDetailedTypeDefinitions();

        for (ObjectTypeDefinition objectTypeDefinition : objectTypeDefinitionList) {
            objectTypeDefinitionDao.createTypeDefinition(objectTypeDefinition);
        }
    }

    /**
     * Gets the model descriptor bootstrap.
     *
     * @return the modelDescriptorBootstrap
     */
    public ModelDescriptorBootstrap getModelDescriptorBootstrap() {
        return modelDescriptorBootstrap;
    }

    /**
     * Sets the model descriptor bootstrap.
     *
     * @param modelDescriptorBootstrap the modelDescriptorBootstrap to set
     */
    public void setModelDescriptorBootstrap(ModelDescriptorBootstrap modelDescriptorBootstrap) {
        this.modelDescriptorBootstrap = modelDescriptorBootstrap;
    }

    /**
     * Types come from the model descriptors loaded at start; they are not added, changed or removed
     * through the type manager.
     */
    @Override
    public void addTypeDefinition(TypeDefinition typeDefinition, boolean addInheritedProperties) {
        throw new CmisNotSupportedException("Type definitions cannot be added");
    }

    @Override
    public void updateTypeDefinition(TypeDefinition typeDefinition) {
        throw new CmisNotSupportedException("Type definitions cannot be updated");
    }

    @Override
    public void deleteTypeDefinition(String typeId) {
        throw new CmisNotSupportedException("Type definitions cannot be deleted");
    }
}
