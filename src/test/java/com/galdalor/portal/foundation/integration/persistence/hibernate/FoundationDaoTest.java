/*
 * Exercises the item, user, group and audit event DAOs inside one Spring transaction per test,
 * which the test framework rolls back afterwards, so no test sees another's rows. Each test writes
 * through the DAOs and then clears the current Hibernate session, so the assertions after it are
 * answered by queries against the database rather than by objects still held in the session. The
 * static helper item fills in context, name and parent; group and user store their entities
 * straight through the DAOs. The helpers names and usernames turn results into plain lists of
 * names for the assertions.
 */
package com.galdalor.portal.foundation.integration.persistence.hibernate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galdalor.portal.foundation.commons.exceptions.ItemAlreadyExistsException;
import com.galdalor.portal.foundation.domain.auditing.AuditEvent;
import com.galdalor.portal.foundation.domain.auditing.AuditEventType;
import com.galdalor.portal.foundation.domain.auditing.AuditEvents;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.conceptual.State;
import com.galdalor.portal.foundation.domain.conceptual.StringPropertyValue;
import com.galdalor.portal.foundation.domain.model.Container;
import com.galdalor.portal.foundation.domain.model.FieldFilterDefinition;
import com.galdalor.portal.foundation.domain.model.Filter;
import com.galdalor.portal.foundation.domain.model.FilterDefinition;
import com.galdalor.portal.foundation.domain.model.FilterDefinition.ComparisonParameter;
import com.galdalor.portal.foundation.domain.model.Group;
import com.galdalor.portal.foundation.domain.model.Page;
import com.galdalor.portal.foundation.domain.model.Portal;
import com.galdalor.portal.foundation.domain.model.PropertyFilterDefinition;
import com.galdalor.portal.foundation.domain.model.Role;
import com.galdalor.portal.foundation.domain.model.User;
import com.galdalor.portal.foundation.domain.model.Users;
import com.galdalor.portal.foundation.domain.model.Widget;
import com.galdalor.portal.foundation.integration.persistence.api.AuditEventDao;
import com.galdalor.portal.foundation.integration.persistence.api.GroupDao;
import com.galdalor.portal.foundation.integration.persistence.api.ItemDao;
import com.galdalor.portal.foundation.integration.persistence.api.UserDao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.hibernate.SessionFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.annotation.Transactional;

/**
 * The foundation DAOs on the Hibernate mappings, on H2: the item tree, filtered queries, extension
 * of items, users by group and the audit event search.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("foundation-h2-context.xml")
@Transactional
public class FoundationDaoTest {

    /**
     * Typed on the base Item, so one DAO stores and returns every item subtype used here: portal,
     * page, container and widget.
     */
    @Autowired
    private ItemDao<Item> itemDao;

    @Autowired
    private UserDao userDao;

    @Autowired
    private GroupDao groupDao;

    @Autowired
    private AuditEventDao auditEventDao;

    /**
     * Used only to clear the current session between writing and reading back.
     */
    @Autowired
    private SessionFactory sessionFactory;

    @Test
    public void storesItemTreeQueriesByFiltersAndDeletesBranches() throws Exception {
        // The portal is the only top-level item, in context "[BBHOST]". Its name "retail" is the
        // context of the others, which form the chain home, column, weather through their parent
        // names.
        Portal portal = item(new Portal(), "[BBHOST]", "retail", null);
        Page page = item(new Page(), "retail", "home", "retail");
        Container container = item(new Container(), "retail", "column", "home");
        Widget widget = item(new Widget(), "retail", "weather", "column");
        widget.setProperty(new PropertyDefinition("title", new StringPropertyValue("Weather Forecast")));
        for (Item item : Arrays.<Item>asList(portal, page, container, widget)) {
            itemDao.store(item);
        }
        // A second Page with the same context and name as the stored one must make store throw
        // ItemAlreadyExistsException; fail is reached only if store returns normally.
        try {
            itemDao.store(item(new Page(), "retail", "home", "retail"));
            fail("a second item of the same name in a portal");
        } catch (ItemAlreadyExistsException expected) {
            // the name is taken
        }
        // Without this the reads below could be served from the session's cache and would not show
        // what was persisted, such as the widget's title property.
        sessionFactory.getCurrentSession().clear();

        // getChildren takes the item name first and the context second. Only the direct child
        // "column" comes back, not the widget below it.
        assertEquals(Arrays.asList("column"), names(itemDao.getChildren("home", "retail")));

        Filter byName = new Filter();
        // The upper-case pattern "EATH" must match the lower-case name "weather", so this expects
        // a substring match that ignores case.
        byName.addFilterDefinition(new FieldFilterDefinition<String>("name", ComparisonParameter.LIKE, "EATH"));
        assertEquals(Arrays.asList("weather"), names(itemDao.get("retail", null, byName)));

        // The widget is the only item with a "title" property, so the LIKE match of "forecast"
        // within "Weather Forecast", combined with type "WIDGET", leaves exactly one result.
        Filter byProperty = new Filter(new FilterDefinition[] {
            new PropertyFilterDefinition<String>("title", new StringPropertyValue("forecast"), ComparisonParameter.LIKE),
            new FieldFilterDefinition<String>("type", ComparisonParameter.EQUALS, "WIDGET")}, 0, 10);
        List<Item> found = itemDao.get("retail", null, byProperty);
        assertEquals(1, found.size());
        assertEquals("Weather Forecast", found.get(0).getPropertyValue("title"));

        Filter topLevel = new Filter();
        // ISNULL takes no comparison value. In context "[BBHOST]" only the portal has no parent.
        topLevel.addFilterDefinition(new FieldFilterDefinition<String>("parentItemName", ComparisonParameter.ISNULL, null));
        assertEquals(Arrays.asList("retail"), names(itemDao.get("[BBHOST]", null, topLevel)));

        // Deleting page "home" must also remove "column" and "weather" below it, while the portal
        // above it stays.
        itemDao.cascadingDelete(itemDao.getByContextItemNameItemName("retail", "home"));
        assertFalse(itemDao.exists("retail", "weather"));
        assertFalse(itemDao.exists("retail", "column"));
        assertFalse(itemDao.exists("retail", "home"));
        assertTrue(itemDao.exists("[BBHOST]", "retail"));
    }

    @Test
    public void extensionInheritsPropertiesOfTheItemItExtends() throws Exception {
        // The definition has no parent and is stored before the instance so that the instance can
        // refer to it.
        Widget definition = item(new Widget(), "retail", "news-definition", null);
        definition.setState(State.ASSIGNED);
        definition.setProperty(new PropertyDefinition("src", new StringPropertyValue("/static/news/index.html")));
        definition.setProperty(new PropertyDefinition("title", new StringPropertyValue("News")));
        itemDao.store(definition);
        Widget instance = item(new Widget(), "retail", "news-on-home", "column");
        instance.setState(State.INSTANTIATED);
        // The instance sets only "title" itself; "src" exists only on the definition.
        instance.setExtendedItem(definition);
        instance.setProperty(new PropertyDefinition("title", new StringPropertyValue("Local news")));
        itemDao.store(instance);
        sessionFactory.getCurrentSession().clear();

        Item loaded = itemDao.getByContextItemNameItemName("retail", "news-on-home");
        assertEquals("news-definition", loaded.getExtendedItemName());
        // "title" comes from the instance's own property and "src" from the extended item.
        // getPropertyValue therefore falls back to the extended item for properties the instance
        // does not set.
        assertEquals("Local news", loaded.getPropertyValue("title"));
        assertEquals("/static/news/index.html", loaded.getPropertyValue("src"));
        // getExtensions is the reverse lookup: from the definition it finds every item extending
        // it, here only "news-on-home".
        assertEquals(Arrays.asList("news-on-home"),
                names(itemDao.getExtensions(itemDao.getByContextItemNameItemName("retail", "news-definition"))));
    }

    @Test
    public void findsTheUsersOfAGroup() throws Exception {
        // Each group carries one role; a user's authorities are expected to come from the roles of
        // its groups.
        Group admins = group("admins", Role.ADMIN);
        Group users = group("users", Role.USER);
        user("alice", admins);
        user("bob", users);
        // Carol is in both groups, so she appears under "admins" and holds both roles.
        user("carol", admins, users);
        sessionFactory.getCurrentSession().clear();

        // usernames sorts the result, so the order in which getByGroup returns users does not
        // matter.
        assertEquals(Arrays.asList("alice", "carol"), usernames(userDao.getByGroup("admins", null, null)));
        User carol = userDao.getByUserName("carol");
        assertTrue(carol.getAuthorities().contains(Role.ADMIN.asGrantedAuthority()));
        assertTrue(carol.getAuthorities().contains(Role.USER.asGrantedAuthority()));
    }

    @Test
    public void searchesAuditEventsByTypeAndItem() {
        // Two CREATE events and one DELETE event. The item types "page" and "WIDGET" differ in
        // case from the types asked for below.
        auditEventDao.saveEvent(new AuditEvent("admin", AuditEventType.CREATE, "retail", "home", "Home", "page"));
        auditEventDao.saveEvent(new AuditEvent("admin", AuditEventType.DELETE, "retail", "about", "About us", "page"));
        auditEventDao.saveEvent(new AuditEvent("manager", AuditEventType.CREATE, "retail", "weather", "Weather", "WIDGET"));

        // Only the CREATE action is allowed, and the type list "widget,Page" is comma-separated in
        // a different case from the stored types. Both CREATE events match, giving 2, so each
        // listed type is matched regardless of case; the DELETE event is excluded by its action.
        AuditEvents created = auditEventDao.findEventsByFilter("retail", new AuditEventType[] {AuditEventType.CREATE},
                null, null, "widget,Page", null, null, null, Boolean.TRUE, 0, 10);
        assertEquals(2, created.getNumberOfEvents());
        assertTrue(created.getOldestAuditDate() != null);

        // Only the DELETE event has the item name "about" and the user "admin", so exactly one
        // event matches, here with no context and no action types given.
        AuditEvents byTitle = auditEventDao.findEventsByFilter(null, null, null, "about", null, "admin", null, null,
                Boolean.FALSE, 0, -1);
        assertEquals(1, byTitle.getNumberOfEvents());
        assertEquals(AuditEventType.DELETE, byTitle.getAuditEvents().get(0).getAction());
    }

    /**
     * Returns the same instance, typed as its own subtype, so callers keep the subtype's setters.
     * A null parent makes the item top-level.
     */
    private static <T extends Item> T item(T item, String context, String name, String parent) {
        item.setContextItemName(context);
        item.setName(name);
        item.setParentItemName(parent);
        return item;
    }

    /**
     * Returns what groupDao.store returns, and users are linked to that object rather than to the
     * local one.
     */
    private Group group(String name, Role role) {
        Group group = new Group();
        group.setName(name);
        group.setRole(role);
        return groupDao.store(group);
    }

    /**
     * The groups are added to the user's own collection before store, so the memberships are saved
     * with the user.
     */
    private void user(String username, Group... groups) {
        User user = new User();
        user.setUsername(username);
        user.setPassword("secret");
        user.getGroups().addAll(Arrays.asList(groups));
        userDao.store(user);
    }

    private static List<String> names(List<? extends Item> items) {
        List<String> names = new ArrayList<String>();
        for (Item item : items) {
            names.add(item.getName());
        }
        return names;
    }

    /**
     * Sorting makes the assertion independent of the order the DAO returns users in.
     */
    private static List<String> usernames(Users users) {
        List<String> names = new ArrayList<String>();
        for (User user : users) {
            names.add(user.getUsername());
        }
        java.util.Collections.sort(names);
        return names;
    }
}
