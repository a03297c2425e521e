package com.galdalor.portal.foundation.domain.conceptual;

import com.galdalor.portal.foundation.domain.adapter.ContentMapAdapter;
import com.galdalor.portal.foundation.domain.adapter.LastModifiedItem;
import com.galdalor.portal.foundation.domain.adapter.LinkMapAdapter;
import com.galdalor.portal.foundation.domain.adapter.PropertyDefinitionAdapter;
import com.galdalor.portal.foundation.domain.model.BaseContainer;
import com.galdalor.portal.foundation.domain.model.ContentItem;
import com.galdalor.portal.foundation.domain.model.ItemType;
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.domain.model.ReferencedItem;
import com.galdalor.portal.foundation.domain.model.Template;
import com.galdalor.portal.foundation.domain.publishing.PublishActionType;
import com.galdalor.portal.foundation.security.SecurityProfile;

import java.io.Serializable;
import java.net.URI;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.springframework.security.acls.model.Sid;

/**
 * A conceptual item, containing properties and access control.
 */
@XmlAccessorType(XmlAccessType.NONE)
public abstract class Item implements Serializable, Visitable {

    // ------------------------------ FIELDS ------------------------------

    /**
     * Constant for empty STRING field.
     */
    public static final String EMPTY_STRING_FIELD = null;

    public static final Item EMPTY_ITEM = null;

    /**
     * Description property.
     */
    public static final String DESCRIPTION_PROPERTY = "Description";

    /**
     * Title property.
     */
    public static final String TITLE_PROPERTY = "title";

    /**
     * Template property.
     */
    public static final String TEMPLATE_PROPERTY = "TemplateName";
    /**
     * Order property.
     */
    public static final String ORDER_PROPERTY = "order";

    public static final String AREA_PROPERTY = "area";

    /**
     * Thumbnail property.
     */
    public static final String THUMBNAIL_PROPERTY = "thumbnailUrl";

    /**
     * Source property.
     */
    public static final String SOURCE_PROPERTY = "src";

    public static final String CSR_PROPERTY = "csr";

    /**
     * EnableSEO property
     */
    public static final String ENABLE_SEO_PROPERTY = "enableSEO";

    public static final String SEO_CANONICAL_PROPERTY = "bd_seo_canonical";


    /**
     * Attributes.
     */
    @XmlTransient
    private Long id;

    @XmlTransient
    private State state;
    private String type;
    /**
     * The subType field is written to XML under the element name "type". The type field itself has
     * no annotation and, with XmlAccessType.NONE, is not written out.
     */
    @XmlElement(name = "type")
    private String subType;
    @XmlElement
    private String name;
    @XmlElement
    private String contextItemName;
    @XmlElement
    private String parentItemName;
    /**
     * Left unannotated and, with XmlAccessType.NONE, not written to XML; the getter is also marked
     * XmlTransient.
     */
    private String userId;
    private Item extendedItem;
    @XmlElement
    private String extendedItemName;
    /**
     * Marked transient so the map is not written under its field name; its contents are written
     * through getProperties with PropertyDefinitionAdapter instead.
     */
    @XmlTransient
    private Map<String, PropertyDefinition> propertyDefinitions = new LinkedHashMap<String, PropertyDefinition>();
    private Template template;
    @XmlElement
    private String createdBy;
    @XmlElement
    private Date createdTimestamp;
    @XmlElement
    private String lastModifiedBy;
    @XmlElement
    private Date lastModifiedTimestamp;
    @XmlElement
    private Date lastPublicationTimestamp;
    @XmlElement
    private SecurityProfile securityProfile;
    /**
     * Not serialized directly; the lock appears in XML only as the LockState from getLockState.
     */
    @XmlTransient
    private int lockCounter = 0;
    @XmlElement
    private Boolean hidden = false;
    @XmlElement
    private LastModifiedItem lastModifiedItem;
    @XmlElementWrapper(name = "tags")
    @XmlElement(name = "tag")
    private Set<ItemTag> itemTags = new HashSet<ItemTag>();
    @XmlTransient
    private PublicationStatus publicationStatus;
    @XmlElement(name = "nextPublishAction")
    private PublishActionType nextPublishAction;
    @XmlElement(name = "publishState")
    private PublishState publishState;
    @XmlElement(name = "updateOverruleStrategy")
    private UpdateOverruleStrategy updateOverruleStrategy;
    @XmlElement(name = "referencedItem")
    private ReferencedItem referencedItem;
    @XmlTransient
    private Map<Sid, SecurityProfile> securityProfileMap = new HashMap<Sid, SecurityProfile>();
    @XmlTransient
    private BaseContainer parentItem;
    @XmlTransient
    private Long pageId;
    @XmlElement
    private Boolean manageable = null;
    @XmlTransient
    private ItemMetaData itemMetaData = new ItemMetaData();
    @XmlTransient
    private ItemCacheMetaData itemCacheMetaData;

    @XmlJavaTypeAdapter(LinkMapAdapter.class)
    @XmlElement(name = "referencedLinks")
    private Map<String, Link> referencedLinks;

    @XmlJavaTypeAdapter(ContentMapAdapter.class)
    @XmlElement(name = "referencedContentItems")
    private Map<String, ContentItem> referencedContentItems;

    @XmlElement
    private String uuid;


    // ------------------------ CANONICAL METHODS ------------------------

    /**
     * Gets the id of this Item.
     *
     * @return the Item ID
     */
    public Long getId() {
        return id;
    }

    /**
     * Sets the id of this Item.
     *
     * @param pId The Item ID
     */
    public void setId(final Long pId) {
        id = pId;
    }

    /**
     * Returns the parent item's name.
     *
     * @return the parent item name.
     */
    public String getParentItemName() {
        return parentItemName;
    }

    /**
     * Sets the parent item's name.
     *
     * @param pParentItemName The value.
     */
    public void setParentItemName(final String pParentItemName) {
        this.parentItemName = pParentItemName;
    }

    /**
     * Gets the ID of the user
     *
     * @return the ID of the user
     */
    @XmlTransient
    public String getUserId() {
        return userId;
    }

    /**
     * Sets the ID of the user
     *
     * @param pUserId the ID of the user
     */
    public void setUserId(String pUserId) {
        this.userId = pUserId;
    }

    /**
     * Returns the extended Item.
     *
     * @return the extended Item.
     */
    public Item getExtendedItem() {
        return extendedItem;
    }

    /**
     * Sets the extended Item.
     *
     * @param pExtendedItem The value.
     */
    public void setExtendedItem(final Item pExtendedItem) {
        extendedItem = pExtendedItem;
    }

    /**
     * Returns the specific handler bean name for this item.
     *
     * @return the corresponding handler bean name for this interface.
     */
    public String getItemHandlerBeanName() {
        String itemHandlerBeanName;
        // A null state is handled like an instance, so an item whose state was never set is routed
        // to the instance handler. Every state other than INSTANTIATED and PERSONALIZED, such as
        // DEPLOYED or ASSIGNED, goes to the definition handler.
        if (state == null) {
            itemHandlerBeanName = getInstanceHandler();
        } else if (State.INSTANTIATED == state || State.PERSONALIZED == state) {
            itemHandlerBeanName = getInstanceHandler();
        } else {
            itemHandlerBeanName = getDefinitionHandler();
        }
        return itemHandlerBeanName;
    }

    /**
     * Returns the bean name of the specific handler used for this item when it contains
     * definitions.
     *
     * @return The bean name of the specific handler.
     */
    @XmlTransient
    protected abstract String getDefinitionHandler();

    /**
     * Returns the bean name of the specific handler used for this item when it contains
     * instances.
     *
     * @return The bean name of the specific handler.
     */
    @XmlTransient
    protected abstract String getInstanceHandler();

    // --------------------------- Visitable Implementation ---------------------------

    @Override
    public void visit(Visitor visitor) {
        visitor.visitItem(this);
    }

    /**
     * Adds a child item to this item.
     *
     * @param childItem the child item
     */
    protected void addChildItem(Item childItem) {
        if (childItem != null) {
            // Links the child by name only. The child's parent item reference is not set here.
            childItem.setParentItemName(name);
        }
    }

    // ----------------------------- CONVENIENCE METHODS -----------------------------

    /**
     * Sets a property of the Item.
     *
     * @param pDefinition Contains name and value for this property.
     */
    public void setProperty(final PropertyDefinition pDefinition) {
        getPropertyDefinitions().put(pDefinition.getName(), pDefinition);
    }

    /**
     * Get a property of the Item. If the attribute is not found in the current Item, the property
     * may be retrieved from a parent Item when there is one.
     *
     * @param pPropertyName The name of the property to get.
     * @return the property
     */
    public PropertyDefinition getPropertyDefinition(final String pPropertyName) {
        // Lookup order is this item's own map first, then the extendedItem chain recursively. A
        // key present here with any definition shadows the same key further up the chain. A cycle
        // in extendedItem would recurse without end.
        PropertyDefinition propertyDefinition = getPropertyDefinitions().get(pPropertyName);
        if (propertyDefinition == null) {
            //Could not find property on this item, but we can search the possible super-Item for the value.
            if (extendedItem == null) {
                return null;
            } else {
                return extendedItem.getPropertyDefinition(pPropertyName);
            }
        } else {
            return propertyDefinition;
        }
    }

    /**
     * Get a set of property keys for this item. The result will also contain the properties of the
     * extended Item for as much they are unique.
     *
     * @return the set of property keys
     */

    public Set<String> getPropertyKeys() {
        // Keys come from the whole extendedItem chain plus this item's own map. The set holds each
        // name once, even when it is defined at several levels, and callers get a new set, so
        // changing it does not affect the item.
        Set<String> keys = new HashSet<String>();
        if (extendedItem != null) {
            Set<String> extendedKeys = extendedItem.getPropertyKeys();
            keys.addAll(extendedKeys);
        }
        keys.addAll(getPropertyDefinitions().keySet());
        return keys;
    }

    /**
     * Get a property of the Item. If the attribute is not found in the current Item, the property
     * may be retrieved from a super Item when there is one.
     *
     * @param pPropertyName The name of the property to get.
     * @return the property
     */
    public BasePropertyValue getProperty(final String pPropertyName) {
        PropertyDefinition propertyDefinition = getPropertyDefinitions().get(pPropertyName);
        if (propertyDefinition == null) {
            //Could not find property on this item, but we can search the possible super-Item for the value.
            if (extendedItem == null) {
                return null;
            } else {
                return extendedItem.getProperty(pPropertyName);
            }
        } else {
            return propertyDefinition.getValue();
        }
    }

    /**
     * Return the string representation of the property value.
     *
     * @param propertyName name of the property
     * @return string representing a property value!
     */
    public String getPropertyValue(String propertyName) {
        // getProperty is evaluated twice, walking the extendedItem chain both times.
        if (getProperty(propertyName) != null) {
            return getProperty(propertyName).getInternalValue();
        }
        return null;
    }

    /**
     * Returns the Order property for this item.
     *
     * @return the order value, if available
     */
    public BasePropertyValue<Double> getOrder() {
        // Reads the field directly, not through getPropertyDefinitions(), so a subclass override
        // of that getter is bypassed here, unlike in getProperty(String).
        PropertyDefinition orderPropertyDefinition = propertyDefinitions.get(ORDER_PROPERTY);
        BasePropertyValue<Double> orderPropertyValue;
        if (orderPropertyDefinition == null) {
            if (extendedItem != null) {
                orderPropertyValue = extendedItem.getOrder();
            } else {
                orderPropertyValue = null;
            }
        } else {
            orderPropertyValue = orderPropertyDefinition.getValue();
        }
        return orderPropertyValue;
    }

    /**
     * Get the typed value of the property. If the attribute is not found, the property may be
     * retrieved from the super Item.
     *
     * @param propertyName the property name
     * @param defaultValue the default value for the property - automatically casts
     * @return returns the property value
     */
    public <ClassOfDefault> ClassOfDefault getProperty(final String propertyName,
                                                       final ClassOfDefault defaultValue) {
        // Falls back to the extendedItem chain and finally to defaultValue. A definition found
        // here with a null BasePropertyValue throws NullPointerException. The unchecked cast fails
        // only when the caller assigns the result to a type that does not match the stored value.
        PropertyDefinition propertyDefinition = propertyDefinitions.get(propertyName);
        ClassOfDefault returnValue;
        if (propertyDefinition == null) {
            //Could not find property on this item, but we can search the possible super-Item for the value.
            if (extendedItem == null) {
                returnValue = defaultValue;
            } else {
                returnValue = extendedItem.getProperty(propertyName, defaultValue);
            }
        } else {
            // A stored null value is returned as null, not replaced by defaultValue.
            returnValue = (ClassOfDefault) propertyDefinition.getValue().getValue();
        }
        return returnValue;
    }



    /**
     * Get the typed value of the property. If the attribute is not found in the current Item, null is returned.
     *
     * @param propertyName the property name
     * @param defaultValue the default value for the property - automatically casts
     * @return returns the property value.
     */

   public <ClassOfDefault> ClassOfDefault getUntransformedProperty(final String propertyName,
                                                                final ClassOfDefault defaultValue) {
       // Looks only at this item's own map and never at extendedItem. defaultValue is not used: a
       // missing property gives null.
       PropertyDefinition propertyDefinition = propertyDefinitions.get(propertyName);
       ClassOfDefault returnValue;
       if (propertyDefinition == null) {
           returnValue = null;
       } else {
           returnValue = (ClassOfDefault) propertyDefinition.getValue().getValue();
       }
       return returnValue;
   }

    // ------------------------ STANDARD MUTATOR METHODS ------------------------

    /**
     * Returns the Item type.
     *
     * @return the Item type
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the Item type.
     *
     * @param pType The value.
     */
    public void setType(String pType) {
        type = pType;
    }

    /**
     * Returns the Item subType.
     * Optional sub-type. Value can be defined by the concrete Item-instance, which can contain
     * any string value. No business logic etc. should be attached to it.
     *
     * @return the Item sub-type
     */
    public String getSubType() {
        return subType;
    }

    /**
     * Sets the Item subType.
     * Optional sub-type. Value can be defined by the concrete Item-instance, which can contain
     * any string value. No business logic etc. should be attached to it.
     *
     * @param pSubType The value.
     */
    public void setSubType(String pSubType) {
        this.subType = pSubType;
    }

    /**
     * Returns the unique Item name (key).
     *
     * @return the Item name
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the unique Item name (key).
     *
     * @param pName The value.
     */
    public void setName(String pName) {
        name = pName;
    }

    /**
     * Returns the root portal name for this Item
     *
     * @return the root portal name for this Item
     */
    public String getContextItemName() {
        return contextItemName;
    }

    /**
     * Sets the root portal name for this Item
     *
     * @param pRootPortalName the root portal name
     */
    public void setContextItemName(String pRootPortalName) {
        this.contextItemName = pRootPortalName;
    }

    public Template getTemplate() {
        return template;
    }

    public void setTemplate(Template pTemplate) {
        this.template = pTemplate;
    }

    /**
     * Returns the properties defined by the Item.
     * Each property is contained in an
     * {@link PropertyDefinition} and is accessed by the property name.
     *
     * @return Map with PropertyDefinition, accessed by property-name
     */
    public Map<String, PropertyDefinition> getPropertyDefinitions() {
        return propertyDefinitions;
    }

    /**
     * Sets propertyDefinitions.
     *
     * @param pPropertyDefinitions propertyDefinitions.
     */
    public void setPropertyDefinitions(final Map<String, PropertyDefinition> pPropertyDefinitions) {
        // Copies entries into the existing LinkedHashMap rather than replacing it, so references
        // taken earlier through getPropertyDefinitions see the new contents. Entries keep the
        // insertion order of the argument map. A null argument throws NullPointerException after
        // the old entries have been cleared.
        this.propertyDefinitions.clear();
        this.propertyDefinitions.putAll(pPropertyDefinitions);
    }

    @XmlJavaTypeAdapter(PropertyDefinitionAdapter.class)
    public Map<String, PropertyDefinition> getProperties() {
        return getPropertyDefinitions();
    }

    public void setProperties(final Map<String, PropertyDefinition> propertyDefinitions) {
        setPropertyDefinitions(propertyDefinitions);
    }

    /**
     * Returns the timestamp the Item was created.
     *
     * @return the creation timestamp
     */
    public Date getCreatedTimestamp() {
        return createdTimestamp;
    }

    /**
     *
     * @param pCreatedTimestamp the timestamp for this item
     */
    public void setCreatedTimestamp(Date pCreatedTimestamp) {
        this.createdTimestamp = pCreatedTimestamp;
    }

    /**
     * Returns the timestamp the Item was last modified.
     *
     * @return the lastModified timestamp
     */
    public Date getLastModifiedTimestamp() {
        return lastModifiedTimestamp;
    }

    /**
     * Sets the timestamp the Item was last modified.
     *
     * @param pLastModifiedTimestamp The timestamp.
     */
    public void setLastModifiedTimestamp(Date pLastModifiedTimestamp) {
        this.lastModifiedTimestamp = pLastModifiedTimestamp;
    }

    /**
     * Returns the timestamp of the last publication of this Item.
     *
     * @return the timestamp.
     */
    public Date getLastPublicationTimestamp() {
        return lastPublicationTimestamp;
    }

    /**
     * Sets the timestamp of the last publication of this Item.
     *
     * @param pLastPublicationTimestamp The timestamp.
     */
    public void setLastPublicationTimestamp(Date pLastPublicationTimestamp) {
        this.lastPublicationTimestamp = pLastPublicationTimestamp;
    }

    /**
     * Returns the extended Item name.
     *
     * @return the extended Item name.
     */
    public String getExtendedItemName() {
        return extendedItemName;
    }

    /**
     * Sets the extended Item name.
     *
     * @param pExtendedItemName The value.
     */
    public void setExtendedItemName(final String pExtendedItemName) {
        this.extendedItemName = pExtendedItemName;
    }

    /**
     * Returns the state of the Item.
     *
     * @return the state of the Item
     */
    public State getState() {
        return state;
    }

    /**
     * Sets the state of the Item.
     *
     * @param pState The value.
     */
    public void setState(State pState) {
        state = pState;
    }

    /**
     * Returns true if this Item is an Enterprise Catalog Item,
     * a Deployed Item or one of its derivates (DefinedFragment, CanvasFragment, etc).
     *
     * @return true if Enterprise Catalog item
     */
    public boolean isEnterpriseCatalogItem() {
        return State.DEPLOYED.equals(state);
    }

    /**
     * Returns true if this Item is a Portal Catalog Item, an AssignedCatalogItem
     * or one of its derivates.
     *
     * @return true if ASSIGNED item
     */
    public boolean isPortalCatalogItem() {
        return State.ASSIGNED.equals(state);
    }

    /**
     * @return the security profile
     */
    public SecurityProfile getSecurityProfile() {
        return securityProfile;
    }

    /**
     * sets the security profile
     *
     * @param pSecurityProfile the profile to set
     */
    public void setSecurityProfile(SecurityProfile pSecurityProfile) {
        this.securityProfile = pSecurityProfile;
    }

    /**
     * Gets the locked state.
     *
     * @return the lockCounter count
     */
    public int getLockCounter() {
        return lockCounter;
    }

    /**
     * Sets the locked state.
     *
     * @param pLocked the locked state
     */
    public void setLockCounter(int pLocked) {
        this.lockCounter = pLocked;
    }

    /**
     * Returns if the item is locked, meaning a copy of it is transacted upon.
     *
     * @return true if locked
     */
    public boolean isLocked() {
        // Counts locks, not a flag. Two addLock calls need two removeLock calls before the item
        // reports unlocked.
        return lockCounter > 0;
    }

    /**
     * Adds a lock on the item (by transacting on a copy of it)
     */
    public void addLock() {
        lockCounter++;
    }

    /**
     * Removes a lock on the item.
     */
    public void removeLock() {
        // Decrements only while locked, so the counter never goes below zero through this method.
        // When the last lock is released, any queued publish action is cleared.
        if (isLocked()) {
            lockCounter--;
            if (!isLocked()) {
                // Runs only on the step from one lock to zero; removing a lock while others remain
                // leaves the queued action in place.
                setNextPublishAction(null);
            }
        }
    }

    /**
     * Returns whether the Item is hidden.
     *
     * @return true if hidden, or null if this was not set
     */
    public Boolean getHidden() {
        return hidden;
    }

    /**
     * Returns whether the Item is hidden.
     * <p>Equivalent to {@link #getHidden()}</p>
     *
     * @return true if hidden
     * @see #getHidden()
     */
    public Boolean isHidden() {
        return getHidden();
    }

    /**
     * Sets whether the Item is hidden.
     *
     * @param pHidden The value.
     */
    public void setHidden(Boolean pHidden) {
        this.hidden = pHidden;
    }

    /**
     * Returns the Item's creator user id.
     *
     * @return the user id
     */
    public String getCreatedBy() {
        return createdBy;
    }

    /**
     * Sets the Item's creator user id.
     *
     * @param pCreatedBy The value.
     */
    public void setCreatedBy(String pCreatedBy) {
        this.createdBy = pCreatedBy;
    }

    /**
     * Returns the user id who last modified this Item.
     *
     * @return the user id
     */
    public String getLastModifiedBy() {
        return lastModifiedBy;
    }

    /**
     * Sets the user id who last modified this Item.
     *
     * @param pLastModifiedBy The value.
     */
    public void setLastModifiedBy(String pLastModifiedBy) {
        this.lastModifiedBy = pLastModifiedBy;
    }

    /**
     * @return the the {@link LastModifiedItem} that contains metadata that this item
     * was the last modified item
     */
    public LastModifiedItem getLastModifiedItem() {
        return lastModifiedItem;
    }

    /**
     * @param pLastModifiedItem the {@link LastModifiedItem} containing the metadata
     */
    public void setLastModifiedItem(LastModifiedItem pLastModifiedItem) {
        this.lastModifiedItem = pLastModifiedItem;
    }

    /**
     * Returns the tags that are related to this item.
     *
     * @return the tags related to this item
     */
    public Set<ItemTag> getItemTags() {
        return itemTags;
    }

    /**
     * Returns the tags that are related to this item.
     *
     * @return the tags related to this item
     */
    public Set<Tag> getTags() {
        Set<Tag> tags = new HashSet<Tag>();
        if (itemTags != null) {
            for (ItemTag itemTag : itemTags) {
                tags.add(itemTag.getTag());
            }
        }
        return tags;
    }

    /**
     * Sets the tags that are related to this item.
     *
     * @param pItemTags the tags related to this item
     */
    public void setItemTags(Set<ItemTag> pItemTags) {
        // Same in-place replacement as setPropertyDefinitions. Passing the item's own set clears
        // it and leaves it empty, because addAll then copies from the set that was just emptied.
        this.itemTags.clear();
        this.itemTags.addAll(pItemTags);
    }

    /**
     * Adds all of the tags that are related to this item.
     *
     * @param pItemTags collection to add
     */
    public void addItemTags(Set<ItemTag> pItemTags) {
        this.itemTags.addAll(pItemTags);
    }

    /**
     * Returns item tags per tag type.
     *
     * @return return a map with tag types as map, and a list of itemTags for each tag type
     */
    public Map<String, Set<ItemTag>> getItemTagPerType() {
        Map<String, Set<ItemTag>> itemTagsPerType = new HashMap<String, Set<ItemTag>>();
        for (ItemTag itemTag : getItemTags()) {
            // Groups tags by type, using a HashMap that accepts a null type as a key. Each tag
            // lands in exactly one group.
            Set<ItemTag> itemTags = itemTagsPerType.get(itemTag.getType());
            if (itemTags == null) {
                itemTags = new HashSet<ItemTag>();
                itemTagsPerType.put(itemTag.getType(), itemTags);
            }
            itemTags.add(itemTag);
        }
        return itemTagsPerType;
    }

    /**
     * Returns the publication status of this Item.
     *
     * @return The status.
     */
    public PublicationStatus getPublicationStatus() {
        return publicationStatus;
    }

    /**
     * Sets the publication status of this Item.
     *
     * @param pPublicationStatus The value.
     */
    public void setPublicationStatus(PublicationStatus pPublicationStatus) {
        this.publicationStatus = pPublicationStatus;
    }

    /**
     * Returns the next queued publish action for this Item.
     *
     * @return The next queued action, null if no publish action has been queued for this Item
     */
    public PublishActionType getNextPublishAction() {
        return nextPublishAction;
    }

    /**
     * Sets the next queued publish action for this Item.
     *
     * @param pNextPublishAction The next queued action or null.
     */
    public void setNextPublishAction(PublishActionType pNextPublishAction) {
        this.nextPublishAction = pNextPublishAction;
    }

    /**
     * Returns the publish state of this Item.
     *
     * @return the Item's publish state
     */
    public PublishState getPublishState() {
        return publishState;
    }

    /**
     * Sets the publish state of this Item.
     *
     * @param pPublishState The new publish state
     */
    public void setPublishState(PublishState pPublishState) {
        this.publishState = pPublishState;
    }

    /**
     * @return the UpdateOverruleStrategy for Instances, in case they have been changed by
     * an administrator on the Definition
     */
    public UpdateOverruleStrategy getUpdateOverruleStrategy() {
        return updateOverruleStrategy;
    }

    /**
     * @param pUpdateOverruleStrategy Set the UpdateOverruleStrategy.
     */
    public void setUpdateOverruleStrategy(UpdateOverruleStrategy pUpdateOverruleStrategy) {
        this.updateOverruleStrategy = pUpdateOverruleStrategy;
    }

    /**
     * @return Link from Definition Item to Instance Item, only available for Instances.
     * It is possible to have more than one instance of an Item for a certain Definition
     */
    public ReferencedItem getReferencedItem() {
        return referencedItem;
    }

    /**
     * @param pReferencedItem The ReferencedItem to set.
     */
    public void setReferencedItem(ReferencedItem pReferencedItem) {
        this.referencedItem = pReferencedItem;
    }

    /**
     * Gets the lock state for JAXB.
     *
     * @return the lock state
     */
    @XmlElement
    public LockState getLockState() {
        // Derived from lockCounter for XML output; it has no field of its own and cannot be set.
        if (lockCounter > 0) {
            return LockState.LOCKED;
        } else {
            return LockState.UNLOCKED;
        }
    }

    // --------------------------- Overloaded Methods ---------------------------

    /**
     * Returns a string representation of this Item, including all exposed class instance fields.
     * Beware: This method is intendend for debug purposes only!
     *
     * @return the string representation
     */
    @Override
    public String toString() {
        return "Item{" +
                "id=" + id +
                ", state=" + state +
                ", type='" + type + '\'' +
                ", subType='" + subType + '\'' +
                ", name='" + name + '\'' +
                ", contextItemName='" + contextItemName + '\'' +
                ", parentItemName='" + parentItemName + '\'' +
                ", userId='" + userId + '\'' +
                ", extendedItem=" + extendedItem +
                ", extendedItemName='" + extendedItemName + '\'' +
                ", template=" + template +
                ", createdBy=" + createdBy +
                ", createdTimestamp=" + createdTimestamp +
                ", lastModifiedBy=" + lastModifiedBy +
                ", lastModifiedTimestamp=" + lastModifiedTimestamp +
                ", securityProfile=" + securityProfile +
                ", lockCounter=" + lockCounter +
                ", publicationStatus='" + publicationStatus + '\'' +
                ", nextPublishAction='" + nextPublishAction + '\'' +
                ", publishState='" + publishState + '\'' +
                ", updateOverruleStrategy='" + updateOverruleStrategy + '\'' +
                '}';
    }

    /**
     * Returns a string representation of this Item, including uniquely identifying fields. Beware:
     * This method is intendend for debug purposes only!
     *
     * @return string representation of the Item
     */
    public String toShortString() {
        return "Item{" +
                "type='" + type + '\'' +
                ", name='" + name + '\'' +
                ", contextItemName='" + contextItemName + '\'' +
                ", uuid='" + uuid + '\'' +
                ", lockCounter='" + lockCounter + "'" +
                "}";
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(final String pUuid) {
        this.uuid = pUuid;
    }

    public String getTitle() {
        String title = null;
        if (getProperty(TITLE_PROPERTY) != null) {
            // Throws ClassCastException if the title property holds a non-String value.
            title = (String) getProperty(TITLE_PROPERTY).getValue();
        }
        return title;
    }

    public Map<Sid, SecurityProfile> getSecurityProfileMap() {
        return securityProfileMap;
    }

    public void setSecurityProfileMap(Map<Sid, SecurityProfile> pSecurityProfileMap) {
        // Unlike the property map and the tag set, this setter replaces the map reference, so the
        // caller's map becomes the item's map.
        this.securityProfileMap = pSecurityProfileMap;
    }

    public BaseContainer getParentItem() {
        return parentItem;
    }

    public void setParentItem(BaseContainer pParentItem) {
        this.parentItem = pParentItem;
    }

    public Long getPageId() {
        return pageId;
    }

    public void setPageId(Long pPageId) {
        this.pageId = pPageId;
    }

    public ItemMetaData getItemMetaData() {
        return itemMetaData;
    }

    public ItemCacheMetaData getItemCacheMetaData() {
        return itemCacheMetaData;
    }

    public void setItemCacheMetaData(ItemCacheMetaData pItemCacheMetaData) {
        this.itemCacheMetaData = pItemCacheMetaData;
    }

    public boolean isCustomizedInstance() {
        // True only when the item directly extends an INSTANTIATED item; states deeper in the
        // chain are not checked.
        return extendedItem != null && extendedItem.getState() == State.INSTANTIATED;
    }

    /**
     * Retrieves a property definition by name and verifies if a property definition with the given
     * name exists and a non-null value is set.
     *
     * @param pPropertyName Name of the property to retrieve.
     * @return true if the value for the property definition exists and is not null
     */
    public boolean hasProperty(String pPropertyName) {
        PropertyDefinition propertyDefinition = getPropertyDefinition(pPropertyName);
        // All three checks are needed. A definition can exist with no value object, or with a
        // value object whose internal value is null, and callers such as isSsred cast the value
        // without further null checks.
        return propertyDefinition != null && propertyDefinition.getValue() != null
                && propertyDefinition.getValue().getInternalValue() != null;
    }

    // --------------------------- Convenience Methods for properties ---------------------------

    public String getThumbnailUrl() {
        // EMPTY_STRING_FIELD is null, so an unset thumbnail property returns null, not an empty
        // string.
        return getProperty(THUMBNAIL_PROPERTY, EMPTY_STRING_FIELD);
    }

    /**
     * XmlTransient on a setter does not stop the thumbnail from being written, because it is
     * stored as an ordinary property.
     */
    @XmlTransient
    public void setThumbnailUrl(String thumbnailUrl) {
        setProperty(new PropertyDefinition(THUMBNAIL_PROPERTY, new StringPropertyValue(thumbnailUrl)));
    }

    public String getSourceProperty() {
        return getProperty(SOURCE_PROPERTY, EMPTY_STRING_FIELD);
    }

    @XmlTransient
    public void setSourceProperty(String source) {
        setProperty(new PropertyDefinition(SOURCE_PROPERTY, new StringPropertyValue(source)));
    }

    public Map<String, PropertyDefinition> getPref() {
        return getPropertyDefinitions();
    }

    public Collection<PropertyDefinition> getPreferences() {
        return getPropertyDefinitions().values();
    }

    public Map<String, Link> getReferencedLinks() {
        return referencedLinks;
    }

    public void setReferencedLinks(final Map<String, Link> pReferencedLinks) {
        this.referencedLinks = pReferencedLinks;
    }

    public Map<String, ContentItem> getReferencedContentItems() {
        return referencedContentItems;
    }

    public void setReferencedContentItems(final Map<String, ContentItem> pReferencedContentItems) {
        this.referencedContentItems = pReferencedContentItems;
    }

    /**
     * Getter for manageable property.
     *
     * @return manageable property value
     */
    public Boolean getManageable() {
        return manageable;
    }

    /**
     * Setter for manageable property.
     *
     * @param pManageable true if item should be shown in edit mode, false if not
     */
    public void setManageable(final Boolean pManageable) {
        manageable = pManageable;
    }

    /**
     * Returns true if the Item is rendered server side, i.e. the csr property is not set to true.
     *
     * @return true if the Item is rendered server side
     */
    public boolean isSsred() {
        boolean ssr = true;
        if (hasProperty(CSR_PROPERTY)) {
            // hasProperty ensures a non-null internal value, but the cast still throws
            // ClassCastException if csr is stored as anything other than a Boolean.
            ssr = !((Boolean) getProperty(CSR_PROPERTY).getValue());
        }
        return ssr;
    }

    /**
     * Adds a tag to this item
     *
     * @param tag new tag
     * @return item tag attached to this item
     */
    public ItemTag addTag(Tag tag) {
        ItemTag itemTag = new ItemTag();
        itemTag.setTag(tag);
        // Every call creates a new ItemTag, so whether adding the same tag twice leaves one entry
        // or two depends on ItemTag equality.
        getItemTags().add(itemTag);
        return itemTag;
    }

    /**
     * Gets tags from the item and assigns the context item name from the container item.
     *
     * @param pContextItemName the container item where this item will be added to
     */
    public void processTagsForCreateAndUpdate(String pContextItemName) {
        for (ItemTag itemTag : getItemTags()) {
            Tag tag = itemTag.getTag();
            // Only fills in a missing context name; a tag that already has one keeps it. A tag
            // with no Tag attached throws NullPointerException here.
            if (tag.getContextItemName() == null) {
                tag.setContextItemName(pContextItemName);
            }
        }
    }

    /**
     * Rebinds inherited properties to this item: walks every key visible through the extendedItem
     * chain, and a property whose itemName equals sourceItemName is relabelled with this item's
     * name. Any other property that carries an itemName is removed from this item's own map only;
     * one resolved from an extended item stays reachable through that item. Properties with a null
     * itemName are left alone.
     */
    protected void fixInheritance(final String sourceItemName) {
        if (getPropertyDefinitions() != null) {
            String targetItemName = getName();
            for (String propertyName : getPropertyKeys()) {
                // Lookups here fall through to extendedItem, so a property relabelled on this line
                // may be an object owned by an extended item and shared with it, not a copy.
                PropertyDefinition property = getPropertyDefinition(propertyName);
                if (property.getItemName() != null) {
                    if (sourceItemName.equals(property.getItemName())) {
                        property.setItemName(targetItemName);
                    } else {
                        // Removing from the map while iterating is allowed because the loop runs
                        // over the fresh set built by getPropertyKeys, not over the map's own key
                        // set.
                        getPropertyDefinitions().remove(propertyName);
                    }
                }
            }
        }
    }

    private PropertyDefinition clonePropertyDefinition(PropertyDefinition pPropertyDefinition) {
        // The value object is passed by reference, so the cloned definition and the original share
        // one value. Only the wrapper fields listed below are copied.
        PropertyDefinition clonedPropertyDefinition = new PropertyDefinition(pPropertyDefinition.getName(), pPropertyDefinition.getValue());
        clonedPropertyDefinition.setLabel(pPropertyDefinition.getLabel());
        clonedPropertyDefinition.setViewHint(pPropertyDefinition.getViewHint());
        clonedPropertyDefinition.setItemName(pPropertyDefinition.getItemName());
        clonedPropertyDefinition.setReadonly(pPropertyDefinition.getReadonly());
        clonedPropertyDefinition.setManageable(pPropertyDefinition.getManageable());
        return clonedPropertyDefinition;
    }

    /**
     * Returns a copy of an item without the context of a page or item tree, in order to create a CanvasApp
     *
     * @return the copied item
     */
    public <T extends Item> T cloneMerge() {
        // Builds a shallow copy. Template, security profile and property values are shared with
        // this item. PropertyDefinition wrappers are new objects and tags are copied through
        // ItemTag.copy. id, type, userId, extendedItem, hidden, publishState and the referenced
        // maps are not carried over, so the copy keeps whatever values createNewInstance gives
        // them.
        T newInstance = newInstanceWithCacheMetaData();
        newInstance.setName(getName());
        newInstance.setContextItemName(getContextItemName());
        newInstance.setParentItemName(getParentItemName());
        newInstance.setExtendedItemName(getExtendedItemName());
        newInstance.setState(getState());
        newInstance.setUuid(getUuid());
        newInstance.setTemplate(getTemplate());
        newInstance.setSubType(getSubType());
        newInstance.setPublicationStatus(getPublicationStatus());
        newInstance.setLastPublicationTimestamp(getLastPublicationTimestamp());
        newInstance.setNextPublishAction(getNextPublishAction());
        newInstance.setLockCounter(getLockCounter());
        newInstance.setPageId(getPageId());
        newInstance.setCreatedBy(getCreatedBy());
        newInstance.setCreatedTimestamp(getCreatedTimestamp());
        newInstance.setLastModifiedBy(getLastModifiedBy());
        newInstance.setLastModifiedTimestamp(getLastModifiedTimestamp());
        newInstance.setSecurityProfile(getSecurityProfile());
        newInstance.setManageable(getManageable());

        for (PropertyDefinition updatedPropertyDefinition : getPropertyDefinitions().values()) {
            newInstance.getPropertyDefinitions().put(updatedPropertyDefinition.getName(), clonePropertyDefinition(updatedPropertyDefinition));
        }
        for (ItemTag itemTag : getItemTags()) {
            newInstance.getItemTags().add(itemTag.copy());
        }

        return newInstance;
    }


    /**
     * Returns a copy of an item without the context of a page or item tree. Always returns a copy
     */
    public <T extends Item> T cloneItemTree() {
        return cloneMerge();
    }

    /**
     * Returns a copy of an item without the context of a page or item tree, but with a different parent container
     *
     * @param destinationItemWizzard A destination item wizzard.
     * @return The cloned item.
     */
    public <T extends Item> T cloneInto(BaseContainer destinationItemWizzard) {
        T newInstance = cloneMerge();

        //Set new instance to destination
        if (destinationItemWizzard != null) {
            // With a destination, both the object reference and the name point to the destination
            // container. With null, the copy keeps this item's parent.
            newInstance.setParentItem(destinationItemWizzard);
            newInstance.setParentItemName((destinationItemWizzard).getName());
        } else {
            // Tolerate null parents: keep the original parent.
            newInstance.setParentItem(getParentItem());
            newInstance.setParentItemName(getParentItemName());
        }

        //Change metadata: name , uuid , pageId , publicationstatus, publishState, lockCounter
        newInstance.setName(getType().toLowerCase() + "_" + UUID.randomUUID().toString());
        newInstance.setUuid(null);
        newInstance.setPageId(null);
        newInstance.setNextPublishAction(null);
        newInstance.setPublicationStatus(null);
        newInstance.setPublishState(null);
        // A copy starts unlocked. cloneMerge copied the source's lock count, and a nonzero count
        // here would make the copy report itself locked.
        newInstance.setLockCounter(0);

        // getName() is read from this item, the source, so it still returns the old name;
        // newInstance now carries the new one. Properties tied to the source name move to the copy
        // and those tied to other items are removed.
        newInstance.fixInheritance(getName());

        return newInstance;

    }

    abstract public <T extends Item> T createNewInstance();

    public <T extends Item> T newInstanceWithCacheMetaData() {
        T newInstance = createNewInstance();
        // Each copy gets its own new cache metadata instead of sharing this item's metadata.
        ItemCacheMetaData itemCacheMetaData = new ItemCacheMetaData();
        newInstance.setItemCacheMetaData(itemCacheMetaData);

        return newInstance;
    }

    public void mergeTagsFrom(Item updated) {
        Set<ItemTag> itemTags = updated.getItemTags();
        for (ItemTag itemTag : itemTags) {
            // Adds copies of the other item's tags without removing existing ones.
            getItemTags().add(itemTag.copy());
        }
    }


    /**
     * @return the default transformer name that should be applied to the item
     */
    @XmlTransient
    public abstract String getDefaultTransformerName();

    /**
     * @return the ItemType
     */
    @XmlTransient
    public abstract ItemType getItemType();

    /**
     * @return the URI
     */
    @XmlTransient
    public abstract URI getURI();


}
