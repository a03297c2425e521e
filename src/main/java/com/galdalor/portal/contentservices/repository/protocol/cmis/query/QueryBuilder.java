/*
 * Contract for turning a parsed CMIS query into a Query of text plus parameters.
 */
package com.galdalor.portal.contentservices.repository.protocol.cmis.query;

import org.apache.chemistry.opencmis.server.support.query.QueryUtilStrict;

public interface QueryBuilder {

    Query generateQuery(QueryUtilStrict queryUtil, Boolean showAllVersions);

    Query generateQuery(QueryUtilStrict queryUtil);

}
