/*
 * Stores a chain of items in retail, home then outer then middle then inner, in the H2 business
 * context, and asks ContainerUtils.detectCycle about proposed moves. A move under the container's
 * own descendant must return an item from the chain, and a move elsewhere returns null.
 * @Transactional rolls the stored items back after the test.
 */
package com.galdalor.portal.foundation.business.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.State;
import com.galdalor.portal.foundation.domain.model.Container;
import com.galdalor.portal.foundation.domain.model.Page;
import com.galdalor.portal.foundation.integration.persistence.api.UnsecuredItemDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.annotation.Transactional;

/**
 * Moving a container: the container handlers refuse a new parent that sits below the container itself.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:com/galdalor/portal/foundation/business/business-h2-context.xml")
@Transactional
public class ContainerUtilsTest {

    @Autowired
    private UnsecuredItemDao itemDao;

    @Test
    public void aContainerCannotMoveBelowItsOwnDescendant() throws Exception {
        // Each item names its parent only by name; the chain is formed by those names: outer under
        // home, middle under outer, inner under middle.
        itemDao.store(item(new Page(), "home", "retail"));
        itemDao.store(item(new Container(), "outer", "home"));
        itemDao.store(item(new Container(), "middle", "outer"));
        itemDao.store(item(new Container(), "inner", "middle"));

        // Moving outer under inner, its own grandchild, is a cycle; the item reported is middle,
        // which is the item in the chain from inner upward whose parent is outer.
        Item moved = item(new Container(), "outer", "inner");
        assertEquals("middle", ContainerUtils.detectCycle(itemDao, moved).getName());
        // Moving inner under home or directly under the name retail does not pass through inner on
        // the way up, so no cycle is found.
        assertNull(ContainerUtils.detectCycle(itemDao, item(new Container(), "inner", "home")));
        assertNull(ContainerUtils.detectCycle(itemDao, item(new Container(), "inner", "retail")));
    }

    /**
     * Puts every item in context retail with the given parent name and state INSTANTIATED.
     */
    private static Item item(Item item, String name, String parent) {
        item.setContextItemName("retail");
        item.setName(name);
        item.setParentItemName(parent);
        item.setState(State.INSTANTIATED);
        return item;
    }
}
