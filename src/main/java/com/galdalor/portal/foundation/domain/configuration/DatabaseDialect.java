/*
 * Lists h2, mysql, db2, oracle and sqlserver as enum constants.
 */
package com.galdalor.portal.foundation.domain.configuration;

public enum DatabaseDialect {
  h2, mysql, db2, oracle, sqlserver;
}
