package com.galdalor.portal.orchestrator.integration.persistence;

import com.galdalor.portal.orchestrator.domain.IdentityMapping;

/**
 * Maps an identity from an identity provider to the identity used inside the orchestrator.
 */
public interface IdentityMappingDao {
	
	/**
	 * Get an IdentityMapping with mapped identity for specified identity and identity provider.
	 * 
	 * @param identity
	 *            mapped identity of a service user
	 * @return identity mapping for specified identity
	 */
	public IdentityMapping getIdentityMappingForIdentity(String identity, String identityProvider);
	
	/**
	 * Save an IdentityMapping.
	 * 
	 * @param identityMapping
	 *            the object to persist
	 * @return persisted identity mapping
	 */
	public IdentityMapping save(IdentityMapping identityMapping);
}
