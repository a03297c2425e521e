package com.galdalor.portal.foundation.domain.model;

import com.galdalor.portal.foundation.domain.conceptual.Item;

import java.net.URI;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A content repository of a portal: a CMIS repository in content services where the portal keeps its content.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class ContentRepository extends Item {

    /**
     * The ContentRepository ItemType.
     */
    public static final ItemType ITEM_TYPE = ItemType.CONTENTREPOSITORY;

    /**
     * The handler of ContentRepositorys.
     */
    public static final String CONTENT_REPOSITORY_HANDLER = "contentRepositoryHandler";

    /**
     * Creates a new ContentRepository.
     */
    public ContentRepository() {
        // The type string is the enum constant's name, "CONTENTREPOSITORY", which keeps it in step
        // with getItemType.
        super.setType(ITEM_TYPE.name());
    }

    @Override
    protected String getDefinitionHandler() {
        // One handler bean serves definition, instance and handler lookups; the three methods must
        // keep returning the same name.
        return CONTENT_REPOSITORY_HANDLER;
    }

    @Override
    protected String getInstanceHandler() {
        return CONTENT_REPOSITORY_HANDLER;
    }

    @Override
    public String getItemHandlerBeanName() {
        return CONTENT_REPOSITORY_HANDLER;
    }

    @Override
    public String getDefaultTransformerName() {
        return "contentRepositoryTransformer";
    }

    @Override
    public URI getURI() {
        // Names are concatenated without escaping. A portal "intranet" and name "docs" give
        // "/portals/intranet/contentrepositories/docs". A null name gives the segment "null", and
        // a space or other character not legal in a URI makes URI.create throw
        // IllegalArgumentException.
        return URI.create("/portals/" + super.getContextItemName() + "/contentrepositories/" + super.getName());
    }

    @Override
    public ItemType getItemType() {
        return ITEM_TYPE;
    }

    @Override
    public Item createNewInstance() {
        return new ContentRepository();
    }

    /**
     * Property that holds the id of the repository in content services.
     */
    public static final String REPOSITORY_ID_PROPERTY = "repositoryId";

    /**
     * @return the id of the repository in content services, or null when not set
     */
    public String getRepositoryId() {
        return getPropertyValue(REPOSITORY_ID_PROPERTY);
    }

    /**
     * Property that holds the folder of the repository under which generated content is kept.
     */
    public static final String GENERATED_CONTENT_DIR_PROPERTY = "generatedContentDir";

    /**
     * The folder under which generated content is kept when the repository does not name one.
     */
    public static final String DEFAULT_GENERATED_CONTENT_DIR = "/Generated content";

    /**
     * @return the folder of the repository under which generated content is kept
     */
    public String getGeneratedContentDir() {
        String generatedContentDir = getPropertyValue(GENERATED_CONTENT_DIR_PROPERTY);
        // Only null falls back to the default; an empty property value is returned as is.
        return generatedContentDir != null ? generatedContentDir : DEFAULT_GENERATED_CONTENT_DIR;
    }
}
