package com.galdalor.portal.orchestrator.business.process.common;

/**
 * Class definition for constants used across business processes.
 */
public interface ProcessConstants {

    /** default portal suffix. */
    String PORTAL_SUFFIX = "_portal";
    /** default suffix for shared content */
    String SHARED_SUFFIX = "_shared";
}
