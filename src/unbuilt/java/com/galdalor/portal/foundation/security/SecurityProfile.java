package com.galdalor.portal.foundation.security;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.domain.logging.LogEvents;

import javax.xml.bind.annotation.XmlEnum;

import org.springframework.security.acls.domain.AbstractPermission;
import org.springframework.security.acls.model.Permission;

/**
 * Security profiles, ordered by their mask.
 * A profile with a higher mask includes the permissions of the profiles below it.
 */
@XmlEnum
public enum SecurityProfile {
    
    /**
     * Administrator profile, the highest one.
     */
    ADMIN(16),

    /**
     * Creator profile.
     */
    CREATOR(8),

    /**
     * Collaborator profile.
     */
    COLLABORATOR(4),

    /**
     * Contributor profile.
     */
    CONTRIBUTOR(2),

    /**
     * Consumer profile, the lowest valid one.
     */
    CONSUMER(1),

    /**
     * No profile.
     */
    NONE(0);

    private int mask;
	private static final StrictLogger LOGGER = LoggerFactory.PS.logger(SecurityProfile.class);
	
    SecurityProfile(final int pMask) {
        mask = pMask;
    }

    /**
     * Retrieve a security profile from its mask.
     * Note that ADMIN profile includes all the permissions of all the other profiles,
     * and any other profile includes the permissions of the profiles below.
     * 
     * @param mask The integer mask
     * @return The correspondent profile
     */
    public static SecurityProfile byMask(final int mask) {
        // The hierarchic level can assume these masks
        // 00010000: 16 = ADMIN
        // 00001000:  8 = CREATOR
        // 00000100:  4 = COLLABORATOR
        // 00000010:  2 = CONTRIBUTOR
        // 00000001:  1 = CONSUMER
        // 00000000:  0 = NONE
        
        if (mask >= ADMIN.mask) {
            // Any mask of 16 or more maps to ADMIN, so combined bits such as 24 resolve to the
            // highest profile they reach rather than failing.
            return ADMIN;
        } else if (mask >= CREATOR.mask) {
            // The checks run from highest to lowest, so a mask like 12 (8 + 4) resolves to
            // CREATOR; reordering them would change which profile wins.
            return CREATOR;
        } else if (mask >= COLLABORATOR.mask) {
            return COLLABORATOR;
        } else if (mask >= CONTRIBUTOR.mask) {
            return CONTRIBUTOR;
        } else if (mask >= CONSUMER.mask) {
            return CONSUMER;
        }
        
        // Only masks below 1, that is zero or negative, reach this point, so NONE is never
        // returned from here.
        LOGGER.error(LogEvents.ERROR.SECURITY_MASK_INVALID, mask);
        throw new SecurityException("Not a valid mask #" + mask);
    }

    /**
     * @return The assigned mask
     */
    public int getMask() {
        return mask;
    }

    /**
     * @return The equivalent permission instance
     */
    public Permission getPermission() {
        // An anonymous subclass is needed to build a permission from the raw mask; each call
        // returns a new instance carrying the same mask.
        return new AbstractPermission(mask) {};
    }

    /**
     * Compares the masks of two profiles.
     *
     * @param profile1 The first profile.
     * @param profile2 The second profile.
     * @return 1, 0 or -1 as the mask of the first profile is greater than, equal to, or less than the mask of the
     *         second profile.
     */
    public static int compare(final SecurityProfile profile1, final SecurityProfile profile2) {
        // Profiles are compared by mask, not by declaration order; ADMIN is declared first but has
        // the highest mask, so compare(ADMIN, CONSUMER) is 1.
        return profile1.mask > profile2.mask
        		? 1
        		: (profile1.mask == profile2.mask
        				? 0
        				: -1);
    }
}
