/*
 * A pass-through service that hands an HTTP request and its response to PtcDao, which does all the
 * reading and writing. The class adds no logic of its own and keeps no state other than the DAO it
 * was given.
 */
package com.galdalor.portal.foundation.business.service.impl;

import com.galdalor.portal.foundation.business.service.PtcBusinessService;
import com.galdalor.portal.foundation.proxy.PtcDao;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Implementation of PtcBusinessService.
 */
public class RemotePtcBusinessServiceImpl implements PtcBusinessService {

    private PtcDao ptcDao;

    /**
     * Instantiates a new ptc bz service impl.
     *
     * @param ptcDao the ptc dao
     */
    @Autowired
    public RemotePtcBusinessServiceImpl(PtcDao ptcDao) {
        this.ptcDao = ptcDao;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleRequest(HttpServletRequest pServletRequest, HttpServletResponse pServletResponse) throws IOException {
        // Any IOException from the DAO reaches the caller unchanged. The response is written only
        // by the DAO.
        ptcDao.handleRequest(pServletRequest, pServletResponse);
    }


}
