/*
 * Checks a batch of publish and unpublish requests against the CMIS repository and reports which
 * items cannot go through on their own. validate sends each PUBLISH reference along its outgoing
 * relationships and each UNPUBLISH reference along its incoming ones. For each related object it
 * fetches the latest version and works out a warning from its publish state and from whether it is
 * in the same batch. That warning is attached to the requested item; if there is no warning, the
 * related object may instead be recorded as a dependency to carry along. All findings go into one
 * CommonItemRefs list shared by the helpers, where each item appears once and is found by
 * equality. A final pass widens each warning-free item's dependencies with the dependencies of
 * those dependencies.
 */
package com.galdalor.portal.contentservices.business.publishing.impl;

import static com.galdalor.portal.contentservices.repository.protocol.cmis.typemapper.CmisMapper.getBooleanPropertyOrFalse;
import static com.galdalor.portal.contentservices.repository.protocol.cmis.typemapper.CmisMapper.getStringProperty;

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
import com.galdalor.portal.commons.configuration.BackbaseConfiguration;
import com.galdalor.portal.contentservices.business.publishing.PublicationHelper;
import com.galdalor.portal.contentservices.business.publishing.PublishingValidationBusinessProcess;
import com.galdalor.portal.contentservices.model.PublishStates;
import com.galdalor.portal.contentservices.model.RelationshipType;
import com.galdalor.portal.contentservices.repository.exception.ContentNotFoundException;
import com.galdalor.portal.contentservices.repository.service.ContentServiceException;

import java.util.HashSet;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.ObjectList;
import org.apache.chemistry.opencmis.commons.enums.IncludeRelationships;
import org.apache.chemistry.opencmis.commons.enums.RelationshipDirection;
import org.apache.chemistry.opencmis.commons.server.CmisService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("publishingValidationBusinessProcess")
public class PublishingValidationBusinessProcessImpl implements PublishingValidationBusinessProcess
{
	private static final StrictLogger LOGGER = LoggerFactory.PS.logger(PublishingValidationBusinessProcessImpl.class);

	/**
	 * Used for every object, latest-version and relationship lookup in this class.
	 */
	@Autowired
	CmisService cmisService;
	/**
	 * Supplies the path prefix that marks content as generated.
	 */
	@Autowired
	BackbaseConfiguration backbaseConfiguration;

	/**
	 * validate acts only on these two action types and skips references with any other action.
	 */
	private static final String PUBLISH_ACTION = "PUBLISH";
	private static final String UNPUBLISH_ACTION = "UNPUBLISH";

	/**
	 * Runs in a read-only transaction that is not marked for rollback when an exception escapes.
	 * The result list is attached before the loop and filled in place by the helpers. It holds
	 * only items that got a warning or a bundled dependency, so a batch with no relationships and
	 * no problems yields an empty list.
	 */
	@Transactional(readOnly = true, noRollbackFor = Exception.class)
	@Override
	public ValidationResult validate(ContentItemRefs contentItemRefs)
	{
		CommonItemRefs validatedContentRefs = new CommonItemRefs();
		ValidationResult validationResult = new ValidationResult();
		validationResult.setItemRefs(validatedContentRefs);

		for (ContentItemRef reference : contentItemRefs)
		{
			if (PUBLISH_ACTION.equals(reference.getActionType()))
			{
				validateContentForPublishing(reference, contentItemRefs, validatedContentRefs);
			}
			else if (UNPUBLISH_ACTION.equals(reference.getActionType()))
			{
				validateContentForUnPublishing(reference, contentItemRefs, validatedContentRefs);
			}
		}

		// Runs only after every reference is processed, because widening reads dependency lists
		// that later references may still extend.
		validationResult.setItemRefs(createRelationTree(validationResult.getItemRefs()));
		return validationResult;
	}

	private void validateContentForPublishing(ContentItemRef reference, ContentItemRefs contentItemRefsInPublication,
	        CommonItemRefs validatedContentRefs)
	{
		ObjectData contentItem;

		String repositoryId = reference.getContextItemName();
		String contentId = reference.getItemName();
		contentItem = getObjectData(repositoryId, contentId, IncludeRelationships.NONE);

		// Generated content, recognised by its repository path, skips the check of its own state,
		// but its relationships are still walked.
		if(!isGeneratedContent(contentItem)) {
			PublishWarning publishWarning = validatePublishing(repositoryId, contentItem, contentItemRefsInPublication, true);
			if (publishWarning != null)
			{
				addPublishWarning(repositoryId, contentItem, validatedContentRefs, publishWarning, contentItemRefsInPublication);
			}
		}

		// A warning on the item, whether just added or recorded for it earlier in this batch,
		// stops the relationship walk, so no dependencies are gathered for it.
		boolean hasParentContentPublishWarning = hasParentItemWarnings(repositoryId, contentItem, validatedContentRefs);

		if (!hasParentContentPublishWarning)
		{
			// Outgoing relationships: the requested item is the source, and each target must be
			// publishable alongside it.
			ObjectList relationships = getRelationships(repositoryId, contentId, RelationshipDirection.SOURCE);

			for (ObjectData relationship : relationships.getObjects())
			{
				// A target may live in another repository, named by the custom
				// bb:targetRepositoryId property.
				String targetRepositoryId = getStringProperty(relationship, "bb:targetRepositoryId");
				String targetId = getStringProperty(relationship, PropertyIds.TARGET_ID);
				ObjectData target = getObjectData(targetRepositoryId, targetId, IncludeRelationships.NONE);

				PublishWarning publishWarning = validatePublishing(targetRepositoryId, target, contentItemRefsInPublication, false);
				if (publishWarning != null)
				{
					// A problem with a target is recorded on the requested item, and the warning
					// names the target.
					addPublishWarning(repositoryId, contentItem, validatedContentRefs, publishWarning, contentItemRefsInPublication);
				}
				else
				{
					if (needsToBeBundled(target, RelationshipDirection.SOURCE))
					{
						addRelatedContentDependency(repositoryId, targetRepositoryId, contentItem, 
								target, validatedContentRefs, contentItemRefsInPublication);
					}
				}
			}
		}
	}

	/**
	 * A ContentServiceException from the lookup becomes a ContentNotFoundException that nothing in
	 * this class catches, so one missing related object ends the whole validate call.
	 */
	private ObjectData getObjectData(String repositoryId, String itemName, IncludeRelationships includeRelationships)
	{
		try
		{
			return cmisService.getObject(repositoryId, itemName, null, false, includeRelationships, null, null, null, null);
		}
		catch(ContentServiceException e)
		{
			LOGGER.debug("Content not found: {}, {}", repositoryId, itemName);
			throw new ContentNotFoundException("object not found");
		}
		
	}

	private PublishWarning validatePublishing(String repositoryId, ObjectData dependency, ContentItemRefs contentItemRefsInPublication,
			boolean isParentContent)
	{
		// State is judged on the latest version, not on the version that the reference or
		// relationship points to.
		dependency = getLatestVersion(repositoryId, dependency);
		return getWarningForPublishAction(repositoryId, contentItemRefsInPublication, dependency, isParentContent);

	}

	/**
	 * Unless the object's latest-version flag reads true, fetches the latest major version of its
	 * series (the true argument, per CMIS), passing the object id along with the series id.
	 */
	private ObjectData getLatestVersion(String repositoryId, ObjectData dependency)
	{
		if (!isLatestVersion(dependency))
		{
			dependency = cmisService.getObjectOfLatestVersion(repositoryId, dependency.getId(), getVersionSeriesId(dependency), true, null, false, IncludeRelationships.NONE, null, null, null, null);
		}
		return dependency;
	}

	private String getVersionSeriesId(ObjectData object)
	{
		return  getStringProperty(object, PropertyIds.VERSION_SERIES_ID);
	}

	private boolean isLatestVersion(ObjectData object)
	{
		return getBooleanPropertyOrFalse(object.getProperties().getProperties(), PropertyIds.IS_LATEST_VERSION);
	}

	/**
	 * Mirror of the publish walk, but it follows incoming relationships and applies the unpublish
	 * warning rules.
	 */
	private void validateContentForUnPublishing(ContentItemRef reference, ContentItemRefs contentItemRefsInPublication,
	        CommonItemRefs validatedContentRefs)
	{
		ObjectData parentContent;

		String repositoryId = reference.getContextItemName();
		String contentId = reference.getItemName();
		parentContent = getObjectData(repositoryId, contentId, IncludeRelationships.NONE);

		if(!isGeneratedContent(parentContent)) {
			PublishWarning publishWarning = validateUnPublishing(repositoryId, parentContent, contentItemRefsInPublication, true);

			if (publishWarning != null)
			{
				addPublishWarning(repositoryId, parentContent, validatedContentRefs, publishWarning, contentItemRefsInPublication);
			}
		}

		boolean hasParentContentPublishWarning = hasParentItemWarnings(repositoryId, parentContent, validatedContentRefs);

		if (!hasParentContentPublishWarning)
		{
			// Incoming relationships: the requested item is the target, and each source is an
			// object that relates to it.
			ObjectList relationships = getRelationships(repositoryId, contentId, RelationshipDirection.TARGET);

			for (ObjectData relationship : relationships.getObjects())
			{
				String sourceRepositoryId = getStringProperty(relationship, "bb:sourceRepositoryId");
				String sourceId = getStringProperty(relationship, PropertyIds.SOURCE_ID);
				ObjectData source = getObjectData(sourceRepositoryId, sourceId, IncludeRelationships.NONE);

				// Sources that are not the latest in their series are skipped, so a relationship
				// held by an old version raises no warning and adds no dependency.
				if (!isLatestVersion(source))
					continue;

				PublishWarning publishWarning = validateUnPublishing(sourceRepositoryId, source, contentItemRefsInPublication, false);
				if (publishWarning != null)
				{
					// As in publishing, the warning goes on the requested item and names the
					// related source.
					addPublishWarning(repositoryId, parentContent, validatedContentRefs, publishWarning, contentItemRefsInPublication);
				}
				else
				{
					if (needsToBeBundled(source, RelationshipDirection.TARGET))
					{
						addRelatedContentDependency(repositoryId, sourceRepositoryId, parentContent, source, validatedContentRefs, contentItemRefsInPublication);
					}
				}
			}
		}
	}

	/**
	 * For publishing (SOURCE), targets that are not yet published are bundled. For unpublishing
	 * (TARGET), sources that are still published are bundled. For example, an unpublished target
	 * of a publish request returns true, while a published target returns false.
	 */
	private boolean needsToBeBundled(ObjectData dependency, RelationshipDirection direction)
	{
		PublishStates publishState = PublicationHelper.getPublishState(dependency);

		if (!PublishStates.PUBLISHED.equals(publishState))
		{
			return RelationshipDirection.SOURCE.equals(direction);
		}
		else
		{
			return RelationshipDirection.TARGET.equals(direction);
		}

	}

	private ObjectList getRelationships(String repositoryId, String contentId, RelationshipDirection direction)
	{
		// The direction picks which end of the relationship the item must be, and the type id
		// covers every relationship type.
		return cmisService.getObjectRelationships(repositoryId, contentId, null, direction, RelationshipType.ALL.value(),null, false,
		        null, null, null);
	}

	/**
	 * Adds the parent ref once, then attaches the child to the stored instance found by indexOf.
	 * That instance equals the freshly built ref but keeps the warnings and dependencies that
	 * earlier calls gave it.
	 */
	private void addRelatedContentDependency(String repositoryId, String targetRepositoryId, ObjectData parentContent, ObjectData childContent, CommonItemRefs validatedContentRefs, ContentItemRefs contentItemRefsInPublication)
	{
		ContentItemRef parentContentItemRef = PublicationHelper.createContentItemRef(repositoryId, parentContent, contentItemRefsInPublication);
		ContentItemRef childContentItemRef = PublicationHelper.createContentItemRef(targetRepositoryId, childContent, contentItemRefsInPublication);

		if (!validatedContentRefs.contains(parentContentItemRef))
		{
			validatedContentRefs.add(parentContentItemRef);
		}

		((ContentItemRef) validatedContentRefs.get(validatedContentRefs.indexOf(parentContentItemRef))).addRelatedContentDependency(childContentItemRef);
	}

	/**
	 * Items are processed in list order and widened in place, so a later item sees the already
	 * widened lists of earlier ones. The single set is cleared after each item, so descendants
	 * gathered for one item never leak into the next. Example: with A→B, B→C and C→D, and A, B and
	 * C all in the list, A ends with B, C and D.
	 */
	private CommonItemRefs createRelationTree(CommonItemRefs commonItemRefs)
	{
		Set<ContentItemRef> allChildren = new HashSet<ContentItemRef>();

		for (CommonItemRef itemRef : commonItemRefs)
		{
			ContentItemRef contentItem = (ContentItemRef) itemRef;
			processDependentItems(contentItem, commonItemRefs, allChildren);
			contentItem.getRelatedContentDependencies().addAll(allChildren);
			allChildren.clear();
		}

		return commonItemRefs;
	}

	/**
	 * Items that carry a publish warning are not expanded. A dependency is only expanded while it
	 * adds new children, so a dependency cycle among warning-free items ends.
	 */
	private void processDependentItems(ContentItemRef contentItem, CommonItemRefs commonItemRefs, Set<ContentItemRef> childrenContentRefs)
	{
		// The check guards every level. A dependency that has a warning still gets its direct
		// dependencies added by its parent's loop, but it is not walked any further.
		if (contentItem.getPublishWarningList() == null)
		{
			for (ContentItemRef dependency : contentItem.getRelatedContentDependencies())
			{
				// A dependency that never became an entry itself has nothing recorded, so the walk
				// stops there.
				if (commonItemRefs.contains(dependency))
				{
					ContentItemRef childItemRef = (ContentItemRef) commonItemRefs.get(commonItemRefs.indexOf(dependency));
					if (childrenContentRefs.addAll(childItemRef.getRelatedContentDependencies()))
					{
						processDependentItems(childItemRef, commonItemRefs, childrenContentRefs);
					}
				}
			}
		}
	}

	private PublishWarning validateUnPublishing(String repositoryId, ObjectData dependency, ContentItemRefs contentItemRefsInPublication, boolean isParentContent)
	{
		dependency = getLatestVersion(repositoryId, dependency);
		return getWarningForUnPublishAction(repositoryId, contentItemRefsInPublication, dependency, isParentContent);
	}

	/**
	 * Every warning here is tagged EXTENSION and names the checked object. A published object is a
	 * problem only if the batch unpublishes it. A modified object, or one in any other state, is a
	 * problem unless the batch publishes it inside a content publish package.
	 */
	private PublishWarning getWarningForPublishAction(String repositoryId,
			ContentItemRefs contentRefsInPublication, ObjectData dependency,
			boolean isParentContent)
	{
		PublishWarning publishWarning = null;
		PublishStates publishState = PublicationHelper.getPublishState(dependency);

		if (PublishStates.PUBLISHED.equals(publishState))
		{
			if (containsWithActionType(repositoryId, dependency, contentRefsInPublication, UNPUBLISH_ACTION, isParentContent))
			{
				publishWarning = new PublishWarning(InvalidActionType.TO_BE_UNPUBLISHED, RelationType.EXTENSION, createCommonItemRef(repositoryId, dependency));
			}
		}
		else if (PublishStates.HAS_MODIFICATIONS.equals(publishState))
		{
			if (!containsWithActionType(repositoryId, dependency, contentRefsInPublication, PUBLISH_ACTION, isParentContent))
			{
				publishWarning = new PublishWarning(InvalidActionType.HAS_MODIFICATION, RelationType.EXTENSION, createCommonItemRef(repositoryId, dependency));
			}
		}
		else
		{
			if (!containsWithActionType(repositoryId, dependency, contentRefsInPublication, PUBLISH_ACTION, isParentContent))
			{
				publishWarning = new PublishWarning(InvalidActionType.NOT_PUBLISHED, RelationType.EXTENSION, createCommonItemRef(repositoryId, dependency));
			}
		}

		return publishWarning;
	}

	/**
	 * Every warning here is tagged PARENT. A published object blocks unless the batch unpublishes
	 * it too, which for a related object must happen inside a package. An object in any other
	 * state blocks only if the batch publishes it inside a package.
	 */
	private PublishWarning getWarningForUnPublishAction(String repositoryId, ContentItemRefs contentRefsInPublication, ObjectData dependency, boolean isParentContent)
	{
		PublishWarning publishWarning = null;
		PublishStates publishState = PublicationHelper.getPublishState(dependency);

		if (PublishStates.PUBLISHED.equals(publishState))
		{
			if (!containsWithActionType(repositoryId, dependency, contentRefsInPublication, UNPUBLISH_ACTION, isParentContent))
			{
				publishWarning = new PublishWarning(InvalidActionType.PUBLISHED, RelationType.PARENT, createCommonItemRef(repositoryId, dependency));
			}
		}
		else
		{
			if (containsWithActionType(repositoryId, dependency, contentRefsInPublication, PUBLISH_ACTION, isParentContent))
			{
				publishWarning = new PublishWarning(InvalidActionType.TO_BE_PUBLISHED, RelationType.PARENT, createCommonItemRef(repositoryId, dependency));
			}
		}

		return publishWarning;
	}

	/**
	 * Repeated warnings for the same item accumulate on its one stored ref, which is added first
	 * if it is absent.
	 */
	private void addPublishWarning(String repositoryId, ObjectData contentItem, CommonItemRefs validatedContentRefs, PublishWarning publishWarning,
	        ContentItemRefs contentItemRefsInPublication)
	{
		ContentItemRef offendingItemRef = PublicationHelper.createContentItemRef(repositoryId, contentItem, contentItemRefsInPublication);

		if (!validatedContentRefs.contains(offendingItemRef))
		{
			validatedContentRefs.add(offendingItemRef);
		}

		validatedContentRefs.get(validatedContentRefs.indexOf(offendingItemRef)).addPublishWarning(publishWarning);
	}

	/**
	 * Returns true only when the object is in the batch with the given action and also passes both
	 * package rules below. For example, an item listed with PUBLISH but outside a content publish
	 * package gives false. A related object listed with UNPUBLISH outside a package gives false,
	 * while the requested item in that position gives true.
	 */
	private boolean containsWithActionType(String repositoryId, ObjectData dependencyItem,
	        ContentItemRefs contentRefsInPublication, String publishActionType, boolean isParentContent)
	{
		boolean isValid = false;

		// The lookup matches by equality with a ref built from the repository id and the object,
		// and -1 means the object is not in the batch.
		int indexOfDependencyItem = contentRefsInPublication.indexOf(PublicationHelper.createContentItemRef(repositoryId, dependencyItem));
		// The ref is fetched only when it was found, and the later checks read it only once
		// isValid is true, so it is read only when present.
		ContentItemRef contentItemRef = indexOfDependencyItem != -1 ? contentRefsInPublication.get(indexOfDependencyItem) : null;
		if(indexOfDependencyItem != -1 && contentItemRef.getActionType().equals(publishActionType))
		{
			isValid = true;
		}

		// child dependency considering publish relationship are within a content publish package . 
		// relationships between two individual content pieces (not within a content publish package ) are ignored.
		if(isValid && !contentItemRef.isInContentPublishPackage() && publishActionType.equals(PUBLISH_ACTION))
		{
			isValid = false;
		}

		// parent dependency. parent is a content piece which has relationship. 
		// if this parent is in a content publish package, all child have to be in publish package
		// if this parent is not in a content publish package, then this parent can not be in unpublish action . 
		if(isValid && !isParentContent && !contentItemRef.isInContentPublishPackage() && publishActionType.equals(UNPUBLISH_ACTION))
		{
			isValid = false;
		}
		
		return isValid;
	}

	/**
	 * Builds a bare ref for a warning, using the object's repository path as its title.
	 */
	private CommonItemRef createCommonItemRef(String repositoryId, ObjectData relatedObject)
	{
		CommonItemRef commonItemRef = new CommonItemRef();
		commonItemRef.setItemName(relatedObject.getId());
		commonItemRef.setContextItemName(repositoryId);
		commonItemRef.setItemTitle(getStringProperty(relatedObject, PropertyIds.PATH));
		return commonItemRef;
	}

	/**
	 * Returns false when the item has no entry yet or when its warning list is still null; only an
	 * existing entry with a warning list counts.
	 */
	private boolean hasParentItemWarnings(String repositoryId, ObjectData contentItem, CommonItemRefs validatedContentRefs)
	{
		boolean hasWarnings = false;

		ContentItemRef contentItemRef = PublicationHelper.createContentItemRef(repositoryId, contentItem);

		int index = validatedContentRefs.indexOf(contentItemRef);
		if (index != -1 && validatedContentRefs.get(index).getPublishWarningList() != null)
		{
			hasWarnings = true;
		}

		return hasWarnings;
	}
	
	/**
	 * Anything whose path starts with the directory configured under backbase.generatedContent.dir
	 * counts as generated, and the prefix is read from configuration on every call.
	 */
	private boolean isGeneratedContent(ObjectData object) {
		String path = getStringProperty(object, PropertyIds.PATH);
		return path.startsWith(backbaseConfiguration.getString("backbase.generatedContent.dir"));	
	}
}
