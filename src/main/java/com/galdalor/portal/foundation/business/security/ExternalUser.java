package com.galdalor.portal.foundation.business.security;

import com.galdalor.portal.foundation.domain.model.User;

/**
 * {@link User} subtype used internally for externally authenticated users.
 * 
 */
public class ExternalUser extends User {

}
