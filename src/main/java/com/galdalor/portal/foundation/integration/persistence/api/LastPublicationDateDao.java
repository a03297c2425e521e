package com.galdalor.portal.foundation.integration.persistence.api;

import com.galdalor.portal.foundation.commons.exceptions.FoundationDataException;
import com.galdalor.portal.foundation.domain.publishing.LastPublicationDate;

import java.util.Date;

/**
 * <pre>
 * Performing CRUD operations on the {@link LastPublicationDate}
 * </pre>
 */
public interface LastPublicationDateDao {

    /**
     * Method to retrieve the last publication date from the datastore. The object is not stored in any cache and is always retrieve directly from
     * the datastore.
     *
     * @return The {@link LastPublicationDate} object stored in the datastore. Never <code>null</code>.
     */
    LastPublicationDate getLastPublicationDate();

    /**
     * Store the given publication date.
     *
     * @param pPublicationDate
     *            The {@link Date} to be stored.
     * @param pItemNames
     *             Item names to set the last modification of the publication to.
     * @throws FoundationDataException
     *              Thrown when an error occurs while updating the last publication date.
     */
    void storeLastPublicationDate(Date pPublicationDate, final String[] pItemNames) throws FoundationDataException;
}
