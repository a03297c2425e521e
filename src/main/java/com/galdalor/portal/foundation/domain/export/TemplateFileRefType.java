package com.galdalor.portal.foundation.domain.export;

/**
 * Kinds of template file reference: content services or portal server.
 */
public enum TemplateFileRefType {
    CONTENT_SERVICES, PORTAL_SERVER
}
