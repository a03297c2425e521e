/*
 * Ranks access levels by integer mask, from ADMIN at 16 down to NONE at 0. It converts masks into
 * profiles and profiles into Spring ACL permissions, and it orders profiles by mask.
 */
package com.galdalor.portal.foundation.security;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.domain.logging.LogEvents;

import javax.xml.bind.annotation.XmlEnum;

import org.springframework.security.acls.domain.AbstractPermission;
import org.springframework.security.acls.model.Permission;

/**
 * WCM: SecurityProfile, definition of access rights as maps on secure WCM objects.
 */
@XmlEnum
public enum SecurityProfile
{
  ADMIN(16), CREATOR(8), COLLABORATOR(4), CONTRIBUTOR(2), CONSUMER(1), NONE(0);

  private int mask;
  private final static StrictLogger LOGGER = LoggerFactory.PS.logger(SecurityProfile.class);

  SecurityProfile(final int pMask)
  {
    mask = pMask;
  }

  public static SecurityProfile byMask(final int mask)
  {
    // The checks run from the highest mask down, so 12 fails the ADMIN test at 16 and returns
    // CREATOR, and 3 returns CONTRIBUTOR.
    if (mask >= ADMIN.mask)
    {
      return ADMIN;
    }
    if (mask >= CREATOR.mask)
    {
      return CREATOR;
    }
    if (mask >= COLLABORATOR.mask)
    {
      return COLLABORATOR;
    }
    if (mask >= CONTRIBUTOR.mask)
    {
      return CONTRIBUTOR;
    }
    if (mask >= CONSUMER.mask)
    {
      return CONSUMER;
    }
    // Only masks below 1, zero or negative, reach this point, so byMask never returns NONE.
    LOGGER.error(LogEvents.ERROR.SECURITY_MASK_INVALID, mask);
    throw new SecurityException("Not a valid mask #" + mask);
  }


  public int getMask()
  {
    return mask;
  }

  public Permission getPermission()
  {
    // Builds a new anonymous permission that carries this profile's mask on each call.
    return new AbstractPermission(mask)
    {
    };
  }

  /**
   * A null argument throws NullPointerException when its mask field is read.
   */
  public static int compare(final SecurityProfile pProfile1, final SecurityProfile pProfile2)
  {
    if (pProfile1.mask > pProfile2.mask)
    {
      return 1;
    }
    else if (pProfile1.mask == pProfile2.mask)
    {
      return 0;
    }
    return -1;
  }

}
