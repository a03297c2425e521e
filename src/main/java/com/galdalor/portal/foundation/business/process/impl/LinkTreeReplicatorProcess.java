package com.galdalor.portal.foundation.business.process.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.process.ItemTreeReplicatorProcess;
import com.galdalor.portal.foundation.business.service.ContentBusinessService;
import com.galdalor.portal.foundation.business.service.ItemBusinessService;
import com.galdalor.portal.foundation.business.service.LinkBusinessService;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationIllegalArgumentException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.comparators.ItemOrderComparator;
import com.galdalor.portal.foundation.domain.conceptual.DoublePropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.conceptual.StringPropertyValue;
import com.galdalor.portal.foundation.domain.model.BaseContainer;
import com.galdalor.portal.foundation.domain.model.FieldFilterDefinition;
import com.galdalor.portal.foundation.domain.model.Filter;
import com.galdalor.portal.foundation.domain.model.FilterDefinition;
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.domain.model.Page;
import com.galdalor.portal.foundation.integration.resource.ResourceReader;
import com.galdalor.portal.foundation.integration.resource.ResourceWriter;
import com.galdalor.portal.manager.versioning.WarnLogEvents;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Duplicates state links, including the page each link refers to.
 */
@Component("linkTreeReplicatorProcess")
public class LinkTreeReplicatorProcess implements ItemTreeReplicatorProcess<Link> {

    private static final StrictLogger LOGGER = LoggerFactory.PM
            .logger(LinkTreeReplicatorProcess.class);

    private final LinkBusinessService linkBusinessService;

    private final ContentBusinessService contentBusinessService;

    private final ItemBusinessService<Page> pageBusinessService;

    private final ReplicationHelper<Link> replicationHelper;

    @Autowired
    public LinkTreeReplicatorProcess(
            @Qualifier("linkBusinessService") LinkBusinessService linkBusinessService,
            @Qualifier("contentBusinessService") ContentBusinessService contentBusinessService,
            @Qualifier("pageBusinessService") ItemBusinessService<Page> pageBusinessService,
            @Qualifier("rootResourceReader") ResourceReader resourceReader,
            @Qualifier("resourceWriter") ResourceWriter resourceWriter) {
        this.linkBusinessService = linkBusinessService;
        this.contentBusinessService = contentBusinessService;
        this.pageBusinessService = pageBusinessService;
        this.replicationHelper = new ReplicationHelper<Link>((ItemBusinessService) linkBusinessService,
                resourceReader, resourceWriter);
    }

    @Override
    public Link duplicateItem(Link source, BaseContainer target, Boolean includeSource)
            throws FoundationException {
        Link cloned = null;

        // With includeSource false, cloned stays null, so the children are duplicated into the
        // target and post-processing is given a null duplicate.
        if (includeSource) {
            cloned = cloneItem(source, target);
            replicationHelper.duplicateChildren(source, cloned);
            return postDuplicateChildren(source, cloned, includeSource);
        } else {
            // no cloned link, but still need to add children
            replicationHelper.duplicateChildren(source, target);
            return postDuplicateChildren(source, cloned, includeSource);
        }
    }

    @SuppressWarnings("unchecked")
    private Link cloneItem(Link source, BaseContainer target) throws FoundationException {
        Link untransformed = linkBusinessService.getUntransformedItem(
                source.getContextItemName(), source.getName());

        // clone + save the Link
        Link cloned = (Link) untransformed.cloneInto(target);
        // Special properties are set before the clone is stored, so the clone is first persisted
        // with its new ItemRef, order and title.
        fixCommonSpecialProperties(source, cloned);
        replicationHelper.store(cloned);
        // Apply the applicable permissions
        replicationHelper.fixPermissions(source, cloned);
        return cloned;
    }

    private void fixCommonSpecialProperties(Link source, Link cloned)
            throws FoundationException {

        //if the link is not statelink no duplication can be done
        if (!cloned.isStateLink()) {
            throw new FoundationIllegalArgumentException(
                    "Duplicating this link type is not supported.");
        }

        // duplicate part 1: duplicate the referenced page and update ItemRef
        Page originalItem = pageBusinessService.getItemByUuid(cloned.getItemRef(), Boolean.TRUE);

        // The referenced page is duplicated with no target container, and the clone then points to
        // that copy's uuid.
        Item duplicatedPage = DelegatingTreeReplicatorProcess.instance
                .duplicateItem(originalItem, null, true);

        cloned.setProperty(new PropertyDefinition("ItemRef",
                new StringPropertyValue(duplicatedPage.getUuid())));

        // change order
        cloned.setProperty(new PropertyDefinition("order",
                new DoublePropertyValue(getNextOrder(source))));

        // the section name follows the clone's own name
        cloned.setProperty(new PropertyDefinition("sectionName",
                new StringPropertyValue(cloned.getName())));

        // unset url (that was copied with the clone)
        if (cloned.getPropertyDefinitions().containsKey("Url")) {
            cloned.getPropertyDefinitions().remove("Url");
        }

        // update title
        cloned.setProperty(new PropertyDefinition("title",
                new StringPropertyValue(source.getTitle() + " duplicate")));

        // part two: handle ContentModels (content attached to sectionName)
        if (cloned.getPropertyDefinitions() != null) {

            // Each property copies its label, view hint and manageable flag from the source
            // property of the same name, when the source has one.
            for (String propertyName : cloned.getPropertyKeys()) {

                PropertyDefinition property = cloned.getPropertyDefinition(propertyName);

                PropertyDefinition propertiesFromSource = source
                        .getPropertyDefinition(propertyName);

                // copy label, view hint and manageable flag from the source property
                if (propertiesFromSource != null) {
                    property.setLabel(propertiesFromSource.getLabel());
                    property.setViewHint(propertiesFromSource.getViewHint());
                    property.setManageable(propertiesFromSource.getManageable());
                }

                // and clone content
                if (StringUtils.hasText(cloned.getProperty("sectionName").getInternalValue())) {
                    contentBusinessService.cloneGeneratedContent(cloned, property, null);
                }
            }

        }
    }

    /**
     * Assumes that order is in decimals, so finds the next order in the list of links.
     *
     * @param pLink
     *            the link whose next order is wanted
     * @return the next order
     * @throws ItemNotFoundException
     */
    private Double getNextOrder(Link pLink)
            throws ItemNotFoundException {

        // get globalModels
        Filter filter = new Filter();
        // Only siblings sharing the link's parent are considered.
        int level = 1;
        // assume 1 level under page
        FieldFilterDefinition<String> fieldFilterDefintion =
                new FieldFilterDefinition<String>("parentItemName",
                        FilterDefinition.ComparisonParameter.EQUALS, pLink.getParentItemName());
        filter.addFilterDefinition(fieldFilterDefintion);

        List<Link> globalModels =
                linkBusinessService.getItems(pLink.getContextItemName(), null, filter, level);
        Collections.sort(globalModels, ItemOrderComparator.INSTANCE);

        // search global model for page
        Double order = null;
        int i = 0;
        for (Link globalModel : globalModels) {
            if (globalModel.getUuid().equals(pLink.getUuid())) {
                order = ItemOrderComparator.INSTANCE.getDoubleValue(globalModel.getOrder());
                break;
            }
            i++;
        }

        Double nextOrder = null;
        int globalModelSize = globalModels.size();

        // determine order
        if (i >= globalModelSize) {
            // just default as this model is not available in the list
            nextOrder = ItemOrderComparator.INSTANCE.getDoubleValue(null);
            LOGGER.warn(WarnLogEvents.LINK_ITEM_NOT_FOUND, pLink.getUuid(), nextOrder);
        } else if (i == globalModelSize - 1) {
            // globalModel is last in list...
            nextOrder = order + 1;
        } else {
            // globalModel is somewhere in the middle
            double nextModelOrder =
                    ItemOrderComparator.INSTANCE.getDoubleValue(globalModels.get(i + 1).getOrder());
            // Midpoint between neighbours: orders 2.0 and 3.0 give 2.5, so the copy sorts directly
            // after the source.
            nextOrder = (order + nextModelOrder) / 2;
        }

        return nextOrder;
    }

    /**
     * Called after the item children tree is duplicated.
     *
     * @param source
     *            the source link
     * @param duplicated
     *            the copy
     * @param includeSource
     *            if true then the source itself was duplicated. If false only the children were duplicated
     * @return the duplicated item
     */
    protected Link postDuplicateChildren(Link source, Link duplicated, Boolean includeSource)
            throws FoundationException {

        // if the source link itself was duplicated then...
        if (includeSource) {
            // all fields and property definitions referencing the source Item must be replaced
            // with those referencing the duplicate Item
            replicationHelper.replaceSourceUuidAndNameInProperties(source, duplicated);
        }

        // Runs only when a duplicate exists; when only the children were copied, duplicated is null.
        if (duplicated != null) {
            this.updateStateProperty(source, duplicated);
        }
        return duplicated;
    }

    /**
     * Replaces the source link's uuid and name in the State property with those of the duplicate.
     *
     * @param source
     *            the original link
     * @param duplicated
     *            the duplicate of the original link
     * @throws FoundationException
     */
    private void updateStateProperty(Link source, Link duplicated)
            throws FoundationException {
        String state = duplicated.getItemRefState();
        if (state != null) {
            // Plain text replacement, so any other occurrence of the source name inside the state
            // string is replaced as well.
            state = state.replace(source.getUuid(), duplicated.getUuid());
            state = state.replace(source.getName(), duplicated.getName());
            // A partial Link carrying only the name and State is sent, so only that property is
            // updated.
            Link updatedDuplicateLink = new Link();
            updatedDuplicateLink.setName(duplicated.getName());
            updatedDuplicateLink.setProperty(new PropertyDefinition("State",
                    new StringPropertyValue(state)));
            linkBusinessService.updateItem(duplicated.getContextItemName(), duplicated.getName(),
                    updatedDuplicateLink);
        }
    }
}
