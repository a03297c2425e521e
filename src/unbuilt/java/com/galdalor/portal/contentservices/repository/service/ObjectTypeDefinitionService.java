/*
 * Loads type definitions from XML model resources into storage through the DAOs, and serves them
 * back as OpenCMIS type definitions and containers through the TypeManager methods.
 * loadObjectTypeDefinitions resolves each schema location through the application context and
 * unmarshals every existing resource with the descriptor's JAXB unmarshaller. It stores each type
 * whose id getObjectTypeDefinition does not find, building it against its stored parent, and then
 * runs computeHierarchy. Read methods fetch detailed ObjectTypeDefinition entities, convert each
 * by base type into a document, folder or relationship implementation, and wrap it, usually with
 * its child subtree, in containers. setApplicationContext must be called before loading, and
 * adding, updating or deleting a type always throws UnsupportedOperationException.
 */
package com.galdalor.portal.contentservices.repository.service;

import com.galdalor.portal.commons.api.content.jaxb.ModelType;
import com.galdalor.portal.commons.api.content.jaxb.TypeDefinitionType;
import com.galdalor.portal.commons.api.content.jaxb.Types;
import com.galdalor.portal.contentservices.bootstrap.ModelDescriptor;
import com.galdalor.portal.contentservices.bootstrap.TypeDefinitionFactory;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.definitions.PropertyDefinition;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.definitions.TypeDefinition;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.definitions.TypeDefinitionContainer;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.enums.BaseTypeId;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.impl.dataobjects.AbstractTypeDefinition;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.impl.dataobjects.DocumentTypeDefinitionImpl;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.impl.dataobjects.FolderTypeDefinitionImpl;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.impl.dataobjects.RelationshipTypeDefinitionImpl;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.impl.dataobjects.TypeDefinitionContainerImpl;
import com.galdalor.portal.contentservices.model.ObjectTypeDefinition;
import com.galdalor.portal.contentservices.repository.dao.ObjectTypeDefinitionDao;
import com.galdalor.portal.contentservices.repository.dao.PropertyDefinitionDao;
import com.galdalor.portal.contentservices.repository.domain.hibernate.impl.DomainObjectFactory;
import com.galdalor.portal.contentservices.repository.exception.ContentServicesRuntimeException;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

import javax.xml.bind.JAXBException;
import javax.xml.transform.sax.SAXSource;

import org.apache.chemistry.opencmis.server.support.TypeManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.io.Resource;
import org.xml.sax.InputSource;

public class ObjectTypeDefinitionService implements ApplicationContextAware, TypeManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(ObjectTypeDefinitionService.class);

    /**
     * Default depth for type hierarchies.
     *
     */
    private static final int DEFAULT_DEPTH = 1;

    /**
     * Infinite depth.
     *
     */
    private static final int INFINITE_DEPTH = -1;

    /**
     * Used both by the type-level create path and by the property lookups by type.
     */
    private final PropertyDefinitionDao propertyDefinitionDao;
    private final ObjectTypeDefinitionDao objectTypeDefinitionDao;
    private final ModelDescriptor modelDescriptor;
    private final DomainObjectFactory domainObjectFactory;

    /**
     * Null until setApplicationContext runs; loadObjectTypeDefinitions calls getResources on it,
     * so loading before that throws NullPointerException.
     */
    private ApplicationContext applicationContext;

    public ObjectTypeDefinitionService(ModelDescriptor modelDescriptor, PropertyDefinitionDao propertyDefinitionDao,
        ObjectTypeDefinitionDao objectTypeDefinitionDao, DomainObjectFactory domainObjectFactory) {

        this.modelDescriptor = modelDescriptor;
        this.propertyDefinitionDao = propertyDefinitionDao;
        this.objectTypeDefinitionDao = objectTypeDefinitionDao;
        this.domainObjectFactory = domainObjectFactory;

    }

    /**
     * Each schema location may match several resources through the context's resource resolution,
     * and matches that do not exist are skipped silently. computeHierarchy runs only once, after
     * every resource has been read. An IOException from resolving or opening a resource stops the
     * whole load.
     */
    public void loadObjectTypeDefinitions() throws IOException {
        LOGGER.debug("Loading object type definitions...");

        for (String location: modelDescriptor.getSchemaLocations()) {

            Resource[] resources = applicationContext.getResources(location);

            for (Resource resource :resources) {
                if (resource.exists()) {
                    loadResource(resource);
                }
            }

        }
        computeHierarchy();
    }

    /**
     * Types are handled in the order the file lists them, so a parent listed earlier in the same
     * file is already stored when its child is built.
     */
    private void loadResource(Resource resource) throws IOException {

        LOGGER.debug("Loading object type definition from {}", resource.getFilename());

        // create parser and unmarshaller
        SAXSource source = new SAXSource(new InputSource(resource.getInputStream()));
        ModelType model;
        try {
            // A JAXBException is wrapped in IllegalStateException, so one unreadable resource
            // stops loading of that resource and every resource after it.
            model = (ModelType) modelDescriptor.getUnmarshaller().unmarshal(source, ModelType.class).getValue();
        } catch (JAXBException e) {
            throw new IllegalStateException("Can not unmarshall resource: " + resource, e);
        }

        LOGGER.debug("loadTypeDefinitions(,..)");
        final String namespace = model.getNamespace();
        final String prefix = model.getPrefix();
        final Types types = model.getTypes();
        // A model with no types element contributes nothing, though its namespace and prefix are
        // still read.
        if (types != null) {
            for (TypeDefinitionType type : types.getType()) {
                LOGGER.debug("process type {}[{}]", type.getLocalName(), type.getId());
                ObjectTypeDefinition objTypeDef = getObjectTypeDefinition(type.getId());
                // An id that the lookup already finds, for example one stored from an earlier
                // resource, is skipped, so the first definition loaded for an id is the one kept.
                if (objTypeDef == null) {
                    loadTypeDefinition(namespace, prefix, type);
                }

            }
        }

    }

    /**
     * The factory turns the JAXB type, namespace and prefix into a TypeDefinition. If that
     * definition names a parent id, the parent's detailed entity is looked up, and whatever the
     * lookup returns, including null, is given to the domain factory with the definition. The
     * result is then stored together with its content property definitions.
     */
    private void loadTypeDefinition(final String namespace, final String prefix, TypeDefinitionType type) {
        LOGGER.debug("loadTypeDefinition(service,{},{},{})", namespace, prefix, type.getId());
        TypeDefinitionFactory factory = new TypeDefinitionFactory(namespace, prefix, type);

        TypeDefinition definition = factory.newInstance();
        ObjectTypeDefinition parent = null;
        if (definition.getParentTypeId() != null) {
            parent = getDetailedTypeDefinition(definition.getParentTypeId());

        }
        ObjectTypeDefinition typeDefinition = domainObjectFactory.buildObjectTypeDefinition(parent, definition);
        createObjectTypeDefinition(typeDefinition);
    }

    /**
     * Setter for application context.
     *
     * @param context the application context
     */
    public void setApplicationContext(ApplicationContext context) {
        this.applicationContext = context;
    }

    private List<PropertyDefinition> getPropertyDefinitionsForType(ObjectTypeDefinition typeDefinition) {
        return propertyDefinitionDao.getDefinitionsForType(typeDefinition);
    }

    /**
     *
     * @param typeDefinition
     * @return the created objectTypeDefinition
     */
    public ObjectTypeDefinition createObjectTypeDefinition(ObjectTypeDefinition typeDefinition) {
        // The type is created before its property definitions; a null entry among them throws
        // IllegalArgumentException after the type has already been created.
        objectTypeDefinitionDao.createTypeDefinition(typeDefinition);
        typeDefinition.getContentPropertyDefinitions().forEach(this::createPropertyDefinition);
        return typeDefinition;
    }

    public PropertyDefinition createPropertyDefinition(PropertyDefinition propertyDefinition) {
        if (propertyDefinition == null) {
            LOGGER.error("Property definition to create is missing.");
            throw new IllegalArgumentException(" Property definition cannot be null");
        }
        propertyDefinitionDao.createPropertyDefinition(propertyDefinition);
        return propertyDefinition;
    }

    public ObjectTypeDefinition getRootTypeDefinition(BaseTypeId baseType) {
        return objectTypeDefinitionDao.getRootTypeDefinition(baseType);
    }

    public ObjectTypeDefinition getObjectTypeDefinition(String typeId) {
        return objectTypeDefinitionDao.getObjectTypeDefinition(typeId);
    }

    public List<PropertyDefinition> getPropertyDefinitionsForType(String typeId) {
        ObjectTypeDefinition objectTypeDefinition = objectTypeDefinitionDao.getObjectTypeDefinition(typeId);
        return getPropertyDefinitionsForType(objectTypeDefinition);
    }

    public ObjectTypeDefinition getDetailedBaseTypeDefinition(BaseTypeId baseType) {
        // The base type's CMIS value, such as cmis:document, is used as the type id, so this finds
        // the stored root definition of that base type.
        return objectTypeDefinitionDao.getDetailedTypeDefinition(baseType.value());
    }

    public ObjectTypeDefinition getDetailedTypeDefinition(final String typeId) {
        return objectTypeDefinitionDao.getDetailedTypeDefinition(typeId);
    }

    @Override
    public TypeDefinitionContainer getTypeById(String typeId) {
        ObjectTypeDefinition typeDefinition = getDetailedTypeDefinition(typeId);

        if (typeDefinition == null) {
            LOGGER.error("Type with Id = {} was not found in any repository.", typeId);
            throw new ContentServicesRuntimeException(String.format("Type %s not found", typeId));
        }
        AbstractTypeDefinition transformedDefinition = createBaseTypeImplementation(typeDefinition);

        TypeDefinitionContainerImpl container = new TypeDefinitionContainerImpl(transformedDefinition);
        // The children are attached with their full subtrees; getChildren builds each level in
        // turn.
        container.setChildren(getChildren(typeDefinition.getChildren()));

        return container;
    }

    @Override
    public TypeDefinition getTypeByQueryName(String typeQueryName) {
        // Unlike getTypeById, an unknown query name returns null instead of throwing.
        ObjectTypeDefinition typeDefinition = objectTypeDefinitionDao.getDetailedObjectTypeDefinitionAsPerQueryName(typeQueryName);

        if (typeDefinition == null) {
            return null;
        }
        return createBaseTypeImplementation(typeDefinition);
    }

    @Override
    public Collection<TypeDefinitionContainer> getTypeDefinitionList() {
        // Every stored type becomes a top-level container with its full subtree, so a type shows
        // up at the top level and again under each ancestor. For example, A with child B yields
        // two entries, A containing B, and B alone.
        List<ObjectTypeDefinition> allTypeDefinitions = objectTypeDefinitionDao.getAllDetailedTypeDefinitions();

        List<TypeDefinitionContainer> typeDefinitionContainers = new ArrayList<TypeDefinitionContainer>();

        if (allTypeDefinitions != null && !allTypeDefinitions.isEmpty()) {
            for (ObjectTypeDefinition typeDef : allTypeDefinitions) {
                // initialize the object
                Collection<ObjectTypeDefinition> childrenTypeDefinitions = typeDef.getChildren();
                typeDef.getPropertyDefinitions();
                typeDef.getParent();

                AbstractTypeDefinition typeDefImpl = createBaseTypeImplementation(typeDef);

                TypeDefinitionContainerImpl container = new TypeDefinitionContainerImpl(typeDefImpl);
                typeDefinitionContainers.add(container);

                container.setChildren(getChildren(childrenTypeDefinitions));

            }
        }
        return typeDefinitionContainers;
    }

    /**
     * Builds one container per child depth first, recursing through each child's own children
     * until a collection is null or empty. A null or empty input gives an empty list, never null.
     */
    private List<TypeDefinitionContainer> getChildren(Collection<ObjectTypeDefinition> childrenTypeDefinitions) {

        List<TypeDefinitionContainer> childContainers = new ArrayList<TypeDefinitionContainer>();

        if (childrenTypeDefinitions != null && !childrenTypeDefinitions.isEmpty()) {
            for (ObjectTypeDefinition childTypeDef : childrenTypeDefinitions) {
                AbstractTypeDefinition childTypeDefImpl = createBaseTypeImplementation(childTypeDef);

                TypeDefinitionContainerImpl container = new TypeDefinitionContainerImpl(childTypeDefImpl);
                container.setChildren(getChildren(childTypeDef.getChildren()));
                childContainers.add(container);
            }
        } else {
            return childContainers;
        }
        return childContainers;
    }

    /**
     * Root containers are built without children attached, unlike getTypeById and
     * getTypeDefinitionList.
     */
    public List<TypeDefinitionContainer> getRootTypes() {

        List<ObjectTypeDefinition> rootTypeDefinitions = objectTypeDefinitionDao.getDetailedRootTypeDefinitions();

        List<TypeDefinitionContainer> typeDefinitionContainers = new ArrayList<TypeDefinitionContainer>();

        if (rootTypeDefinitions == null || rootTypeDefinitions.isEmpty()) {
            return typeDefinitionContainers;

        } else {
            for (ObjectTypeDefinition typeDef : rootTypeDefinitions) {
                // initialize the object
                typeDef.getChildren();
                typeDef.getPropertyDefinitions();
                typeDef.getParent();

                AbstractTypeDefinition rootTypeDefImpl = createBaseTypeImplementation(typeDef);

                TypeDefinitionContainer container = new TypeDefinitionContainerImpl(rootTypeDefImpl);
                typeDefinitionContainers.add(container);
            }
        }
        return typeDefinitionContainers;
    }

    /**
     * {@inheritDoc}
     */
    public String getPropertyIdForQueryName(TypeDefinition typeDefinition, String propQueryName) {
        // Linear scan over the definition's property definitions that returns the id of the first
        // one whose query name matches, or null when none does; a null propQueryName throws
        // NullPointerException.
        for (PropertyDefinition<?> pd : typeDefinition.getPropertyDefinitions().values()) {
            if (propQueryName.equals(pd.getQueryName())) {
                return pd.getId();
            }
        }
        return null;
    }

    /**
     * Only the document, folder and relationship base types are handled; any other base type
     * throws IllegalStateException. The document branch casts to ObjectTypeDefinition to copy the
     * content-stream and versionable flags, and every caller here passes an ObjectTypeDefinition.
     * initialize then copies the common fields from the source definition.
     */
    private AbstractTypeDefinition createBaseTypeImplementation(TypeDefinition typeDefinition) {
        AbstractTypeDefinition typeDefImpl;
        if (typeDefinition.getBaseTypeId() == BaseTypeId.CMIS_DOCUMENT) {
            typeDefImpl = new DocumentTypeDefinitionImpl();
            ((DocumentTypeDefinitionImpl) typeDefImpl).setContentStreamAllowed(
                    ((ObjectTypeDefinition) typeDefinition).getContentStreamAllowed());
            ((DocumentTypeDefinitionImpl) typeDefImpl).setIsVersionable(((ObjectTypeDefinition) typeDefinition)
                    .isVersionable());
        } else if (typeDefinition.getBaseTypeId() == BaseTypeId.CMIS_FOLDER) {
            typeDefImpl = new FolderTypeDefinitionImpl();
        } else if (typeDefinition.getBaseTypeId() == BaseTypeId.CMIS_RELATIONSHIP) {
            typeDefImpl = new RelationshipTypeDefinitionImpl();
        } else {
            LOGGER.error("Unknown base type = {} during base type implementation creation.", typeDefinition.getBaseTypeId());
            throw new IllegalStateException("Unknown base type " + typeDefinition.getBaseTypeId());
        }
        typeDefImpl.initialize(typeDefinition);
        return typeDefImpl;
    }

    /**
     * Returns the type's own id when it has no parent, and otherwise only its immediate parent's
     * id. For a chain my:invoice, then my:doc, then cmis:document, asking for my:invoice gives
     * my:doc. An unknown id throws through getTypeById.
     */
    public String getBaseType(String objectTypeId) {
        TypeDefinition typeDefinition = getTypeById(objectTypeId).getTypeDefinition();
        if (typeDefinition.getParentTypeId() == null) {
            return typeDefinition.getId();
        }
        return typeDefinition.getParentTypeId();
    }

    @Override
    public List<TypeDefinitionContainer> getTypeDescendants(BigInteger depth, String typeId,
        Boolean includePropertyDefinitions) {

        List<TypeDefinitionContainer> result = new ArrayList<TypeDefinitionContainer>();

        // A null depth becomes 1. BigInteger.intValue keeps only the low 32 bits, so a very large
        // depth can turn into any int value.
        int intDepth = (depth == null ? DEFAULT_DEPTH : depth.intValue());

        // With no type id, depth and includePropertyDefinitions are ignored, and the full list
        // comes back uncloned, property definitions included.
        if (typeId == null) {
            // return complete type set
            result.addAll(getTypeDefinitionList());
        } else {
            TypeDefinitionContainer typeDefinitionContainer = getTypeById(typeId);
            if (typeDefinitionContainer == null) {
                // base type was not found
                return result;
            }

            // call descendants fetcher
            if (intDepth == INFINITE_DEPTH) {
                // With property definitions requested, the children are returned exactly as
                // getTypeById built them, full subtrees and all.
                result = typeDefinitionContainer.getChildren();
                if (!Boolean.TRUE.equals(includePropertyDefinitions)) {
                    // intDepth - 1 is -2 here, so depth never reaches 0 and every level below
                    // the children is copied into the clones.
                    cloneTypeList(intDepth - 1, false, result);
                }
            } else if (intDepth == 0 || intDepth < -1) {
                // The type is looked up before depth is checked, so an unknown id throws
                // ContentServicesRuntimeException even when the depth is invalid.
                LOGGER.error("Invalid depth = {} while getting type descendants", depth);
                throw new CmisInvalidArgumentException("illegal depth value: " + depth);
            } else {
                result = typeDefinitionContainer.getChildren();
                // A depth of n keeps n levels. Depth 1 calls cloneTypeList with 0, which clones
                // each child without attaching any of its children. Depth 2 passes 1, so each
                // child keeps clones of its own children, and those clones have no children
                // attached.
                cloneTypeList(intDepth - 1, Boolean.TRUE.equals(includePropertyDefinitions), result);
            }
        }

        return result;
    }

    @SuppressWarnings("unchecked")
    private void cloneTypeList(int depth, boolean includePropertyDefinitions, List<TypeDefinitionContainer> types) {
        ListIterator<TypeDefinitionContainer> iterator = types.listIterator();
        while (iterator.hasNext()) {
            TypeDefinitionContainer tdc = iterator.next();

            AbstractTypeDefinition abstractTypeDefinition = (AbstractTypeDefinition) tdc.getTypeDefinition();
            AbstractTypeDefinition typeDefinitionClone;
            try {
                typeDefinitionClone = abstractTypeDefinition.getClass().getConstructor()
                        .newInstance();
                typeDefinitionClone.initialize(abstractTypeDefinition);
            } catch (Exception e) {
                throw new ContentServicesRuntimeException("Could not clone type definition.", e);
            }

            if (!includePropertyDefinitions) {
                // Clearing the clone's property definitions leaves the original definition
                // unchanged.
                typeDefinitionClone.setPropertyDefinitions(null);
            }

            TypeDefinitionContainerImpl tdcClone = new TypeDefinitionContainerImpl(typeDefinitionClone);

            if (depth != 0) {
                // The clone gets a new list holding the original children, and the recursion then
                // replaces that list's entries in place, so the original container's child list is
                // never modified.
                ArrayList<TypeDefinitionContainer> children = new ArrayList<TypeDefinitionContainer>(tdc.getChildren()
                        .size());
                children.addAll(tdc.getChildren());
                tdcClone.setChildren(children);
                cloneTypeList(depth - 1, includePropertyDefinitions, children);
            }

            iterator.set(tdcClone);
        }
    }

    @Override
    public void addTypeDefinition(TypeDefinition typeDefinition, boolean addInheritedProperties) {
        // All three mutating TypeManager methods reject every call, so types can change only
        // through loading.
        throw new UnsupportedOperationException("Not Implemented!");
    }

    @Override
    public void updateTypeDefinition(TypeDefinition typeDefinition) {
        throw new UnsupportedOperationException("Not Implemented!");
    }

    @Override
    public void deleteTypeDefinition(String typeId) {
        throw new UnsupportedOperationException("Not Implemented!");
    }

    public void computeHierarchy() {

        // Passes every stored detailed definition back to createTypeDefinition once all resources
        // are loaded, so by then each type's stored parent is available.
        objectTypeDefinitionDao.getAllDetailedTypeDefinitions().forEach(objectTypeDefinitionDao::createTypeDefinition);
    }

}
