/*
 * Gives Hibernate access to templates on top of the generic item DAO behaviour inherited from
 * ItemDaoImpl. A template is an Item row within a fixed context item name whose type is TEMPLATE,
 * whose subType holds the given ItemType's name and whose name matches. exists only checks whether
 * that same lookup returned a row.
 */
package com.galdalor.portal.foundation.integration.persistence.hibernate;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.domain.model.ItemType;
import com.galdalor.portal.foundation.domain.model.Template;
import com.galdalor.portal.foundation.integration.persistence.api.TemplateDao;
import com.galdalor.portal.foundation.integration.persistence.hibernate.logging.LogEvents;

import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.springframework.stereotype.Repository;

/**
 * Hibernate implementation of the TemplateDao.
 */
@Repository("templateDao")
public class TemplateDaoImpl extends ItemDaoImpl<Template> implements TemplateDao {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(TemplateDaoImpl.class);

    @Override
    public boolean exists(final ItemType itemType, final String templateName) {
        // Going through get means a query failure surfaces as FoundationRuntimeException rather
        // than a false result.
        Template template = get(itemType, templateName);
        return template != null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Template get(final ItemType itemType, final String templateName) {
        // The context item name is a literal in the query text, not a bound parameter. The
        // template's kind is matched via subType while type is bound to TEMPLATE on every call.
        String jpqlString = "select entity from Item entity where " +
                "entity.contextItemName = '[BBHOST]'and " +
                "entity.type = :entityType and " +
                "entity.subType = :subType and " +
                "entity.name = :name";
        Query query = getSession()
                .createQuery(jpqlString)
                .setParameter("entityType", ItemType.TEMPLATE.name())
                .setParameter("subType", itemType.name())
                .setParameter("name", templateName)
                .setCacheRegion("queryByNaturalIdCache")
                .setCacheable(true);

        try {
            return (Template) query.uniqueResult();
        } catch (HibernateException e) {
            LOGGER.error(LogEvents.ERROR.HIBERNATE_EXCEPTION_TEMPLATE_NOT_FOUND, itemType, templateName, e.getMessage());
            throw new FoundationRuntimeException(e);
        }
    }

    @Override
    public Class getItemClass() {
        return Template.class;
    }
}
