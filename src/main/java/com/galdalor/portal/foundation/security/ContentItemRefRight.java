/*
 * Binds a content item UUID to a security ID and security profile, and JAXB serializes it as a
 * contentRight element with the UUID as an attribute; the sid, the profile and the inherited flag
 * are held by the Right base class.
 */
package com.galdalor.portal.foundation.security;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import org.springframework.security.acls.model.Sid;

@XmlRootElement(name = "contentRight")
public class ContentItemRefRight<T extends Sid> extends Right
{
  private String uuid;

  /**
   * Default Constructor, required for JAXB.
   */
  public ContentItemRefRight()
  {
  }

  public ContentItemRefRight(final String pUuid, final T pSid, final SecurityProfile pSecurityProfile)
  {
    // Rights built without an explicit flag are marked as inherited.
    this(pUuid, pSid, pSecurityProfile, Boolean.TRUE);
  }

  public ContentItemRefRight(final String pUuid, final T pSid, final SecurityProfile pSecurityProfile,
                             final Boolean pInherited)
  {
    super(pSid, pSecurityProfile, pInherited);
    uuid = pUuid;
  }

  /**
   * @return the content item uuid.
   */
  @SuppressWarnings("UnusedDeclaration")
  @XmlAttribute
  public String getUuid()
  {
    return uuid;
  }

  public void setUuid(final String pUuid)
  {
    uuid = pUuid;
  }

  /**
   * @return sid (security id)
   */
  @SuppressWarnings("unchecked")
  @Override
  public T getSid()
  {
    // The cast is unchecked, so a sid of another type fails only where the caller assigns it.
    return (T) super.getSid();
  }
}
