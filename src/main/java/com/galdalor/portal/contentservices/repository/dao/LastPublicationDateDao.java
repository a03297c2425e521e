/*
 * Stores a publication date together with its publication filter, and reads back the stored
 * LastPublicationDate record.
 */
package com.galdalor.portal.contentservices.repository.dao;

import com.galdalor.portal.contentservices.repository.domain.hibernate.impl.LastPublicationDate;

import java.util.Date;

public interface LastPublicationDateDao {

	void storeLastPublicationDate(Date pPublicationDate, String[] pPublicationFilter);

	LastPublicationDate getLastPublicationDate ();
}
