/*
 * Keeps a portal's repository item in step with a portal rename, and plugs the ContentRepository
 * type into the generic business service. The base class receives the shared DAOs and helpers
 * through the constructor. This subclass adds only the repository DAO, which getDaoInstance
 * returns. On rename, the item named "portalRepository" is looked up under the new portal name,
 * and each occurrence of the old name in its "title" and "Description" values is replaced.
 */
package com.galdalor.portal.foundation.business.service.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.service.ContentRepositoryBusinessService;
import com.galdalor.portal.foundation.business.service.ItemHelper;
import com.galdalor.portal.foundation.business.service.SecurityHelper;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.BasePropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.conceptual.StringPropertyValue;
import com.galdalor.portal.foundation.domain.model.ContentRepository;
import com.galdalor.portal.foundation.integration.persistence.api.ContentRepositoryDao;
import com.galdalor.portal.foundation.integration.persistence.api.ItemDao;
import com.galdalor.portal.foundation.integration.persistence.api.PortalDao;
import com.galdalor.portal.foundation.integration.persistence.api.PortalFoundationDao;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service("contentRepositoryBusinessService")
public class ContentRepositoryBusinessServiceImpl extends
        AbstractGenericBusinessService<ContentRepository> implements
        ContentRepositoryBusinessService {

    private final static StrictLogger LOGGER = LoggerFactory.PS
            .logger(ContentRepositoryBusinessServiceImpl.class);

    private final ContentRepositoryDao contentRepositoryDao;

    /**
     * Hands the shared collaborators to the base class and keeps the repository DAO, so
     * getDaoInstance can return it typed as ContentRepositoryDao.
     */
    @Autowired
    public ContentRepositoryBusinessServiceImpl(
            @Qualifier("portalDao") PortalDao portalDao,
            @Qualifier("itemDao") ItemDao<Item> itemDao,
            PortalFoundationDao portalFoundationDao,
            @Qualifier("securityHelper") SecurityHelper securityHelper,
            ContentRepositoryDao pContentRepositoryDao,
            @Qualifier("itemHelper") ItemHelper itemHelper) {
        super(portalDao, itemDao, portalFoundationDao, securityHelper, itemHelper);
        this.contentRepositoryDao = pContentRepositoryDao;
    }

    /**
     * Tells the generic base which entity class its operations work on.
     */
    @Override
    protected Class getGenericClass() {
        return ContentRepository.class;
    }

    @Override
    public ContentRepositoryDao getDaoInstance() {
        return contentRepositoryDao;
    }

    @Override
    public void updatePropertiesOnPortalNameChange(String oldPortalName, String newPortalName) {

        // The lookup uses the new name, so the repository must already be reachable under it.
        ContentRepository repo;
        try {
            repo = (ContentRepository) getItemDao().getByContextItemNameItemName(newPortalName, "portalRepository");
        } catch (ItemNotFoundException e) {
            LOGGER.debug("Portal repository not found for portal " + newPortalName);
            return;
        }

        // The property keys differ in case ("title" and "Description") and must match as written.
        // Example: title "Sales home", old "Sales", new "Ops" gives "Ops home".
        PropertyDefinition title = repo.getPropertyDefinition("title");
        title.setValue((BasePropertyValue) new StringPropertyValue(replacePortalName(title, oldPortalName, newPortalName)));
        PropertyDefinition description = repo.getPropertyDefinition("Description");
        description.setValue((BasePropertyValue) new StringPropertyValue(replacePortalName(description, oldPortalName, newPortalName)));
    }

    /**
     * StringUtils.replace swaps every occurrence, including ones inside longer words ("Salesroom"
     * becomes "Opsroom"). It returns null for a null value and leaves the text unchanged when the
     * old name is null or empty.
     */
    private String replacePortalName(PropertyDefinition property, String oldPortalName, String newPortalName) {
        String value = property.getValue().getInternalValue();
        return StringUtils.replace(value, oldPortalName, newPortalName);
    }
}
