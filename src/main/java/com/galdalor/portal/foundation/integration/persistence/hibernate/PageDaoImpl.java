/*
 * Looks up pages through the widgets placed on them: a page qualifies when one of its widgets has
 * a 'contentRef' property pointing at the requested content. The reference is matched in two
 * forms, one scoped to the portal's repository and one to the shared 'contentRepository'.
 * Hibernate errors are logged and rethrown as FoundationRuntimeException.
 */
package com.galdalor.portal.foundation.integration.persistence.hibernate;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.domain.model.Page;
import com.galdalor.portal.foundation.integration.persistence.api.PageDao;
import com.galdalor.portal.foundation.integration.persistence.hibernate.logging.LogEvents;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.springframework.stereotype.Repository;

@Repository("pageDao")
public class PageDaoImpl extends ItemDaoImpl<Page> implements PageDao {

    private final static StrictLogger LOGGER = LoggerFactory.PS.logger(PageDaoImpl.class);

    @Override
    public Class getItemClass() {
        return Page.class;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Page> getItemsByContentReference(String contentReference, String portalRepoId) {
        final String CONTENT_PREFIX = "cs";
        final String DELIMITER = ":";
        try {

            Query query = getSession().createQuery(
                        "select page from Page page " +
                        "where id in (select widget.pageId from Widget widget left join widget.propertyDefinitions wpr " +
                        "where (wpr.value.internalValue = :portalContentRefs " +
                        "or wpr.value.internalValue = :sharedContentRefs) " +
                        "and wpr.value.type='contentRef')")
                        .setParameter("portalContentRefs", CONTENT_PREFIX + DELIMITER +
                                portalRepoId + DELIMITER + contentReference)
                        .setParameter("sharedContentRefs", CONTENT_PREFIX + DELIMITER +
                                "contentRepository" + DELIMITER + contentReference)
                        .setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY)
                        .setCacheable(true);

            List<Page> pages = query.list();

            return pages;
        } catch (HibernateException e) {
            LOGGER.error(LogEvents.ERROR.HIBERNATE_EXCEPTION_GET_PAGES_BY_CONTENT_REFERENCES ,contentReference, e.getMessage());
            throw new FoundationRuntimeException(e);
        }
    }
}
