/*
 * Maps comparison operators to query-text symbols; append joins symbol and value with one space,
 * while IN and LIKE wrap the value in brackets.
 */
package com.galdalor.portal.orchestrator.integration.persistence.impl.util;

public enum HQueryOperator {
    EQ("="),
    GE(">="),
    GT(">"),
    LE("<="),
    LT("<"),
    IN("IN") {
        // For example, IN.append(":ids") gives "IN (:ids) ", trailing space included.
        @Override public String append(String value) {
            return getSymbol() + " ("+value+") ";
        }
    },
    /**
     * Wraps the value in brackets, e.g. "LIKE (:workpackagename) ".
     */
    LIKE("LIKE") {
        @Override public String append(String value) {
            return getSymbol() + " ("+value+") ";
        }
    };

    private String symbol;

    HQueryOperator(String symbol) {
        this.symbol = symbol;
    }

    /**
     * For example, GE.append(":from") gives ">= :from".
     */
    public String append(String value) {
        return symbol + ' ' + value;
    }

    public String getSymbol() {
        return symbol;
    }
}
