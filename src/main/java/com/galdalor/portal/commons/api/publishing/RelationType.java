/*
 * Plain enum of four relation constants, with no fields, methods or XML binding annotations.
 */
package com.galdalor.portal.commons.api.publishing;

public enum RelationType {
	PARENT, CHILD, EXTENDED, EXTENSION
}
