/*
 * Contract for reading the stored last-publication record and replacing it with a new date
 * together with the ids of the pages that publication updated; both operations report failure as
 * LastPublicationDateException.
 */
package com.galdalor.portal.contentservices.repository.service;

import com.galdalor.portal.contentservices.repository.domain.hibernate.impl.LastPublicationDate;
import com.galdalor.portal.contentservices.repository.exception.LastPublicationDateException;

import java.util.Date;

public interface LastPublicationDateService {

	LastPublicationDate getLastPublicationDate() throws LastPublicationDateException;
	
	void storeLastPublicationDate(Date newDate, String[] updatedPageIds) throws LastPublicationDateException;
}
