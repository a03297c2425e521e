/*
 * Declares removal driven by a RemoveRequest, with an Unrestricted variant; neither returns a
 * result.
 */
package com.galdalor.portal.contentservices.repository.service.api;

import com.galdalor.portal.contentservices.content.domain.RemoveRequest;

public interface ContentApiRemoveService {

    void remove(final RemoveRequest removeRequest);

    void removeUnrestricted(final RemoveRequest removeRequest);
}
