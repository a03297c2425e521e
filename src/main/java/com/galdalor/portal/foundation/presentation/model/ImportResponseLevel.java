/*
 * Three severity constants, declared in the order INFO, WARNING, ERROR.
 */
package com.galdalor.portal.foundation.presentation.model;

public enum ImportResponseLevel {

    INFO, WARNING, ERROR
}
