/*
 * Shared constants: the repository id used in CMIS calls, the unpack destination, and two folder
 * path prefixes.
 */
package com.galdalor.portal.contentservices.trade;

public interface TradeConstants {

    String RESOURCE_REPOSITORY = "resourceRepository";

    String CONTEXT_ROOT = "contextRoot";

    String BUNDLE_FOLDER = "/Resource Bundles";

    String BUNLDEREQUEST_FOLDER = "/Resource Bundle Requests";

}
