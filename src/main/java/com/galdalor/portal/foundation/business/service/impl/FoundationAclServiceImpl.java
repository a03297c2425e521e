/*
 * Extends Spring Security's JDBC mutable ACL service for the Foundation model. Primary keys of ACL
 * classes are kept in an in-memory map and sid keys in the injected AclSidCache; each is stored
 * only after the superclass returns a non-null key. createAcl inserts an acl_object_identity row
 * owned by the current principal, linked to a parent ACL with inheriting entries, and then reads
 * the ACL back through the superclass. deleteAclPerContextItemNameAndState runs four replaceable
 * SQL deletes that remove ACL rows for the items of one context and state and for their property
 * definitions. Sid names that begin with lower-case "role_" are upper-cased before lookup or
 * insert.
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

import org.apache.commons.lang3.StringUtils;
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
 * {@link JdbcMutableAclService} with a specific implementation for the Foundation domain model. Class and sid primary
 * keys are cached.
 */

@Service("FoundationAclService")
public class FoundationAclServiceImpl extends JdbcMutableAclService implements FoundationAclService {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(FoundationAclServiceImpl.class);

    /**
     * Evaluates to "role_"; the comparison in the three-argument sid lookup is case-sensitive, so
     * only this exact lower-case prefix triggers upper-casing.
     */
    private static final String LOWER_CASE_ROLE_PREFIX = "ROLE_".toLowerCase();

    /**
     * Five placeholders in the order class id, object identifier, owner sid id, parent object id,
     * inheriting flag; createObjectIdentity always passes true for the last one.
     */
    private final String insertInheritingObjectIdentity = "insert into acl_object_identity "
            + "(object_id_class, object_id_identity, owner_sid, parent_object, entries_inheriting) " + "values (?, ?, ?, ?, ?)";

    /**
     * Query that deletes the ACLs for n items based on the Context Item Name and State the item.
     */
    private String deleteObjectIdentityForItemsPerContextAndState = "delete from acl_object_identity where "
            + "(object_id_identity, object_id_class) in "
            + "(select ite.ID, cls.id from   items               ite ,      acl_class           cls where  cls.class =  concat('com.galdalor.portal.foundation.domain.model.', ite.discriminator) and "
            + "   ite.contextItemName = ? and " + "   ite.state = ?)";

    /**
     * Query that deletes the ACLs for n properties based on the Context Item Name and State on the Property Definition
     * parent Item.
     */
    private String deleteObjectIdentityForPropertiesPerContextAndState = "delete from acl_object_identity "
            + "where object_id_identity in " + "(select  pdn.ID from   items               ite ,      property_definition pdn "
            + "where  pdn.item_id = ite.ID and    ite.contextItemName = ? and    " + "ite.state = ?) and    "
            + "object_id_class = (select id from acl_class where class = 'com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition')";

    /**
     * Query that deletes the {@link AccessControlEntry}s for n items based on the Context Item Name and State the item.
     */
    private String deleteEntryForItemsPerContextAndState = "delete from acl_entry where "
            + "acl_object_identity in (select obj.id from   acl_object_identity obj ,      acl_class           cls ,      "
            + "items               ite where  obj.object_id_identity = ite.ID and    " + "obj.object_id_class = cls.id and    "
            + "cls.class =  concat('com.galdalor.portal.foundation.domain.model.', ite.discriminator) and    "
            + "ite.contextItemName = ? and    " + "ite.state = ?)";

    /**
     * Query that deletes the {@link AccessControlEntry}s based on the Context Item Name and State on the Property
     * Definition parent Item.
     */
    private String deleteEntryForPropertiesPerContextAndState = "delete from acl_entry where acl_object_identity in "
            + "(select obj.id from   acl_object_identity obj ,      acl_class           cls ,      items               ite ,      "
            + "property_definition pdn where  obj.object_id_identity = pdn.ID and    "
            + "obj.object_id_class = cls.id and    cls.class =  'com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition' "
            + "and    pdn.item_id = ite.ID and    ite.contextItemName = ? and    " + "ite.state = ?)";

    /**
     * Holds a map of the class type to class id reference
     */
    private final Map<String, Long> aclClassMap = new ConcurrentHashMap<String, Long>();

    /**
     * Field-injected, so it is set only after construction; the sid lookups below depend on it
     * being present.
     */
    @Autowired
    private AclSidCache aclSidCache;

    /**
     * Holds the same cache handed to the superclass so clearCache can empty it from here.
     */
    private final AclCache aclCache;

    @Autowired
    public FoundationAclServiceImpl(@Qualifier("dataSource") DataSource dataSource,
            @Qualifier("lookupStrategy") LookupStrategy lookupStrategy, @Qualifier("aclCache") AclCache pAclCache) {
        super(dataSource, lookupStrategy, pAclCache);
        // Both the superclass and this field refer to the one pAclCache instance, so clearing one
        // clears what the superclass reads.
        aclCache = pAclCache;
    }

    @Override
    @Value("$queries{sidIdentityQuery}")
    public void setSidIdentityQuery(String pSidIdentityQuery) {
        // Assert.hasText throws IllegalArgumentException for null, empty or whitespace-only text,
        // so a blank query fails at wiring time.
        Assert.hasText(pSidIdentityQuery, "New sidIdentityQuery query is required");
        LOGGER.info("Setting sidIdentityQuery " + pSidIdentityQuery);
        // The superclass runs this query after inserting a sid to read back its generated key.
        super.setSidIdentityQuery(pSidIdentityQuery);
    }

    @Override
    @Value("$queries{classIdentityQuery}")
    public void setClassIdentityQuery(String classIdentityQuery) {
        // Same guard as the sid query: a blank class identity query is rejected before it is
        // handed to the superclass.
        Assert.hasText(classIdentityQuery, "New sidIdentityQuery query is required");
        LOGGER.info("Setting sidIdentityQuery " + classIdentityQuery);
        // The superclass uses this query to read back the key of a newly inserted acl_class row.
        super.setClassIdentityQuery(classIdentityQuery);
    }

    /**
     * Sets the deleteEntryForPropertiesPerContextAndState query
     * 
     * @param pDeleteEntryForPropertiesPerContextAndState
     */
    @Value("$queries{deleteEntryForPropertiesPerContextAndState}")
    public void setDeleteEntryForPropertiesPerContextAndState(String pDeleteEntryForPropertiesPerContextAndState) {
        // If the injected text is still the literal placeholder expression, it was not resolved,
        // and the default query in the field is kept.
        if (!"$queries{deleteEntryForPropertiesPerContextAndState}".equals(pDeleteEntryForPropertiesPerContextAndState)) {
            this.deleteEntryForPropertiesPerContextAndState = pDeleteEntryForPropertiesPerContextAndState;
        }
    }

    /**
     * Sets the deleteEntryForItemsPerContextAndState query
     * 
     * @param pDeleteEntryForItemsPerContextAndState
     */
    @Value("$queries{deleteEntryForItemsPerContextAndState}")
    public void setDeleteEntryForItemsPerContextAndState(String pDeleteEntryForItemsPerContextAndState) {
        // An unresolved placeholder leaves the built-in item entry delete query in place.
        if (!"$queries{deleteEntryForItemsPerContextAndState}".equals(pDeleteEntryForItemsPerContextAndState)) {
            this.deleteEntryForItemsPerContextAndState = pDeleteEntryForItemsPerContextAndState;
        }
    }

    /**
     * Sets the deleteObjectIdentityForPropertiesPerContextAndState query
     * 
     * @param pDeleteObjectIdentityForPropertiesPerContextAndState
     */
    @Value("$queries{deleteObjectIdentityForPropertiesPerContextAndState}")
    public void setDeleteObjectIdentityForPropertiesPerContextAndState(
            String pDeleteObjectIdentityForPropertiesPerContextAndState) {
        // Keeps the default property object identity delete query unless a resolved value arrives.
        if (!"$queries{deleteObjectIdentityForPropertiesPerContextAndState}"
                .equals(pDeleteObjectIdentityForPropertiesPerContextAndState)) {
            this.deleteObjectIdentityForPropertiesPerContextAndState = pDeleteObjectIdentityForPropertiesPerContextAndState;
        }
    }

    /**
     * Sets the deleteObjectIdentityForItemsPerContextAndState query
     * 
     * @param pDeleteObjectIdentityForItemsPerContextAndState
     */
    @Value("$queries{deleteObjectIdentityForItemsPerContextAndState}")
    public void setDeleteObjectIdentityForItemsPerContextAndState(
            String pDeleteObjectIdentityForItemsPerContextAndState) {
        // Keeps the default item object identity delete query unless a resolved value arrives.
        if (!"$queries{deleteObjectIdentityForItemsPerContextAndState}"
                .equals(pDeleteObjectIdentityForItemsPerContextAndState)) {
            this.deleteObjectIdentityForItemsPerContextAndState = pDeleteObjectIdentityForItemsPerContextAndState;
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see org.springframework.security.acls.jdbc.JdbcMutableAclService#findChildren(org.springframework.security.acls.model.ObjectIdentity)
     */
    @Override
    public List<ObjectIdentity> findChildren(ObjectIdentity parentIdentity) {
        // parentIdentity must not be null, since toString is called on it here.
        LOGGER.debug("findChildren {}", parentIdentity.toString());
        // Object identities of type PropertyDefinition are treated as leaves: no query is run and
        // callers get null instead of a list.
        if (parentIdentity.getType().equals(PropertyDefinition.class.getName())) {
            return null;
        }
        return super.findChildren(parentIdentity);
    }

    @Override
    public Long retrieveSidPrimaryKey(Sid sid) {
        // With allowCreate false, an unknown sid is not inserted and null comes back; a null key
        // is not cached.
        return createOrRetrieveSidPrimaryKey(sid, false);
    }

    /**
     * @see org.springframework.security.acls.jdbc.JdbcMutableAclService#createOrRetrieveSidPrimaryKey(Sid, boolean)
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public synchronized Long createSidPrimaryKey(Sid sid) {
        // REQUIRES_NEW commits the sid insert in its own transaction, apart from the caller's, and
        // synchronized lets one thread at a time through on this instance.
        return createOrRetrieveSidPrimaryKey(sid, true);
    }

    @Override
    public MutableAcl createAcl(ObjectIdentity objectIdentity, MutableAcl parentAcl) throws AlreadyExistsException {
        // The parentAcl argument is not checked here, but createObjectIdentity reads its id, so a
        // null parent fails there.
        Assert.notNull(objectIdentity, "Object Identity required");

        // Needs an authentication in the current security context; the owner sid of the new row is
        // built from its principal.
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        PrincipalSid sid = new PrincipalSid(auth);
        // Writes only the acl_object_identity row; no ACL entries are created, and the child
        // relies on inheriting from the parent.
        createObjectIdentity(objectIdentity, sid, parentAcl);

        // Retrieve the ACL via superclass (ensures cache registration, proper
        // retrieval etc)
        Acl acl = readAclById(objectIdentity);
        // Guards the cast below so a non-mutable Acl fails with a clear message rather than a
        // ClassCastException.
        Assert.isInstanceOf(MutableAcl.class, acl, "MutableAcl should be been returned");

        return (MutableAcl) acl;
    }

    /*
     * (non-Javadoc)
     * @see com.galdalor.portal.foundation.business.service.FoundationAclService#clearCache()
     */
    @Override
    public void clearCache() {
        // Empties only the Spring ACL cache; the class key map and the sid cache in this class are
        // not touched.
        this.aclCache.clearCache();
    }

    /**
     * Deletes the acl entries and the object identities of the items and their property definitions in the given
     * context and state.
     * 
     * @param contextItemName
     *            The contextItemName by which to delete the ids
     * @param state
     *            The state of the items
     */
    @Override
    public void deleteAclPerContextItemNameAndState(String contextItemName, State state) {
        LOGGER.debug("Deleting acl for context {} and state {}", contextItemName, state);
        // Entries are deleted before object identities because the entry queries find their rows
        // by joining acl_object_identity; with the identities gone first, those joins would match
        // nothing and the entries would stay.
        LOGGER.debug("Deleting acl_entry for properties in context {} and state {}", contextItemName, state);
        // state must not be null because toString is called on it; the state is matched by its
        // string form against items.state.
        this.jdbcTemplate.update(deleteEntryForPropertiesPerContextAndState, new Object[] { contextItemName,
                state.toString() });
        LOGGER.debug("Deleting acl_object_identity for properties in context {} and state {}", contextItemName, state);
        // Property object identities are found through property_definition.item_id and the parent
        // item's context and state, with the class fixed to PropertyDefinition.
        this.jdbcTemplate.update(deleteObjectIdentityForPropertiesPerContextAndState, new Object[] { contextItemName,
                state.toString() });
        LOGGER.debug("Deleting acl_entry for items in context {} and state {}", contextItemName, state);
        // Item entries are matched by building each item's ACL class name from a fixed package
        // prefix and the item's discriminator.
        this.jdbcTemplate.update(deleteEntryForItemsPerContextAndState, new Object[] { contextItemName,
                state.toString() });
        LOGGER.debug("Deleting acl_object_identity for items in context {} and state {}", contextItemName, state);
        // These statements go straight to the database and do not evict cached ACLs; clearCache is
        // the separate step that drops them.
        this.jdbcTemplate.update(deleteObjectIdentityForItemsPerContextAndState, new Object[] { contextItemName,
                state.toString() });
    }

    /**
     * Creates the necessary <code>acl_object_identity</code> row for the child object, inheriting from the parent.
     * 
     * @param object
     *            to represent an <code>acl_object_identity</code> for
     * @param owner
     *            for the <code>acl_object_identity</code>
     * @param parentAcl
     *            the parent Acl
     */
    protected void createObjectIdentity(ObjectIdentity object, Sid owner, MutableAcl parentAcl) {
        // Resolves or inserts the owner sid through the cached lookup below, so repeated owners do
        // not hit the database.
        Long sidId = createOrRetrieveSidPrimaryKey(owner, true);
        // The class key comes from aclClassMap when present, otherwise from the superclass, which
        // may insert a new acl_class row.
        Long classId = createOrRetrieveClassPrimaryKey(object.getType(), true);

        // parent_object is set to the parent ACL's id and entries_inheriting to true, so the child
        // picks up the parent's entries.
        jdbcTemplate.update(insertInheritingObjectIdentity, new Object[] { classId, object.getIdentifier(), sidId,
                parentAcl.getId(), true });
    }

    /**
     * @see org.springframework.security.acls.jdbc.JdbcMutableAclService#createOrRetrieveClassPrimaryKey(String,
     *      boolean)
     */
    @Override
    protected Long createOrRetrieveClassPrimaryKey(String type, boolean allowCreate) {

        LOGGER.debug("createOrRetrieveClassPrimaryKey {}", type);
        // The map only ever holds non-null values, so a hit here returns a real key and
        // allowCreate is not needed.
        if (aclClassMap.containsKey(type)) {
            LOGGER.debug("createOrRetrieveClassPrimaryKey {} found in cache", type);
            return aclClassMap.get(type);
        }
        // On a miss the superclass reads or, with allowCreate true, inserts the class row.
        Long classPk = super.createOrRetrieveClassPrimaryKey(type, allowCreate);
        // A null key, e.g. from a lookup with allowCreate false, is not stored, so a later call
        // with allowCreate true still reaches the database.
        if (classPk != null) {
            aclClassMap.put(type, classPk);
        }
        return classPk;
    }

    /**
     * @see org.springframework.security.acls.jdbc.JdbcMutableAclService#createOrRetrieveSidPrimaryKey(Sid, boolean)
     */
    @Override
    protected Long createOrRetrieveSidPrimaryKey(Sid sid, boolean allowCreate) {

        LOGGER.debug("createOrRetrieveSidPrimaryKey {}", sid);
        // The cache is checked first; a hit skips the database, whatever allowCreate is.
        AclSid sidFromCache = aclSidCache.getFromCache(sid);
        if (sidFromCache == null) {
            // On a miss the superclass derives the sid name and principal flag and calls the
            // three-argument overload below, so the role prefix rule applies here too.
            Long sidPk = super.createOrRetrieveSidPrimaryKey(sid, allowCreate);
            if (sidPk != null) {
                LOGGER.debug("createOrRetrieveSidPrimaryKey {} add to cache", sid);
                // The cached entry pairs the database key with the Sid, so later lookups of an
                // equal Sid return this key.
                AclSid newAclSid = new AclSid(sidPk, sid);
                aclSidCache.putInCache(newAclSid);
            }
            // Null is returned unchanged when the sid was not found and creation was not allowed.
            return sidPk;
        }

        LOGGER.debug("createOrRetrieveSidPrimaryKey {} found in cache", sid);
        return sidFromCache.getId();
    }

    /**
     * @see org.springframework.security.acls.jdbc.JdbcMutableAclService#createOrRetrieveSidPrimaryKey(String, boolean,
     *      boolean)
     */
    @Override
    protected Long createOrRetrieveSidPrimaryKey(String sidName, boolean sidIsPrincipal, boolean allowCreate) {
        // lower case role names are stored upper case
        if (StringUtils.startsWith(sidName, LOWER_CASE_ROLE_PREFIX)) {
            // The whole name is upper-cased, e.g. "role_admin" becomes "ROLE_ADMIN"; a name like
            // "ROLE_admin" does not match the lower-case prefix and passes through unchanged, and
            // StringUtils.startsWith returns false for a null name.
            sidName = sidName.toUpperCase();
        }

        return super.createOrRetrieveSidPrimaryKey(sidName, sidIsPrincipal, allowCreate);
    }
}
