package com.galdalor.portal.foundation.business.service;

import com.galdalor.portal.foundation.commons.exceptions.FoundationDataException;
import com.galdalor.portal.foundation.domain.publishing.LastPublicationDate;

import java.util.Date;

/**
 * The Last Publication Date Service
 * These service services functions that can be used to retrieve, modify and save the publication date of a context
 *
 */
public interface LastPublicationDateService {

    /**
     * Retrieves the Last Publication Date
     *
     * @return the last publication date object that contains the last publication date
     * @throws FoundationDataException if the last publication date cannot be retrieved
     */
    LastPublicationDate getLastPublicationDate()
            throws FoundationDataException;

    /**
     * Stores the Last Publication Date
     *
     * @param publicationDate the publication date to be stored
     * @param contextNames the list of context names for which the last publication date is to be stored
     * @throws FoundationDataException if the last publication date cannot be stored
     */
    void storeLastPublicationDate(Date publicationDate, String[] contextNames)
            throws FoundationDataException;

}
