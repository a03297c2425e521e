package com.galdalor.portal.foundation.business.validation.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.api.publishing.CommonItemRef;
import com.galdalor.portal.commons.api.publishing.CommonItemRefs;
import com.galdalor.portal.commons.api.publishing.ContentItemRef;
import com.galdalor.portal.commons.api.publishing.ContentItemRefs;
import com.galdalor.portal.commons.api.publishing.InvalidActionType;
import com.galdalor.portal.commons.api.publishing.PublishWarning;
import com.galdalor.portal.commons.api.publishing.RelationType;
import com.galdalor.portal.commons.api.publishing.ValidationResult;
import com.galdalor.portal.foundation.business.service.resolvers.RepositoryResolver;
import com.galdalor.portal.foundation.business.validation.PublishingValidator;
import com.galdalor.portal.foundation.commons.exceptions.FoundationIllegalArgumentException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.BasePropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.conceptual.PublicationStatus;
import com.galdalor.portal.foundation.domain.conceptual.State;
import com.galdalor.portal.foundation.domain.model.ItemType;
import com.galdalor.portal.foundation.domain.model.Page;
import com.galdalor.portal.foundation.domain.publishing.ItemRef;
import com.galdalor.portal.foundation.domain.publishing.ItemRefs;
import com.galdalor.portal.foundation.domain.publishing.PublishActionType;
import com.galdalor.portal.foundation.integration.persistence.api.PageDao;
import com.galdalor.portal.foundation.integration.persistence.api.UnsecuredItemDao;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Validation implementation which validates intra-contentItem dependencies.
 * <p/>
 * The following dependencies will be validated:
 * <ul>
 * <li>If the item has a parent, the parent needs to be published.</li>
 * <li>If page extends another page, the extended page needs to be published.</li>
 * <li>If an item is unpublished, its children and extending pages need to be unpublished.</li>
 * </ul>
 */
@Service("publishingDependencyValidator")
public class PublishingDependencyValidator implements PublishingValidator {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(PublishingDependencyValidator.class);

    private static final String CONTENT_REF = "contentRef";
    private final UnsecuredItemDao itemDao;
    private final RepositoryResolver repositoryResolver;
    private final PageDao pageDao;

    /**
     * Constructor.
     *
     * @param pItemDao item dao
     */
    @Autowired
    public PublishingDependencyValidator(
            @Qualifier("unsecuredItemDao") UnsecuredItemDao pItemDao,
            RepositoryResolver repositoryResolver, PageDao pPageDao
    ) {
        itemDao = pItemDao;
        this.repositoryResolver = repositoryResolver;
        pageDao = pPageDao;
    }

    /**
     * Validates an items references.
     *
     * @param pItemRefs item references
     * @return an validation result
     * @see com.galdalor.portal.foundation.business.validation.PublishingValidator#validate(com.galdalor.portal.foundation.domain.publishing.ItemRefs)
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public ValidationResult validate(ItemRefs pItemRefs) throws ItemNotFoundException {
        CommonItemRefs invalidItemRefs = new CommonItemRefs();
        ValidationResult validationResult = new ValidationResult();
        validationResult.setItemRefs(invalidItemRefs);

        for (ItemRef itemRef : pItemRefs) {
            Item item;
            try {
                item = itemDao.getByContextItemNameItemName(itemRef.getContextItemName(),
                        itemRef.getItemName());
            } catch (ItemNotFoundException infe) {
                LOGGER.debug("Item from ItemRefs not found: {}, {}", itemRef.getContextItemName(),
                        itemRef.getItemName());
                // An unknown item aborts validation of the whole batch instead of producing a
                // warning.
                throw new FoundationIllegalArgumentException(infe);
            }

            // Only PUBLISH and UNPUBLISH have dependency rules; other action types still get their
            // content dependencies collected below.
            switch (itemRef.getPublishActionType()) {
                case PUBLISH:
                    validateDependenciesForPublish(item, pItemRefs, invalidItemRefs);
                    break;
                case UNPUBLISH:
                    validateDependenciesForUnpublish(item, pItemRefs, invalidItemRefs);
                    break;
                default:
                    // NOP
            }

            // build a list of content dependencies to validate these later on
            addContentDependenciesToValidationResult(validationResult, itemRef, item);
        }
        return validationResult;
    }

    /**
     * Every property of type contentRef with a non-null internal value becomes a content
     * dependency, validated later through validateContentReferences.
     */
    private void addContentDependenciesToValidationResult(ValidationResult validationResult, ItemRef itemRef,
                                                          Item item) throws ItemNotFoundException {
        Map<String, PropertyDefinition> propertyDefinitions = item.getPropertyDefinitions();

        for (PropertyDefinition propertyDefinition : propertyDefinitions.values()) {
            BasePropertyValue value = propertyDefinition.getValue();

            if (value != null) {
                if (CONTENT_REF.equals(value.getType())) {
                    String contentRefValue = value.getInternalValue();
                    if (contentRefValue != null) {
                        validationResult.addItemContentDependency(getContentItemDependency(itemRef,
                                item.getContextItemName(), contentRefValue));
                    }
                }
            }
        }
    }

    private ContentItemRef getContentItemDependency(ItemRef itemRef, String portalName, String contentRefValue)
            throws ItemNotFoundException {
        // The object id is the text after the last colon, so "a:repo:obj" gives "obj".
        String contentObjectId = StringUtils.substringAfterLast(contentRefValue, ":");
        String repositoryId;
        ContentItemRef contentDependency = new ContentItemRef();

        repositoryId = repositoryResolver.getRepositoryId(portalName, contentRefValue);
        // a resolved id containing a colon is replaced by the part of the reference between the colons
        if (repositoryId.contains(":")) {
            repositoryId = StringUtils.substringBetween(contentRefValue, ":");
        }
        contentDependency.setContextItemName(repositoryId);
        contentDependency.setItemName(contentObjectId);
        contentDependency.setItemRef(itemRef);
        contentDependency.setActionType(itemRef.getPublishActionType().toString());

        return contentDependency;
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public ValidationResult validateContentReferences(ContentItemRefs pContentRefs) {
        CommonItemRefs invalidContentRefs = new CommonItemRefs();
        ValidationResult validationResult = new ValidationResult();
        validationResult.setItemRefs(invalidContentRefs);

        for (ContentItemRef contentItem : pContentRefs) {
            // Any published page that references the content object makes that content reference
            // invalid, so it cannot be removed or unpublished without a warning.
            List<Page> items = pageDao.getItemsByContentReference(contentItem.getItemName(),
                    contentItem.getContextItemName());
            for (Item item : items) {
                if (PublicationStatus.PUBLISHED.equals(item.getPublicationStatus())) {
                    PublishWarning publishWarning = new PublishWarning(
                            InvalidActionType.PUBLISHED, RelationType.PARENT,
                            createItemRef(item));
                    // A content ref appears once in the result; further pages only add warnings to
                    // the existing entry, which relies on its equals.
                    if (!invalidContentRefs.contains(contentItem)) {
                        invalidContentRefs.add(contentItem);
                    }

                    invalidContentRefs.get(invalidContentRefs.indexOf(contentItem)).addPublishWarning(publishWarning);
                }
            }
        }

        return validationResult;
    }

    /**
     * Validates dependencies of the passed in contentItem ref / item which is to be published. The state of
     * the items parent and an eventual extended page is validated.
     *
     * @param pItem                   the persisted contentItem which is currently validated
     * @param pItemRefsInPublication  the offered itemRefs
     * @param pInvalidItemRefs        the collecting container for items that will trigger a warning
     * @throws ItemNotFoundException in case an item which is linked could not be resolved anymore.
     */
    private void validateDependenciesForPublish(Item pItem, ItemRefs pItemRefsInPublication,
                                                List<CommonItemRef> pInvalidItemRefs)
            throws ItemNotFoundException {
        validateParentItem(pItem, pItemRefsInPublication, pInvalidItemRefs);

        validateExtendedItem(pItem, pItemRefsInPublication, pInvalidItemRefs);
    }

    /**
     * Validates if the parent of a given pItem is valid to be published or not.
     *
     * @param pItem                  the item which shall be validated.
     * @param pItemRefsInPublication reference list with contentItem to be published
     * @param pInvalidItemRefs       the collecting container for items that will trigger a warning
     * @throws ItemNotFoundException in case an item which is linked could not be resolved anymore.
     */
    private void validateParentItem(Item pItem, ItemRefs pItemRefsInPublication,
                                    List<CommonItemRef> pInvalidItemRefs) throws ItemNotFoundException {
        // check if parent is / or will be published
        if (pItem.getParentItemName() != null && !pItem.getParentItemName().equals(pItem.getContextItemName())) {
            Item parentItem = itemDao.getByContextItemNameItemName(pItem.getContextItemName(),
                    pItem.getParentItemName());
            PublishWarning publishWarning = getPublishWarning(pItemRefsInPublication, parentItem, RelationType.PARENT);
            if (publishWarning != null) {
                addPublishWarning(pItem, pInvalidItemRefs, publishWarning);
            }
        }
    }

    /**
     * Publish-side rule: a published dependency warns only if it is about to be unpublished in
     * this batch; an unpublished one warns unless it is published in this same batch.
     */
    private PublishWarning getPublishWarning(ItemRefs pItemRefsInPublication, Item dependency,
                                             RelationType dependencyType) {
        PublishWarning publishWarning = null;
        // Throws if the dependency has no publication status.
        if (dependency.getPublicationStatus().equals(PublicationStatus.PUBLISHED)) {
            if (containsWithActionType(pItemRefsInPublication, dependency, PublishActionType.UNPUBLISH)) {
                publishWarning = new PublishWarning(InvalidActionType.TO_BE_UNPUBLISHED, dependencyType,
                        createItemRef(dependency));
            }
        } else {
            if (!containsWithActionType(pItemRefsInPublication, dependency, PublishActionType.PUBLISH)) {
                publishWarning = new PublishWarning(InvalidActionType.NOT_PUBLISHED, dependencyType,
                        createItemRef(dependency));
            }
        }
        return publishWarning;
    }

    /**
     * Validates if the linked extendedItem of a given pItem is valid to be published or not.
     *
     * @param pItem                  the item which shall be validated.
     * @param pItemRefsInPublication reference list with contentItem to be published
     * @param pInvalidItemRefs       the collecting container for items that will trigger a warning
     * @throws ItemNotFoundException in case an item which is linked could not be resolved anymore.
     */
    private void validateExtendedItem(Item pItem, ItemRefs pItemRefsInPublication,
                                      List<CommonItemRef> pInvalidItemRefs) throws ItemNotFoundException {
        if (pItem.getItemType().equals(ItemType.PAGE)) {
            Item extendedItem = null;
            // Uses the loaded extended item if present, otherwise looks it up by name; a blank
            // name means the page extends nothing.
            if (pItem.getExtendedItem() == null) {
                String extendedItemName = pItem.getExtendedItemName();
                if (StringUtils.isNotBlank(extendedItemName)) {
                    extendedItem = itemDao.getByContextItemNameItemName(pItem.getContextItemName(), extendedItemName);
                }
            } else {
                extendedItem = pItem.getExtendedItem();
            }
            if (extendedItem != null) {
                // deployed extended items are ignored
                if (extendedItem.getState() != State.DEPLOYED) {
                    PublishWarning publishWarning = null;
                    if (!extendedItem.getPublicationStatus().equals(PublicationStatus.PUBLISHED)) {
                        if (!containsWithActionType(pItemRefsInPublication, extendedItem, PublishActionType.PUBLISH)) {
                            publishWarning = new PublishWarning(InvalidActionType.NOT_PUBLISHED, RelationType.EXTENDED,
                                    createItemRef(extendedItem));
                        }
                    } else {
                        if (containsWithActionType(pItemRefsInPublication, extendedItem, PublishActionType.UNPUBLISH)) {
                            publishWarning = new PublishWarning(InvalidActionType.TO_BE_UNPUBLISHED,
                                    RelationType.EXTENDED,
                                    createItemRef(extendedItem));
                        }
                    }
                    if (publishWarning != null) {
                        addPublishWarning(pItem, pInvalidItemRefs, publishWarning);
                    }
                }
            }
        }
    }

    private boolean containsWithActionType(ItemRefs pItemRefsInPublication, Item dependencyItem,
                                           PublishActionType pPublishActionType) {
        boolean isValid = false;
        // Matching relies on ItemRef equality with a freshly built ref; only the first matching
        // entry's action type is checked.
        int indexOfDependencyItem = pItemRefsInPublication.indexOf(createItemRef(dependencyItem));
        if (indexOfDependencyItem != -1
                && pItemRefsInPublication.get(indexOfDependencyItem).getPublishActionType().equals(pPublishActionType)) {
            isValid = true;
        }
        return isValid;
    }

    /**
     * Validates dependencies of the passed in contentItem ref / item which is to be unpublished.
     * This covers checking its children and, for assigned pages, its extending items.
     *
     * @param pItem             the contentItem to check
     * @param pItemRefsToPublish item contentItem refs to publish
     * @param pInvalidItemRefs   the collecting container for items that will trigger a warning
     */
    private void validateDependenciesForUnpublish(Item pItem, ItemRefs pItemRefsToPublish,
                                                  List<CommonItemRef> pInvalidItemRefs)
            throws ItemNotFoundException {
        validateChildren(pItem, pItemRefsToPublish, pInvalidItemRefs);
        validateExtensions(pItem, pItemRefsToPublish, pInvalidItemRefs);
    }

    /**
     * Validates the dependency of children of the passed contentItem.
     *
     * @param pItem             the pItem to validate the children
     * @param pItemRefsToPublish the item refs of the publication process
     * @param pInvalidItemRefs   the collecting container for items that will trigger a warning
     * @throws ItemNotFoundException will be thrown when an item is not found on system
     */
    private void validateChildren(Item pItem, ItemRefs pItemRefsToPublish,
                                  List<CommonItemRef> pInvalidItemRefs) throws ItemNotFoundException {
        List<? extends Item> childItems = itemDao.getChildrenForGlobalModel(pItem.getName(),
                pItem.getContextItemName());
        for (Item childItem : childItems) {
            PublishWarning publishWarning = validateDependingItem(pItemRefsToPublish, childItem,
                    RelationType.CHILD);
            if (publishWarning != null) {
                addPublishWarning(pItem, pInvalidItemRefs, publishWarning);
            }
        }
    }

    /**
     * Validates the dependency of extending items of the passed contentItem.
     *
     * @param pItem             the pItem to validate the extending items
     * @param pItemRefsToPublish the item refs of the publication process
     * @param pInvalidItemRefs   the collecting container for items that will trigger a warning
     * @throws ItemNotFoundException will be thrown when an item is not found on system
     */
    private void validateExtensions(Item pItem, ItemRefs pItemRefsToPublish,
                                    List<CommonItemRef> pInvalidItemRefs)
            throws ItemNotFoundException {
        // Only assigned pages are checked for extending pages; other items and states skip this
        // step.
        if (pItem.getItemType().equals(ItemType.PAGE) && pItem.getState().equals(State.ASSIGNED)) {
            List<Item> extendingItems = itemDao.getExtensions(pItem);

            for (Item extendingItem : extendingItems) {
                PublishWarning publishWarning = validateDependingItem(pItemRefsToPublish, extendingItem,
                        RelationType.EXTENSION);
                if (publishWarning != null) {
                    addPublishWarning(pItem, pInvalidItemRefs, publishWarning);
                }
            }
        }
    }

    /**
     * Validates if a dependent item needs to be unpublished.
     *
     * @param pItemRefsToPublish the item refs of the publication process
     * @param pDependingItem     the dependent "child"
     * @param pDependencyType    the dependency type
     */
    private PublishWarning validateDependingItem(ItemRefs pItemRefsToPublish, Item pDependingItem,
                                                 RelationType pDependencyType) {
        PublishWarning publishWarning = null;
        if (pDependingItem.getPublicationStatus().equals(PublicationStatus.PUBLISHED)) {
            if (!containsWithActionType(pItemRefsToPublish, pDependingItem, PublishActionType.UNPUBLISH)) {
                publishWarning = new PublishWarning(InvalidActionType.PUBLISHED,
                        pDependencyType, createItemRef(pDependingItem));
            }
        } else {
            if (containsWithActionType(pItemRefsToPublish, pDependingItem, PublishActionType.PUBLISH)) {
                publishWarning = new PublishWarning(InvalidActionType.TO_BE_PUBLISHED,
                        pDependencyType, createItemRef(pDependingItem));
            }

        }
        return publishWarning;
    }

    /**
     * A ref counts as modified when never published or edited after the last publication; a null
     * modified timestamp with a publication date throws.
     */
    private ItemRef createItemRef(Item item) {
        Date modifiedDate = item.getLastModifiedTimestamp();
        Date lastPublicationDate = item.getLastPublicationTimestamp();

        boolean modifiedAfterLastPublish = lastPublicationDate == null
                || modifiedDate.after(lastPublicationDate);

        String itemType = item.getClass().getSimpleName();
        ItemRef itemRef = new ItemRef(item.getContextItemName(), item.getName(), itemType,
                modifiedAfterLastPublish);
        itemRef.setItem(item);
        itemRef.setPublishActionType(item.getNextPublishAction());
        itemRef.setLastModifiedTimestamp(modifiedDate);

        if (item.getProperty("title") != null) {
            // Assumes the title property holds a String; any other value type fails the cast.
            String itemTitle = (String) item.getProperty("title").getValue();
            itemRef.setItemTitle(itemTitle);
        }

        return itemRef;
    }

    /**
     * Adds a {@link PublishWarning} to a List of {@link CommonItemRef}. <p>If the list does contain an
     * {@link CommonItemRef} representing pItem, it will add the {@link PublishWarning} to that ref in the
     * list. </p> <p>If the list does not contain an {@link CommonItemRef} representing pItem, it will add
     * the {@link CommonItemRef} and the {@link PublishWarning} to it</p>
     *
     * @param pItem the affected contentItem which caused the invalid ref
     * @param pInvalidItemRefs the list of invalid references for the publication
     * @param publishWarning the warning to add
     */
    private void addPublishWarning(Item pItem, List<CommonItemRef> pInvalidItemRefs, PublishWarning publishWarning) {
        // Warnings collect on one ref per offending item, relying on ItemRef equality to find an
        // existing entry.
        ItemRef offendingItemRef = createItemRef(pItem);
        if (!pInvalidItemRefs.contains(offendingItemRef)) {
            pInvalidItemRefs.add(offendingItemRef);
        }
        pInvalidItemRefs.get(pInvalidItemRefs.indexOf(offendingItemRef)).addPublishWarning(publishWarning);
    }

    @Override
    public String getValidationName() {
        return "dependency";
    }
}
