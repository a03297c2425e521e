package com.galdalor.portal.commons.search.model;

/**
 * the Solr server status as seen by the portal
 */
public enum SolrServerStatus {
  /**
   * Possible states, as the portal sees the Solr server.
   */
  NOT_CONFIGURED, NOT_RUNNING, INDEXING, OK

}
