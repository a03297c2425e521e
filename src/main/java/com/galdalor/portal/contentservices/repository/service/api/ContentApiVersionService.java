/*
 * Declares a revert driven by a RevertRequest, with an Unrestricted variant, each returning a set
 * of strings.
 */
package com.galdalor.portal.contentservices.repository.service.api;

import com.galdalor.portal.contentservices.content.domain.RevertRequest;

import java.util.Set;

public interface ContentApiVersionService {

    Set<String> revert(final RevertRequest revertRequest);

    Set<String> revertUnrestricted(final RevertRequest revertRequest);
}
