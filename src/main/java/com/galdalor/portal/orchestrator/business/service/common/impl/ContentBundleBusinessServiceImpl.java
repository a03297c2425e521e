/*
 * Thin service layer that passes uploaded content bundle bytes, a base location and a bundle name
 * straight to ContentBundleDao and returns its result. IOException from the DAO reaches the caller
 * unchanged.
 */
package com.galdalor.portal.orchestrator.business.service.common.impl;

import com.galdalor.portal.orchestrator.business.service.common.ContentBundleBusinessService;
import com.galdalor.portal.orchestrator.integration.persistence.ContentBundleDao;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @see ContentBundleBusinessService
 */
@Service("contentBundleBusinessService")
public class ContentBundleBusinessServiceImpl implements ContentBundleBusinessService {

    private final ContentBundleDao contentBundleDao;

    @Autowired
    public ContentBundleBusinessServiceImpl(ContentBundleDao pContentBundleDao) {
        this.contentBundleDao = pContentBundleDao;
    }

    @Override
    public String saveBundle(byte[] pContentBundle, String pBaseLocation, String pCountentBundleName) throws IOException {
        // Returns whatever string the DAO produces for the stored bundle.
        return contentBundleDao.saveBundle(pContentBundle, pBaseLocation, pCountentBundleName);
    }

    @Override
    public List<String> saveBundleAndFilterMessages(byte[] pContentBundle, String pBaseLocation, String pCountentBundleName) throws IOException {
        // Same save path, but the DAO method used here also filters messages and returns them as a
        // list of strings.
        return contentBundleDao.saveBundleWithMessageFiltration(pContentBundle, pBaseLocation, pCountentBundleName);
    }
}
