/*
 * Supported database kinds as lower-case constants, so valueOf only accepts lower-case names such
 * as "mysql".
 */
package com.galdalor.portal.orchestrator.domain.configuration;

public enum DatabaseDialect {
    h2, mysql, oracle, db2, 
    sqlserver 

}
