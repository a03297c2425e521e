/*
 * Extends Spring Security's JDBC ACL service with three additions. Class and SID primary keys are
 * cached in memory, so repeated lookups skip the database. New ACLs are created with an object
 * identity row that always inherits entries from a given parent. All ACL rows for the items of one
 * context name and state can be deleted in bulk. The four bulk delete statements have built-in
 * defaults that configuration may replace through the @Value setters. The AclCache given to the
 * constructor is shared with the superclass, and clearCache empties it.
 */
package com.galdalor.portal.foundation.business.service.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.caching.AclSidCache;
import com.galdalor.portal.foundation.business.caching.impl.AclSid;
import com.galdalor.portal.foundation.business.service.FoundationAclService;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.conceptual.State;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.acls.domain.PrincipalSid;
import org.springframework.security.acls.jdbc.JdbcMutableAclService;
import org.springframework.security.acls.jdbc.LookupStrategy;
import org.springframework.security.acls.model.Acl;
import org.springframework.security.acls.model.AclCache;
import org.springframework.security.acls.model.AlreadyExistsException;
import org.springframework.security.acls.model.MutableAcl;
import org.springframework.security.acls.model.ObjectIdentity;
import org.springframework.security.acls.model.Sid;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

/**
 * JDBC implementation of FoundationAclService saving ACLs in the DB.
 * See Spring Security documentation for details.
 */
@Service("FoundationAclService")
public class FoundationAclServiceImpl extends JdbcMutableAclService implements FoundationAclService {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(FoundationAclServiceImpl.class);

    /**
     * Takes five parameters in this order: acl_class id, object identifier, owner acl_sid id,
     * parent acl_object_identity id and the inheriting flag; createObjectIdentity always passes
     * TRUE for the flag.
     */
    private final String insertInheritingObjectIdentity = "insert into acl_object_identity "
            + "(object_id_class, object_id_identity, owner_sid, parent_object, entries_inheriting) values (?, ?, ?, ?, ?)";
    /**
     * Item identities are matched to their acl_class by building the class name from the item's
     * discriminator. For example, a discriminator of "Page" matches class
     * "com.galdalor.portal.foundation.domain.model.Page", so only items whose classes sit in that
     * package are affected.
     */
    private String deleteObjectIdentityForItemsPerContextAndState = "delete from acl_object_identity where "
            + "(object_id_identity, object_id_class) in (select ite.id, cls.id from "
            + "  items               ite ,"
            + "      acl_class           cls "
            + "where "
            + " cls.class =  concat('com.galdalor.portal.foundation.domain.model.', ite.discriminator) "
            + "and "
            + "   ite.contextItemName = ? and "
            + "   ite.state = ?"
            + ")";
    /**
     * Selects property definitions whose owning item has the given context name and state (the two
     * parameters, in that order). The class is pinned to the single acl_class row for
     * PropertyDefinition, so other identities with the same numeric id are untouched.
     */
    private String deleteObjectIdentityForPropertiesPerContextAndState = "delete from acl_object_identity where "
            + "object_id_identity in (select "
            + " pdn.id "
            + "from "
            + "  items               ite ,"
            + "      property_definition pdn "
            + "where "
            + " pdn.item_id = ite.id and "
            + "   ite.contextItemName = ? and "
            + "   ite.state = ?"
            + ") "
            + "and "
            + "   object_id_class = (select id from acl_class where class = 'com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition')";
    /**
     * Entries are found through acl_object_identity, so this must run before
     * deleteObjectIdentityForItemsPerContextAndState; once the identity rows are gone this
     * subquery matches nothing and the entries would be left behind.
     */
    private String deleteEntryForItemsPerContextAndState = "delete from acl_entry where "
            + "acl_object_identity in (select "
            + "obj.id "
            + "from "
            + "  acl_object_identity obj ,"
            + "      acl_class           cls ,"
            + "      items               ite "
            + "where "
            + " obj.object_id_identity = ite.id and "
            + "   obj.object_id_class = cls.id and "
            + "   cls.class =  concat('com.galdalor.portal.foundation.domain.model.', ite.discriminator) and "
            + "   ite.contextItemName = ? and "
            + "   ite.state = ?"
            + ")";
    /**
     * Like the item entry delete, this joins through acl_object_identity, so it has to run before
     * the property identity delete or its subquery finds no rows.
     */
    private String deleteEntryForPropertiesPerContextAndState = "delete from acl_entry where "
            + "acl_object_identity in (select "
            + "obj.id "
            + "from "
            + "  acl_object_identity obj ,"
            + "      acl_class           cls ,"
            + "      items               ite ,"
            + "      property_definition pdn "
            + "where "
            + " obj.object_id_identity = pdn.id and "
            + "   obj.object_id_class = cls.id and "
            + "   cls.class =  'com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition' and "
            + "   pdn.item_id = ite.id and "
            + "   ite.contextItemName = ? and "
            + "   ite.state = ?"
            + ")";

    // Fields
    private final Map<String, Long> aclClassMap = new ConcurrentHashMap<String, Long>();

    /**
     * Looked up before the superclass SID query and filled after it, so each SID hits the database
     * at most until it is cached.
     */
    @Autowired
    private AclSidCache aclSidCache;

    /**
     * Holds the same cache instance passed to the superclass, so clearCache empties the cache that
     * readAclById fills.
     */
    private final AclCache aclCache;

    @Autowired
    public FoundationAclServiceImpl(
            @Qualifier("dataSource") DataSource dataSource,
            @Qualifier("lookupStrategy") LookupStrategy lookupStrategy,
            @Qualifier("aclCache") AclCache pAclCache) {
        super(dataSource, lookupStrategy, pAclCache);
        this.aclCache = pAclCache;
    }

    /**
     * Assert.hasText rejects a null, empty or blank query with an IllegalArgumentException before
     * the superclass is changed.
     */
    @Override
    @Value("$queries{sidIdentityQuery}")
    public void setSidIdentityQuery(final String pSidIdentityQuery) {
        Assert.hasText(pSidIdentityQuery, "New sidIdentityQuery query is required");
        LOGGER.info("Setting sidIdentityQuery " + pSidIdentityQuery);
        super.setSidIdentityQuery(pSidIdentityQuery);
    }

    /**
     * Applies the same non-blank check and logging before handing the class identity query to the
     * superclass.
     */
    @Override
    @Value("$queries{classIdentityQuery}")
    public void setClassIdentityQuery(String classIdentityQuery) {
        Assert.hasText(classIdentityQuery, "New sidIdentityQuery query is required");
        LOGGER.info("Setting sidIdentityQuery " + classIdentityQuery);
        super.setClassIdentityQuery(classIdentityQuery);
    }

    /**
     * If the injected value is exactly the placeholder text, the key was not resolved, so the
     * built-in default query is kept; any other value replaces it.
     */
    @Value("$queries{deleteEntryForPropertiesPerContextAndState}")
    public void setDeleteEntryForPropertiesPerContextAndState(final String pDeleteEntryForPropertiesPerContextAndState) {
        if (!"$queries{deleteEntryForPropertiesPerContextAndState}".equals(pDeleteEntryForPropertiesPerContextAndState)) {
            this.deleteEntryForPropertiesPerContextAndState = pDeleteEntryForPropertiesPerContextAndState;
        }
    }

    /**
     * Same rule as the other delete-query setters: the literal placeholder text keeps the default.
     */
    @Value("$queries{deleteEntryForItemsPerContextAndState}")
    public void setDeleteEntryForItemsPerContextAndState(final String pDeleteEntryForItemsPerContextAndState) {
        if (!"$queries{deleteEntryForItemsPerContextAndState}".equals(pDeleteEntryForItemsPerContextAndState)) {
            this.deleteEntryForItemsPerContextAndState = pDeleteEntryForItemsPerContextAndState;
        }
    }

    /**
     * Same rule: only a value different from the placeholder text replaces the default.
     */
    @Value("$queries{deleteObjectIdentityForPropertiesPerContextAndState}")
    public void setDeleteObjectIdentityForPropertiesPerContextAndState(final String pDeleteObjectIdentityForPropertiesPerContextAndState) {
        if (!"$queries{deleteObjectIdentityForPropertiesPerContextAndState}".equals(pDeleteObjectIdentityForPropertiesPerContextAndState)) {
            this.deleteObjectIdentityForPropertiesPerContextAndState = pDeleteObjectIdentityForPropertiesPerContextAndState;
        }
    }

    /**
     * Same rule: the literal placeholder text leaves the default in place.
     */
    @Value("$queries{deleteObjectIdentityForItemsPerContextAndState}")
    public void setDeleteObjectIdentityForItemsPerContextAndState(final String pDeleteObjectIdentityForItemsPerContextAndState) {
        if (!"$queries{deleteObjectIdentityForItemsPerContextAndState}".equals(pDeleteObjectIdentityForItemsPerContextAndState)) {
            this.deleteObjectIdentityForItemsPerContextAndState = pDeleteObjectIdentityForItemsPerContextAndState;
        }
    }

    /**
     * For a parent of type PropertyDefinition this returns null without querying, not an empty
     * list; every other type goes to the superclass query.
     */
    @Override
    public List<ObjectIdentity> findChildren(ObjectIdentity parentIdentity) {
        LOGGER.debug("findChildren {}", parentIdentity.toString());
        if (parentIdentity.getType().equals(PropertyDefinition.class.getName())) {
            return null;
        } else {
            return super.findChildren(parentIdentity);
        }
    }

    /**
     * Lookup only (allowCreate false), through the SID cache; the result may be null when no
     * acl_sid row exists, and a null is not cached.
     */
    @Override
    public Long retrieveSidPrimaryKey(final Sid sid) {
        return createOrRetrieveSidPrimaryKey(sid, false);
    }

    /**
     * Runs in its own transaction, so the new acl_sid row commits apart from the caller's
     * transaction when invoked through the Spring proxy. It is synchronized on this instance, so
     * concurrent callers of this method create a SID one at a time.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public synchronized Long createSidPrimaryKey(final Sid sid) {
        return createOrRetrieveSidPrimaryKey(sid, true);
    }

    /**
     * The owner is the current principal, so an Authentication must be present in the security
     * context. parentAcl must not be null, because createObjectIdentity reads its id.
     */
    @Override
    public MutableAcl createAcl(final ObjectIdentity objectIdentity,
                                final MutableAcl parentAcl) throws AlreadyExistsException {
        Assert.notNull(objectIdentity, "Object Identity required");

        // Need to retrieve the current principal, all JdbcMutableAclServices need this
        final Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        final PrincipalSid sid = new PrincipalSid(auth);

        // Create the acl_object_identity row
        createObjectIdentity(objectIdentity, sid, parentAcl);

        // Retrieve the ACL via superclass (ensures cache registration, proper retrieval
        // etc)
        final Acl acl = readAclById(objectIdentity);
        // Confirms that the ACL read back through the lookup strategy is mutable before the cast;
        // otherwise an IllegalArgumentException is thrown.
        Assert.isInstanceOf(MutableAcl.class, acl, "MutableAcl should be been returned");

        return (MutableAcl) acl;
    }

    /**
     * Only the shared AclCache is emptied; aclClassMap and aclSidCache keep their keys.
     */
    @Override
    public void clearCache() {
        aclCache.clearCache();
    }

    /**
     * Runs four deletes in order: entries then identities for properties, then entries then
     * identities for items. The state is compared by its toString value. aclCache is not touched
     * here, so ACLs read earlier stay cached until clearCache is called.
     */
    @Override
    public void deleteAclPerContextItemNameAndState(final String contextItemName, final State state) {
        LOGGER.debug("Deleting acl for context {} and state {}", contextItemName, state);

        // 1. clean up acl_entry for properties
        LOGGER.debug("Deleting acl_entry for properties in context {} and state {}", contextItemName, state);
        jdbcTemplate.update(deleteEntryForPropertiesPerContextAndState, contextItemName, state.toString());
        // 2. clean up acl_object_identity for properties
        LOGGER.debug("Deleting acl_object_identity for properties in context {} and state {}", contextItemName, state);
        jdbcTemplate.update(deleteObjectIdentityForPropertiesPerContextAndState, contextItemName, state.toString());
        // 3. clean up acl_entry for items
        LOGGER.debug("Deleting acl_entry for items in context {} and state {}", contextItemName, state);
        jdbcTemplate.update(deleteEntryForItemsPerContextAndState, contextItemName, state.toString());
        // 4. clean up acl_object_identity for items
        LOGGER.debug("Deleting acl_object_identity for items in context {} and state {}", contextItemName, state);
        jdbcTemplate.update(deleteObjectIdentityForItemsPerContextAndState, contextItemName, state.toString());
    }

    /**
     * Resolves or creates the owner SID key and the class key first, because the insert needs both
     * ids. The new row points at parentAcl and inherits its entries.
     */
    protected void createObjectIdentity(final ObjectIdentity object, final Sid owner, final MutableAcl parentAcl) {
        Long sidId = createOrRetrieveSidPrimaryKey(owner, true);
        Long classId = createOrRetrieveClassPrimaryKey(object.getType(), true);

        jdbcTemplate.update(insertInheritingObjectIdentity, classId, object.getIdentifier(), sidId, parentAcl.getId(), Boolean.TRUE);
    }

    /**
     * Keys found here are never evicted for the life of this instance. A null result is not
     * cached, so a later call with allowCreate true can still create the row. Two threads that
     * miss at once may both query the superclass; the later put overwrites with the value it got.
     */
    @Override
    protected Long createOrRetrieveClassPrimaryKey(final String type, final boolean allowCreate) {
        LOGGER.debug("createOrRetrieveClassPrimaryKey {}", type);
        if (aclClassMap.containsKey(type)) {
            LOGGER.debug("createOrRetrieveClassPrimaryKey {} found in cache", type);
            return aclClassMap.get(type);
        } else {
            Long classPk = super.createOrRetrieveClassPrimaryKey(type, allowCreate);
            if (classPk != null) {
                aclClassMap.put(type, classPk);
            }
            return classPk;
        }
    }

    /**
     * The superclass lookup runs only on a cache miss. A non-null key is wrapped with its Sid in
     * an AclSid and cached, so later calls, for example the second createAcl by the same
     * principal, return it without a query.
     */
    @Override
    protected Long createOrRetrieveSidPrimaryKey(final Sid sid, final boolean allowCreate) {
        LOGGER.debug("createOrRetrieveSidPrimaryKey {}", sid);
        AclSid sidFromCache = aclSidCache.getFromCache(sid);

        if (sidFromCache == null) {
            Long sidPk = super.createOrRetrieveSidPrimaryKey(sid, allowCreate);
            if (sidPk != null) {
                LOGGER.debug("createOrRetrieveSidPrimaryKey {} add to cache", sid);
                AclSid newAclSid = new AclSid(sidPk, sid);
                aclSidCache.putInCache(newAclSid);
            }
            return sidPk;
        } else {
            LOGGER.debug("createOrRetrieveSidPrimaryKey {} found in cache", sid);
            return sidFromCache.getId();
        }
    }
}
