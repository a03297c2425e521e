/*
 * Pairs a property definition name with a security ID and security profile, and JAXB serializes it
 * as a propertyRight element with the name as an attribute. It extends the raw Right type, so
 * getSid casts the base value back to T. Equality and hashing use the name, the sid and the
 * profile but not the inherited flag.
 */
package com.galdalor.portal.foundation.security;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.springframework.security.acls.model.Sid;

/**
 * WCM: PropertyDefinitionId with SecurityProfile
 */
@XmlRootElement(name = "propertyRight")
public class PropertyDefinitionRight<T extends Sid> extends Right
{
  private String name;

  /**
   * Default Constructor, required for JAXB.
   */
  public PropertyDefinitionRight()
  {
  }

  public PropertyDefinitionRight(final String pName, final T pSid, final SecurityProfile pSecurityProfile)
  {
    // Sets the inherited flag to TRUE by default.
    this(pName, pSid, pSecurityProfile, Boolean.TRUE);
  }

  public PropertyDefinitionRight(final String pName, final T pSid, final SecurityProfile pSecurityProfile,
                                 final Boolean pInherited)
  {
    super(pSid, pSecurityProfile, pInherited);
    name = pName;
  }

  /**
   * @return the property definition name.
   */
  @SuppressWarnings("UnusedDeclaration")
  @XmlAttribute
  public String getName()
  {
    return name;
  }

  public void setName(final String pName)
  {
    name = pName;
  }

  /**
   * @return sid (security id)
   */
  @SuppressWarnings("unchecked")
  @Override
  public T getSid()
  {
    // Nothing is checked here at runtime, so a sid of another type fails only where the caller
    // assigns it to T.
    return (T) super.getSid();
  }

  @Override
  public boolean equals(final Object obj)
  {
    if (obj == null)
    {
      return false;
    }
    if (obj == this)
    {
      return true;
    }
    // Matching the exact class rather than using instanceof keeps equals symmetric when subclasses
    // exist.
    if (obj.getClass() != getClass())
    {
      return false;
    }
    final PropertyDefinitionRight rhs = (PropertyDefinitionRight) obj;
    return new EqualsBuilder()
        .append(getName(), rhs.getName())
        .append(getSid(), rhs.getSid())
        .append(getSecurityProfile(), rhs.getSecurityProfile())
        .isEquals();
  }

  @Override
  public int hashCode()
  {
    // Covers exactly the fields that equals compares, so two rights that differ only in the
    // inherited flag share a hash code.
    return new HashCodeBuilder(17, 37)
        .append(getName())
        .append(getSid())
        .append(getSecurityProfile())
        .toHashCode();
  }
}
