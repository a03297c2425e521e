package com.galdalor.portal.contentservices.structuredcontent.reference;

import com.galdalor.portal.contentservices.structuredcontent.reference.parser.ReferenceSynchronizationMode;

public interface ReferenceSynchronizable {
	/**
	 * Synchronize this reference with the repository.
	 * Either update it with the relationship id and status in case the relationship specified
	 * by the reference exists, or try to create the specified relationship, if it does not yet exist
	 * in the repository.
	 * @throws RuntimeException
	 */
	void synchronizeWithRepository();
	
    ReferenceSynchronizationMode synchronizationMode();

    SynchronizationState synchronizationState();

    /**
     * UNSYNCHRONIZED means no lookup has run yet. EXISTING and NEW both mean a relationship is
     * held, found or just created. NOTFOUND and UNSUPPORTED mean none was obtained.
     */
    enum SynchronizationState {
        UNSUPPORTED,
        UNSYNCHRONIZED,
        EXISTING,
        NEW,
        DELETED,
        NOTFOUND
    }
}
