-- First-start data of the portal server; each row is added only when it is missing.
-- The portal foundation [BBHOST], the root of every portal, template, feature, content type and repository.
INSERT INTO items (discriminator, contextItemName, name, uuid, type, state, lockCounter, hidden,
                   createdBy, createdTimestamp, lastModifiedBy, lastModifiedTimestamp)
SELECT 'PortalFoundation', '[BBHOST]', '[BBHOST]', RANDOM_UUID(), 'PORTALFOUNDATION', 'DEFINED', 0, FALSE,
       'admin', CURRENT_TIMESTAMP, 'admin', CURRENT_TIMESTAMP
FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM items WHERE discriminator = 'PortalFoundation');

-- The group of administrators and the first administrator: admin / admin (password stored as SHA-256).
INSERT INTO portal_groups (name, description, role, deleted)
SELECT 'admin', 'Administrators', 'ADMIN', FALSE
FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM portal_groups WHERE name = 'admin');
INSERT INTO portal_users (username, password, enabled)
SELECT 'admin', '8c6976e5b5410415bde908bd4dee15dfb167a9c873fc4bb8a81f6f2ab448a918', TRUE
FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM portal_users WHERE username = 'admin');
INSERT INTO portal_user_groups (user_id, group_id)
SELECT u.id, g.id FROM portal_users u, portal_groups g
WHERE u.username = 'admin' AND g.name = 'admin'
  AND NOT EXISTS (SELECT 1 FROM portal_user_groups ug WHERE ug.user_id = u.id AND ug.group_id = g.id);

-- The access control list of the portal foundation: owned by admin; administrators have every right,
-- managers may create, users may read. The root of the ACL tree: it inherits nothing, the items below it
-- inherit its entries.
INSERT INTO acl_class (class)
SELECT 'com.galdalor.portal.foundation.domain.model.PortalFoundation'
FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM acl_class WHERE class = 'com.galdalor.portal.foundation.domain.model.PortalFoundation');
INSERT INTO acl_sid (principal, sid) SELECT TRUE, 'admin' FROM DUAL
WHERE NOT EXISTS (SELECT 1 FROM acl_sid WHERE principal = TRUE AND sid = 'admin');
INSERT INTO acl_sid (principal, sid) SELECT FALSE, 'ROLE_ADMIN' FROM DUAL
WHERE NOT EXISTS (SELECT 1 FROM acl_sid WHERE principal = FALSE AND sid = 'ROLE_ADMIN');
INSERT INTO acl_sid (principal, sid) SELECT FALSE, 'ROLE_MANAGER' FROM DUAL
WHERE NOT EXISTS (SELECT 1 FROM acl_sid WHERE principal = FALSE AND sid = 'ROLE_MANAGER');
INSERT INTO acl_sid (principal, sid) SELECT FALSE, 'ROLE_USER' FROM DUAL
WHERE NOT EXISTS (SELECT 1 FROM acl_sid WHERE principal = FALSE AND sid = 'ROLE_USER');
INSERT INTO acl_object_identity (object_id_class, object_id_identity, parent_object, owner_sid, entries_inheriting)
SELECT c.id, i.id, NULL, s.id, FALSE FROM acl_class c, items i, acl_sid s
WHERE c.class = 'com.galdalor.portal.foundation.domain.model.PortalFoundation' AND i.discriminator = 'PortalFoundation'
  AND s.principal = TRUE AND s.sid = 'admin'
  AND NOT EXISTS (SELECT 1 FROM acl_object_identity o WHERE o.object_id_class = c.id AND o.object_id_identity = i.id);
INSERT INTO acl_entry (acl_object_identity, ace_order, sid, mask, granting, audit_success, audit_failure)
SELECT o.id, 0, s.id, 16, TRUE, FALSE, FALSE FROM acl_object_identity o, acl_class c, acl_sid s
WHERE o.object_id_class = c.id AND c.class = 'com.galdalor.portal.foundation.domain.model.PortalFoundation'
  AND s.principal = FALSE AND s.sid = 'ROLE_ADMIN'
  AND NOT EXISTS (SELECT 1 FROM acl_entry e WHERE e.acl_object_identity = o.id AND e.ace_order = 0);
INSERT INTO acl_entry (acl_object_identity, ace_order, sid, mask, granting, audit_success, audit_failure)
SELECT o.id, 1, s.id, 8, TRUE, FALSE, FALSE FROM acl_object_identity o, acl_class c, acl_sid s
WHERE o.object_id_class = c.id AND c.class = 'com.galdalor.portal.foundation.domain.model.PortalFoundation'
  AND s.principal = FALSE AND s.sid = 'ROLE_MANAGER'
  AND NOT EXISTS (SELECT 1 FROM acl_entry e WHERE e.acl_object_identity = o.id AND e.ace_order = 1);
INSERT INTO acl_entry (acl_object_identity, ace_order, sid, mask, granting, audit_success, audit_failure)
SELECT o.id, 2, s.id, 1, TRUE, FALSE, FALSE FROM acl_object_identity o, acl_class c, acl_sid s
WHERE o.object_id_class = c.id AND c.class = 'com.galdalor.portal.foundation.domain.model.PortalFoundation'
  AND s.principal = FALSE AND s.sid = 'ROLE_USER'
  AND NOT EXISTS (SELECT 1 FROM acl_entry e WHERE e.acl_object_identity = o.id AND e.ace_order = 2);

-- The default templates of portals, pages, containers, widgets and links (used when an item names no template):
-- the view of device "Web" in bundle "default". Each template and each of its properties gets its access control
-- list, inheriting from the portal foundation.
INSERT INTO acl_class (class)
SELECT 'com.galdalor.portal.foundation.domain.model.Template'
FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM acl_class WHERE class = 'com.galdalor.portal.foundation.domain.model.Template');
INSERT INTO acl_class (class)
SELECT 'com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition'
FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM acl_class WHERE class = 'com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition');
INSERT INTO items (discriminator, contextItemName, name, uuid, type, subType, state, lockCounter, hidden, publicationStatus,
                   createdBy, createdTimestamp, lastModifiedBy, lastModifiedTimestamp)
SELECT 'Template', '[BBHOST]', 'portal-default', RANDOM_UUID(), 'TEMPLATE', 'PORTAL', 'DEPLOYED', 0, FALSE, 'NOT_PUBLISHED',
       'admin', CURRENT_TIMESTAMP, 'admin', CURRENT_TIMESTAMP
FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM items WHERE contextItemName = '[BBHOST]' AND name = 'portal-default');
INSERT INTO property_definition (name, item_id, internalValue, valueType, manageable)
SELECT p.name, i.id, p.val, 'string', TRUE FROM items i,
       (SELECT 'DefaultDevice' AS name, 'Web' AS val FROM DUAL UNION ALL SELECT 'BundleName', 'default' FROM DUAL
        UNION ALL SELECT 'Web', 'portal.jsp' FROM DUAL) p
WHERE i.contextItemName = '[BBHOST]' AND i.name = 'portal-default'
  AND NOT EXISTS (SELECT 1 FROM property_definition d WHERE d.item_id = i.id AND d.name = p.name);
INSERT INTO items (discriminator, contextItemName, name, uuid, type, subType, state, lockCounter, hidden, publicationStatus,
                   createdBy, createdTimestamp, lastModifiedBy, lastModifiedTimestamp)
SELECT 'Template', '[BBHOST]', 'page-default', RANDOM_UUID(), 'TEMPLATE', 'PAGE', 'DEPLOYED', 0, FALSE, 'NOT_PUBLISHED',
       'admin', CURRENT_TIMESTAMP, 'admin', CURRENT_TIMESTAMP
FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM items WHERE contextItemName = '[BBHOST]' AND name = 'page-default');
INSERT INTO property_definition (name, item_id, internalValue, valueType, manageable)
SELECT p.name, i.id, p.val, 'string', TRUE FROM items i,
       (SELECT 'DefaultDevice' AS name, 'Web' AS val FROM DUAL UNION ALL SELECT 'BundleName', 'default' FROM DUAL
        UNION ALL SELECT 'Web', 'page.jsp' FROM DUAL) p
WHERE i.contextItemName = '[BBHOST]' AND i.name = 'page-default'
  AND NOT EXISTS (SELECT 1 FROM property_definition d WHERE d.item_id = i.id AND d.name = p.name);
INSERT INTO items (discriminator, contextItemName, name, uuid, type, subType, state, lockCounter, hidden, publicationStatus,
                   createdBy, createdTimestamp, lastModifiedBy, lastModifiedTimestamp)
SELECT 'Template', '[BBHOST]', 'container-default', RANDOM_UUID(), 'TEMPLATE', 'CONTAINER', 'DEPLOYED', 0, FALSE, 'NOT_PUBLISHED',
       'admin', CURRENT_TIMESTAMP, 'admin', CURRENT_TIMESTAMP
FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM items WHERE contextItemName = '[BBHOST]' AND name = 'container-default');
INSERT INTO property_definition (name, item_id, internalValue, valueType, manageable)
SELECT p.name, i.id, p.val, 'string', TRUE FROM items i,
       (SELECT 'DefaultDevice' AS name, 'Web' AS val FROM DUAL UNION ALL SELECT 'BundleName', 'default' FROM DUAL
        UNION ALL SELECT 'Web', 'container.jsp' FROM DUAL) p
WHERE i.contextItemName = '[BBHOST]' AND i.name = 'container-default'
  AND NOT EXISTS (SELECT 1 FROM property_definition d WHERE d.item_id = i.id AND d.name = p.name);
INSERT INTO items (discriminator, contextItemName, name, uuid, type, subType, state, lockCounter, hidden, publicationStatus,
                   createdBy, createdTimestamp, lastModifiedBy, lastModifiedTimestamp)
SELECT 'Template', '[BBHOST]', 'widget-default', RANDOM_UUID(), 'TEMPLATE', 'WIDGET', 'DEPLOYED', 0, FALSE, 'NOT_PUBLISHED',
       'admin', CURRENT_TIMESTAMP, 'admin', CURRENT_TIMESTAMP
FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM items WHERE contextItemName = '[BBHOST]' AND name = 'widget-default');
INSERT INTO property_definition (name, item_id, internalValue, valueType, manageable)
SELECT p.name, i.id, p.val, 'string', TRUE FROM items i,
       (SELECT 'DefaultDevice' AS name, 'Web' AS val FROM DUAL UNION ALL SELECT 'BundleName', 'default' FROM DUAL
        UNION ALL SELECT 'Web', 'widget.jsp' FROM DUAL) p
WHERE i.contextItemName = '[BBHOST]' AND i.name = 'widget-default'
  AND NOT EXISTS (SELECT 1 FROM property_definition d WHERE d.item_id = i.id AND d.name = p.name);
INSERT INTO items (discriminator, contextItemName, name, uuid, type, subType, state, lockCounter, hidden, publicationStatus,
                   createdBy, createdTimestamp, lastModifiedBy, lastModifiedTimestamp)
SELECT 'Template', '[BBHOST]', 'link-default', RANDOM_UUID(), 'TEMPLATE', 'LINK', 'DEPLOYED', 0, FALSE, 'NOT_PUBLISHED',
       'admin', CURRENT_TIMESTAMP, 'admin', CURRENT_TIMESTAMP
FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM items WHERE contextItemName = '[BBHOST]' AND name = 'link-default');
INSERT INTO property_definition (name, item_id, internalValue, valueType, manageable)
SELECT p.name, i.id, p.val, 'string', TRUE FROM items i,
       (SELECT 'DefaultDevice' AS name, 'Web' AS val FROM DUAL UNION ALL SELECT 'BundleName', 'default' FROM DUAL
        UNION ALL SELECT 'Web', 'link.jsp' FROM DUAL) p
WHERE i.contextItemName = '[BBHOST]' AND i.name = 'link-default'
  AND NOT EXISTS (SELECT 1 FROM property_definition d WHERE d.item_id = i.id AND d.name = p.name);
-- The templates that imported packages name when their model names none (ItemImportTransformer): Standard_Widget
-- for widgets, Closure_Template for containers; and Column_table, the template of the children that the linked items
-- add-on adds to a container (LinkedItemBusinessProcessImpl.addChild); the same views as the default templates.
INSERT INTO items (discriminator, contextItemName, name, uuid, type, subType, state, lockCounter, hidden, publicationStatus,
                   createdBy, createdTimestamp, lastModifiedBy, lastModifiedTimestamp)
SELECT 'Template', '[BBHOST]', t.name, RANDOM_UUID(), 'TEMPLATE', t.subType, 'DEPLOYED', 0, FALSE, 'NOT_PUBLISHED',
       'admin', CURRENT_TIMESTAMP, 'admin', CURRENT_TIMESTAMP
FROM (SELECT 'Standard_Widget' AS name, 'WIDGET' AS subType FROM DUAL
      UNION ALL SELECT 'Closure_Template', 'CONTAINER' FROM DUAL
      UNION ALL SELECT 'Column_table', 'CONTAINER' FROM DUAL) t
WHERE NOT EXISTS (SELECT 1 FROM items WHERE contextItemName = '[BBHOST]' AND name = t.name);
INSERT INTO property_definition (name, item_id, internalValue, valueType, manageable)
SELECT p.name, i.id, p.val, 'string', TRUE FROM items i,
       (SELECT 'Standard_Widget' AS template, 'DefaultDevice' AS name, 'Web' AS val FROM DUAL
        UNION ALL SELECT 'Standard_Widget', 'BundleName', 'default' FROM DUAL
        UNION ALL SELECT 'Standard_Widget', 'Web', 'widget.jsp' FROM DUAL
        UNION ALL SELECT 'Closure_Template', 'DefaultDevice', 'Web' FROM DUAL
        UNION ALL SELECT 'Closure_Template', 'BundleName', 'default' FROM DUAL
        UNION ALL SELECT 'Closure_Template', 'Web', 'container.jsp' FROM DUAL
        UNION ALL SELECT 'Column_table', 'DefaultDevice', 'Web' FROM DUAL
        UNION ALL SELECT 'Column_table', 'BundleName', 'default' FROM DUAL
        UNION ALL SELECT 'Column_table', 'Web', 'container.jsp' FROM DUAL) p
WHERE i.contextItemName = '[BBHOST]' AND i.name = p.template
  AND NOT EXISTS (SELECT 1 FROM property_definition d WHERE d.item_id = i.id AND d.name = p.name);
INSERT INTO acl_object_identity (object_id_class, object_id_identity, parent_object, owner_sid, entries_inheriting)
SELECT c.id, i.id, f.id, s.id, TRUE FROM acl_class c, items i, acl_object_identity f, acl_class fc, acl_sid s
WHERE c.class = 'com.galdalor.portal.foundation.domain.model.Template' AND i.discriminator = 'Template'
  AND fc.class = 'com.galdalor.portal.foundation.domain.model.PortalFoundation' AND f.object_id_class = fc.id
  AND s.principal = TRUE AND s.sid = 'admin'
  AND NOT EXISTS (SELECT 1 FROM acl_object_identity o WHERE o.object_id_class = c.id AND o.object_id_identity = i.id);
INSERT INTO acl_object_identity (object_id_class, object_id_identity, parent_object, owner_sid, entries_inheriting)
SELECT c.id, d.id, t.id, s.id, TRUE FROM acl_class c, property_definition d, items i, acl_object_identity t, acl_class tc, acl_sid s
WHERE c.class = 'com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition'
  AND d.item_id = i.id AND i.discriminator = 'Template'
  AND tc.class = 'com.galdalor.portal.foundation.domain.model.Template' AND t.object_id_class = tc.id AND t.object_id_identity = i.id
  AND s.principal = TRUE AND s.sid = 'admin'
  AND NOT EXISTS (SELECT 1 FROM acl_object_identity o WHERE o.object_id_class = c.id AND o.object_id_identity = d.id);

-- The system user of the orchestrators: orchestrator / orchestrator (password stored as SHA-256), in group sys2sys
-- (role SYS2SYS), which the orchestrator's calls to the portal server need.
INSERT INTO portal_groups (name, description, role, deleted)
SELECT 'sys2sys', 'Other servers', 'SYS2SYS', FALSE
FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM portal_groups WHERE name = 'sys2sys');
INSERT INTO portal_users (username, password, enabled)
SELECT 'orchestrator', '11376b7e2acf0c93001f16d10c7ef82ecc88f2292851ba9a5fb14767c7d027ec', TRUE
FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM portal_users WHERE username = 'orchestrator');
INSERT INTO portal_user_groups (user_id, group_id)
SELECT u.id, g.id FROM portal_users u, portal_groups g
WHERE u.username = 'orchestrator' AND g.name = 'sys2sys'
  AND NOT EXISTS (SELECT 1 FROM portal_user_groups ug WHERE ug.user_id = u.id AND ug.group_id = g.id);
