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
 * Validates the dependencies of the items in a publication list: every input item is
 * checked for whether its dependencies are published or in the publication list.
 *
 * Items that fail the validation are returned in the ValidationResult together with
 * warnings stating why the validation failed.
 */
@Service("publishingDependencyValidator")
public class PublishingDependencyValidator implements PublishingValidator {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(PublishingDependencyValidator.class);
    private static final String CONTENT_REF = "contentRef";
    private final UnsecuredItemDao itemDao;
    private final RepositoryResolver repositoryResolver;
    private final PageDao pageDao;

    /**
     * Constructor for the class.
     *
     * @param pItemDao           item data access object
     * @param repositoryResolver is the repository resolver
     * @param pPageDao           page data access object
     */
    @Autowired
    public PublishingDependencyValidator(
            @Qualifier("unsecuredItemDao") UnsecuredItemDao pItemDao, RepositoryResolver repositoryResolver, PageDao pPageDao) {
        itemDao = pItemDao;
        this.repositoryResolver = repositoryResolver;
        pageDao = pPageDao;
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public ValidationResult validate(ItemRefs pItemRefs) throws ItemNotFoundException {
        // One list gathers every offending item across all input refs, so an item hit by several
        // checks appears once with all its warnings.
        CommonItemRefs invalidItemRefs = new CommonItemRefs();
        ValidationResult validationResult = new ValidationResult();
        validationResult.setItemRefs(invalidItemRefs);
        // Refs are checked against the whole input list, so a dependency counts as covered only if
        // it is in this same batch with the right action type.
        for (ItemRef itemRef : pItemRefs) {
            Item item;
            try {
                item = itemDao.getByContextItemNameItemName(itemRef.getContextItemName(), itemRef.getItemName());
            } catch (ItemNotFoundException infe) {
                LOGGER.debug("Item from ItemRefs not found: {}, {}", itemRef.getContextItemName(), itemRef.getItemName());
                // A missing input item aborts the whole validation as an illegal argument rather
                // than being reported as a failed item.
                throw new FoundationIllegalArgumentException(infe);
            }

            switch (itemRef.getPublishActionType()) {
                case PUBLISH:
                    validateDependenciesForPublish(item, pItemRefs, invalidItemRefs);
                    break;
                case UNPUBLISH:
                    validateDependenciesForUnpublish(item, pItemRefs, invalidItemRefs);
                    break;
                // Any other action type skips dependency checks, but its content references are
                // still collected below.
                default:
                    break;
            }
            // Content dependencies are recorded for every input item, whether or not it passed the
            // dependency checks.
            addContentDependenciesToValidationResult(validationResult, itemRef, item);
        }

        return validationResult;
    }

    private void addContentDependenciesToValidationResult(ValidationResult validationResult, ItemRef itemRef, Item item) throws ItemNotFoundException {
        Map<String, PropertyDefinition> propertyDefinitions = item.getPropertyDefinitions();
        for (PropertyDefinition propertyDefinition : propertyDefinitions.values()) {

            BasePropertyValue value = propertyDefinition.getValue();
            // Only properties typed "contentRef" with a non-empty value become content
            // dependencies; null values and empty strings are skipped.
            if (value != null && CONTENT_REF.equals(value.getType())) {
                String contentRefValue = value.getInternalValue();
                if (!StringUtils.isEmpty(contentRefValue)) {
                    validationResult.addItemContentDependency(getContentItemDependency(itemRef, item.getContextItemName(), contentRefValue));
                }
            }
        }
    }

    private ContentItemRef getContentItemDependency(ItemRef itemRef, String portalName, String contentRefValue) throws ItemNotFoundException {
        // The object id is the text after the last colon; with no colon at all it comes back
        // empty.
        String contentObjectId = StringUtils.substringAfterLast(contentRefValue, ":");
        ContentItemRef contentDependency = new ContentItemRef();
        String repositoryId = repositoryResolver.getRepositoryId(portalName, contentRefValue);
        // A repository id that itself holds a colon is replaced by the text between the first two
        // colons of the raw reference, e.g. "a:repo:obj" gives "repo".
        if (repositoryId.contains(":")) {
            repositoryId = StringUtils.substringBetween(contentRefValue, ":");
        }

        contentDependency.setContextItemName(repositoryId);
        contentDependency.setItemName(contentObjectId);
        contentDependency.setItemRef(itemRef);

        // Needs a non-null action type on the ref, or this throws.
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
            // Looks up pages that point at this content object in the given repository.
            List<Page> items = pageDao.getItemsByContentReference(contentItem.getItemName(), contentItem.getContextItemName());
            for (Item item : items) {
                // Each published page referencing the content adds one warning, so a content ref
                // used by three published pages carries three warnings.
                if (PublicationStatus.PUBLISHED.equals(item.getPublicationStatus())) {
                    PublishWarning publishWarning =
                            new PublishWarning(InvalidActionType.PUBLISHED, RelationType.PARENT, createItemRef(item));
                    // The content ref is added once, then found again by equality so later
                    // warnings attach to the stored instance.
                    if (!invalidContentRefs.contains(contentItem)) {
                        invalidContentRefs.add(contentItem);
                    }
                    invalidContentRefs.get(
                            invalidContentRefs.indexOf(contentItem)).addPublishWarning(publishWarning);
                }
            }
        }

        return validationResult;
    }

    /**
     * Validate single item's dependencies if publishing is valid.
     * <p/>
     * - if an item has a parent than that parent needs to be
     * - published or in the publish list.
     * - if a page extends another item,
     * that item must be in the publish list or be published.
     *
     * @param pItem                     set
     * @param pItemRefsInPublication    to be published
     * @param pInvalidItemRefs          list
     * @throws com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException
     *          if item not found
     */
    private void validateDependenciesForPublish(Item pItem, final ItemRefs pItemRefsInPublication,
                                                List<CommonItemRef> pInvalidItemRefs) throws ItemNotFoundException {
        validateParentItem(pItem, pItemRefsInPublication, pInvalidItemRefs);
        validateExtendedItem(pItem, pItemRefsInPublication, pInvalidItemRefs);
    }

    /**
     * Checks if the parent of the item is either already published or in the publishing tree.
     *
     * @param pItem                  the item to be published
     * @param pItemRefsInPublication to check if the parent is contained
     * @param pInvalidItemRefs       the item is added to this list if the parent fails validation
     * @throws ItemNotFoundException if the parent item is not found
     */
    private void validateParentItem(Item pItem, final ItemRefs pItemRefsInPublication,
                                    List<CommonItemRef> pInvalidItemRefs) throws ItemNotFoundException {
        // Only items whose parent is not the context item itself are checked
        if (pItem.getParentItemName() != null
                && !pItem.getParentItemName().equals(pItem.getContextItemName())) {
            // The parent is looked up in the same context; if it is missing, ItemNotFoundException
            // propagates out of validate.
            Item parentItem = itemDao.getByContextItemNameItemName(pItem.getContextItemName(), pItem.getParentItemName());
            PublishWarning publishWarning = getPublishWarning(pItemRefsInPublication, parentItem, RelationType.PARENT);

            if (publishWarning != null) {
                addPublishWarning(pItem, pInvalidItemRefs, publishWarning);
            }
        }
    }

    private PublishWarning getPublishWarning(ItemRefs pItemRefsInPublication, Item dependency, RelationType dependencyType) {
        PublishWarning publishWarning = null;

        // Throws if the dependency has no publication status.
        if (dependency.getPublicationStatus().equals(PublicationStatus.PUBLISHED)) {
            // Dependency published, verifies that it shouldn't be in the unpublish tree
            if (containsWithActionType(pItemRefsInPublication, dependency, PublishActionType.UNPUBLISH)) {
                publishWarning = new PublishWarning(InvalidActionType.TO_BE_UNPUBLISHED, dependencyType, createItemRef(dependency));
            }
        } else {
            // Dependency not published, verifies that it exists in the publish tree
            if (!containsWithActionType(pItemRefsInPublication, dependency, PublishActionType.PUBLISH)) {
                publishWarning = new PublishWarning(InvalidActionType.NOT_PUBLISHED, dependencyType, createItemRef(dependency));
            }
        }
        return publishWarning;
    }

    /**
     * Checks if the item that the page extends is either already published or in the publishing tree.
     *
     * @param pItem                  the item to be published
     * @param pItemRefsInPublication to check if dependency is contained
     * @param pInvalidItemRefs       if dependency not found will be added to this list
     * @throws ItemNotFoundException
     */
    private void validateExtendedItem(Item pItem, final ItemRefs pItemRefsInPublication, List<CommonItemRef> pInvalidItemRefs) throws ItemNotFoundException {
        // Only pages can extend another item; other types skip this check.
        if (pItem.getItemType().equals(ItemType.PAGE)) {
            Item extendedItem = null;

            // A loaded extended item wins; otherwise the name is resolved, and a blank name means
            // the page extends nothing.
            if (pItem.getExtendedItem() == null) {
                String extendedItemName = pItem.getExtendedItemName();
                if (StringUtils.isNotBlank(extendedItemName)) {
                    extendedItem = itemDao.getByContextItemNameItemName(pItem.getContextItemName(), extendedItemName);
                }
            } else {
                extendedItem = pItem.getExtendedItem();
            }
            // if the extended item is null then the page does not extend any other page
            if (extendedItem != null && extendedItem.getState() != State.DEPLOYED) {

                PublishWarning publishWarning = null;
                if (!extendedItem.getPublicationStatus().equals(PublicationStatus.PUBLISHED)) {

                    // The extended item must exist in the publish list
                    if (!containsWithActionType(pItemRefsInPublication, extendedItem, PublishActionType.PUBLISH)) {
                        publishWarning = new PublishWarning(InvalidActionType.NOT_PUBLISHED, RelationType.EXTENDED, createItemRef(extendedItem));
                    }
                } else {
                    // if the extended item is published it must not be in the unpublish list
                    if (containsWithActionType(pItemRefsInPublication, extendedItem, PublishActionType.UNPUBLISH)) {
                        publishWarning = new PublishWarning(InvalidActionType.TO_BE_UNPUBLISHED, RelationType.EXTENDED, createItemRef(extendedItem));
                    }
                }

                if (publishWarning != null) {
                    addPublishWarning(pItem, pInvalidItemRefs, publishWarning);
                }
            }
        }
    }

    private boolean containsWithActionType(ItemRefs pItemRefsInPublication, Item dependencyItem, PublishActionType pPublishActionType) {
        boolean isValid = false;
        // Matching uses ItemRef equality on a freshly built ref, so lookup depends on how ItemRef
        // defines equals.
        int indexOfDependencyItem = pItemRefsInPublication.indexOf(createItemRef(dependencyItem));
        // Only the first matching entry's action type is compared; a later duplicate with a
        // different action is ignored.
        if (indexOfDependencyItem != -1 &&
                pItemRefsInPublication.get(indexOfDependencyItem).getPublishActionType().equals(pPublishActionType)) {
            isValid = true;
        }
        return isValid;
    }

    /**
     * Validate single item's dependencies if unpublishing is valid.
     * <p/>
     * - if an item has published children or
     * children in publish list than it's not allowed to unpublish it.
     * <p/>
     * - if unpublishing a page, it cannot be removed if other pages extend it.
     *
     * @param pItem              to check
     * @param pItemRefsToPublish publication list used to check the depending items
     * @param pInvalidItemRefs   list to which the item is added in case of error
     */
    private void validateDependenciesForUnpublish(Item pItem,
                                                  final ItemRefs pItemRefsToPublish, List<CommonItemRef> pInvalidItemRefs) throws ItemNotFoundException {

        // Children are checked before extensions; both add warnings to the same offending entry.
        validateChildren(pItem, pItemRefsToPublish, pInvalidItemRefs);
        validateExtensions(pItem, pItemRefsToPublish, pInvalidItemRefs);
    }

    private void validateChildren(Item pItem, final ItemRefs pItemRefsToPublish, List<CommonItemRef> pInvalidItemRefs) throws ItemNotFoundException {
        List<? extends Item> childItems = itemDao.getChildrenForGlobalModel(pItem.getName(), pItem.getContextItemName());
        for (Item childItem : childItems) {
            PublishWarning publishWarning = validateDependingItem(pItemRefsToPublish, childItem, RelationType.CHILD);
            if (publishWarning != null) {
                addPublishWarning(pItem, pInvalidItemRefs, publishWarning);
            }
        }
    }

    private void validateExtensions(Item pItem, final ItemRefs pItemRefsToPublish, List<CommonItemRef> pInvalidItemRefs) throws ItemNotFoundException {
        // Only pages in the ASSIGNED state are checked for pages extending them.
        if (pItem.getItemType().equals(ItemType.PAGE) && pItem.getState().equals(State.ASSIGNED)) {
            List<Item> extendingItems = itemDao.getExtensions(pItem);
            for (Item extendingItem : extendingItems) {
                PublishWarning publishWarning = validateDependingItem(pItemRefsToPublish, extendingItem, RelationType.EXTENSION);
                if (publishWarning != null) {
                    addPublishWarning(pItem, pInvalidItemRefs, publishWarning);
                }
            }
        }
    }

    private PublishWarning validateDependingItem(ItemRefs pItemRefsToPublish, Item pDependingItem, RelationType pDependencyType) {
        PublishWarning publishWarning = null;

        // A published dependent blocks unpublishing unless it is unpublished in the same batch; an
        // unpublished dependent blocks it only if it is being published in the batch.
        if (pDependingItem.getPublicationStatus().equals(PublicationStatus.PUBLISHED)) {
            // Published state, verifies that it exists in the unpublishing tree
            if (!containsWithActionType(pItemRefsToPublish, pDependingItem, PublishActionType.UNPUBLISH)) {
                publishWarning = new PublishWarning(InvalidActionType.PUBLISHED, pDependencyType, createItemRef(pDependingItem));
            }
        } else {
            // Not published state, verifies that it doesn't exist in publishing tree
            if (containsWithActionType(pItemRefsToPublish, pDependingItem, PublishActionType.PUBLISH)) {
                publishWarning = new PublishWarning(InvalidActionType.TO_BE_PUBLISHED, pDependencyType, createItemRef(pDependingItem));
            }
        }
        return publishWarning;
    }

    /**
     * Create instance of ItemRef using an Item instance.
     *
     * @param item to be used to obtain information
     * @return ItemRef instance
     */
    private ItemRef createItemRef(final Item item) {
        Date modifiedDate = item.getLastModifiedTimestamp();
        Date lastPublicationDate = item.getLastPublicationTimestamp();
        // Counts as modified when never published; modifiedDate must be non-null whenever a
        // publication date exists, or this throws.
        boolean modifiedAfterLastPublish = lastPublicationDate == null || modifiedDate.after(lastPublicationDate);
        // The type is the runtime class's simple name, so a subclass or proxy reports its own
        // name.
        String itemType = item.getClass().getSimpleName();

        ItemRef itemRef = new ItemRef(item.getContextItemName(), item.getName(), itemType, modifiedAfterLastPublish);
        itemRef.setItem(item);
        // The action is the item's own next publish action, not the one from the input list.
        itemRef.setPublishActionType(item.getNextPublishAction());
        itemRef.setLastModifiedTimestamp(modifiedDate);

        if (item.getProperty("title") != null) {
            // The title value is cast to String; a non-string title throws ClassCastException.
            String itemTitle = (String) item.getProperty("title").getValue();
            itemRef.setItemTitle(itemTitle);
        }

        return itemRef;
    }

    private void addPublishWarning(Item pItem, List<CommonItemRef> pInvalidItemRefs, PublishWarning publishWarning) {
        ItemRef offendingItemRef = createItemRef(pItem);
        // Adds the item once and attaches each warning to the stored entry, relying on ItemRef
        // equality.
        if (!pInvalidItemRefs.contains(offendingItemRef)) {
            pInvalidItemRefs.add(offendingItemRef);
        }
        pInvalidItemRefs.get(pInvalidItemRefs.indexOf(offendingItemRef)).addPublishWarning(publishWarning);
    }

    @Override
    public String getValidationName() {
        // Short name identifying this validator among the registered ones.
        return "dependency";
    }
}
