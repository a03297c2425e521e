/*
 * Base for rights that tie a security ID to a SecurityProfile and an inherited flag; subclasses
 * add the name or UUID of the object the right applies to. JAXB learns of the subclasses through
 * XmlSeeAlso and writes the sid as a string through SidAdapter.
 */
package com.galdalor.portal.foundation.security;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.springframework.security.acls.model.Sid;

@XmlRootElement
@XmlSeeAlso({ItemRight.class, PropertyDefinitionRight.class, ContentItemRefRight.class})
public abstract class Right<T extends Sid> implements Serializable
{
  // Holds null, so code that returns NO_RIGHT hands its callers a null reference they must check.
  public static final Right NO_RIGHT = null;
  private T sid;
  private SecurityProfile securityProfile;
  // Only instances made by the no-argument constructor, such as those created by JAXB
  // unmarshalling, keep this default; the three-argument constructor overwrites it, even with
  // null.
  private Boolean inherited = Boolean.TRUE; //default to inherited

  /**
   * Default Constructor, required for JAXB.
   */
  public Right()
  {
  }

  public Right(final T pSid, final SecurityProfile pSecurityProfile)
  {
    this(pSid, pSecurityProfile, Boolean.TRUE);
  }

  public Right(final T pSid, final SecurityProfile pSecurityProfile, final Boolean pInherited)
  {
    sid = pSid;
    securityProfile = pSecurityProfile;
    inherited = pInherited;
  }

  /**
   * An Adapter is provided to map this to either a GrantedAuthoritySid or PrincipalSid.
   *
   * @return sid (security id)
   */
  @XmlJavaTypeAdapter(SidAdapter.class)
  @XmlElement(name = "sid")
  public T getSid()
  {
    return sid;
  }

  public void setSid(final T pSid)
  {
    sid = pSid;
  }

  public SecurityProfile getSecurityProfile()
  {
    return securityProfile;
  }

  public void setSecurityProfile(final SecurityProfile pSecurityProfile)
  {
    securityProfile = pSecurityProfile;
  }

  @XmlAttribute(name = "inherited")
  public Boolean getInherited()
  {
    return inherited;
  }

  public void setInherited(final Boolean pInherited)
  {
    inherited = pInherited;
  }
}
