/*
 * Checks the publishing validator's rules on dependencies against items stored in H2. Before each
 * test, a published portal named retail and, in context retail, the unpublished chain home then
 * column then weather are stored. Each test builds ItemRefs for a publish or unpublish action and
 * reads the ValidationResult, which lists only the invalid items, each with warnings naming the
 * action, the relation and the blocking item. @Transactional rolls everything back after each
 * test.
 */
package com.galdalor.portal.foundation.business.validation.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.galdalor.portal.commons.api.publishing.CommonItemRef;
import com.galdalor.portal.commons.api.publishing.InvalidActionType;
import com.galdalor.portal.commons.api.publishing.PublishWarning;
import com.galdalor.portal.commons.api.publishing.RelationType;
import com.galdalor.portal.commons.api.publishing.ValidationResult;
import com.galdalor.portal.foundation.business.validation.PublishingValidator;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.PublicationStatus;
import com.galdalor.portal.foundation.domain.conceptual.State;
import com.galdalor.portal.foundation.domain.model.Container;
import com.galdalor.portal.foundation.domain.model.Page;
import com.galdalor.portal.foundation.domain.model.Portal;
import com.galdalor.portal.foundation.domain.model.Widget;
import com.galdalor.portal.foundation.domain.publishing.ItemRef;
import com.galdalor.portal.foundation.domain.publishing.ItemRefs;
import com.galdalor.portal.foundation.domain.publishing.PublishActionType;
import com.galdalor.portal.foundation.integration.persistence.api.UnsecuredItemDao;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.annotation.Transactional;

/**
 * The publishing rules on dependencies, on items stored in H2: an item is published only with its parent, and a
 * container is unpublished only with its published children.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:com/galdalor/portal/foundation/business/business-h2-context.xml")
@Transactional
public class PublishingDependencyValidatorTest {

    @Autowired
    private PublishingValidator validator;

    @Autowired
    private UnsecuredItemDao itemDao;

    @Before
    public void storePortalWithPageContainerAndWidget() throws Exception {
        // The portal lives in context [BBHOST] under the name retail, which is also the context
        // and parent name of home, and it is the only item stored as published.
        itemDao.store(item(new Portal(), "[BBHOST]", "retail", null, PublicationStatus.PUBLISHED));
        itemDao.store(item(new Page(), "retail", "home", "retail", PublicationStatus.NOT_PUBLISHED));
        itemDao.store(item(new Container(), "retail", "column", "home", PublicationStatus.NOT_PUBLISHED));
        itemDao.store(item(new Widget(), "retail", "weather", "column", PublicationStatus.NOT_PUBLISHED));
    }

    @Test
    public void anItemIsPublishedOnlyWithItsUnpublishedParent() throws Exception {
        // Publishing weather alone fails: its parent column is unpublished and not part of the
        // request.
        ValidationResult alone = validator.validate(refs(PublishActionType.PUBLISH, "weather"));
        assertEquals(1, alone.getItemRefs().size());
        CommonItemRef invalid = alone.getItemRefs().get(0);
        assertEquals("weather", invalid.getItemName());
        // Only the nearest parent, column, is named in a single warning, even though home is
        // unpublished too.
        assertWarning(invalid, InvalidActionType.NOT_PUBLISHED, RelationType.PARENT, "column");

        // With home and column in the same request, the chain up to the published portal is
        // complete and nothing is invalid.
        ValidationResult withParents = validator.validate(refs(PublishActionType.PUBLISH, "home", "column", "weather"));
        assertFalse(withParents.hasInvalid());
    }

    @Test
    public void aContainerIsUnpublishedOnlyWithItsPublishedChildren() throws Exception {
        for (String name : new String[] {"home", "column", "weather"}) {
            // The status is changed only on the objects the DAO returns, inside the test's
            // transaction, before validating; no store call follows.
            itemDao.getByContextItemNameItemName("retail", name).setPublicationStatus(PublicationStatus.PUBLISHED);
        }

        // Unpublishing column alone fails because its child weather stays published, which gives a
        // PUBLISHED warning on the CHILD relation.
        ValidationResult alone = validator.validate(refs(PublishActionType.UNPUBLISH, "column"));
        assertEquals(1, alone.getItemRefs().size());
        assertWarning(alone.getItemRefs().get(0), InvalidActionType.PUBLISHED, RelationType.CHILD, "weather");

        // Unpublishing the child together with its container passes.
        assertFalse(validator.validate(refs(PublishActionType.UNPUBLISH, "column", "weather")).hasInvalid());
    }

    /**
     * Expects exactly one warning; the warning holds the action and relation as strings, so they
     * are compared with the enum names.
     */
    private static void assertWarning(CommonItemRef invalid, InvalidActionType action, RelationType relation,
            String dependency) {
        assertEquals(1, invalid.getPublishWarningList().size());
        PublishWarning warning = invalid.getPublishWarningList().get(0);
        assertEquals(action.name(), warning.getInvalidActionType());
        assertEquals(relation.name(), warning.getRelationType());
        assertEquals(dependency, warning.getInvalidItemRef().getItemName());
    }

    /**
     * Each name becomes an ItemRef in context retail of type item carrying the same action.
     */
    private static ItemRefs refs(PublishActionType action, String... names) {
        ItemRefs refs = new ItemRefs();
        for (String name : names) {
            refs.add(new ItemRef("retail", name, "item", true, action));
        }
        return refs;
    }

    /**
     * Sets context, name and parent name, state INSTANTIATED, the given publication status and a
     * last-modified timestamp of now.
     */
    private static Item item(Item item, String context, String name, String parent, PublicationStatus status) {
        item.setContextItemName(context);
        item.setName(name);
        item.setParentItemName(parent);
        item.setState(State.INSTANTIATED);
        item.setPublicationStatus(status);
        item.setLastModifiedTimestamp(new Date());
        return item;
    }
}
