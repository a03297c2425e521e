/*
 * Pairs a named item with a security ID and security profile, and JAXB serializes it as an
 * itemRight element with the name as an attribute. Equality and hashing use the name, the sid and
 * the profile, so the inherited flag held in Right does not affect them.
 */
package com.galdalor.portal.foundation.security;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.springframework.security.acls.model.Sid;

/**
 * WCM: ItemId with SecurityProfile
 */
@XmlRootElement(name = "itemRight")//JAXB
public class ItemRight<T extends Sid> extends Right<T>{
  private String name;

  /**
   * Default Constructor, required for JAXB.
   */
  public ItemRight()
  {
  }

  public ItemRight(final String pName, final T pSid, final SecurityProfile pSecurityProfile)
  {
    // Sets the inherited flag to TRUE by default.
    this(pName, pSid, pSecurityProfile, Boolean.TRUE);
  }

  public ItemRight(final String pName, final T pSid, final SecurityProfile pSecurityProfile,
                   final Boolean pInherited)
  {
    super(pSid, pSecurityProfile, pInherited);
    name = pName;
  }

  /**
   * @return the item name.
   */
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
  @Override
  public T getSid()
  {
    return super.getSid();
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
    // Comparing exact classes keeps a subclass instance from ever equaling an ItemRight, so equals
    // stays symmetric.
    if (obj.getClass() != getClass())
    {
      return false;
    }
    final ItemRight rhs = (ItemRight) obj;
    return new EqualsBuilder().append(getName(), rhs.getName())
        .append(getSid(), rhs.getSid())
        .append(getSecurityProfile(), rhs.getSecurityProfile())
        .isEquals();
  }

  @Override
  public int hashCode()
  {
    // Hashes the same three fields that equals compares, so equal rights get equal hash codes;
    // HashCodeBuilder requires both seeds to be odd.
    return new HashCodeBuilder(17, 37)
        .append(getName())
        .append(getSid())
        .append(getSecurityProfile())
        .toHashCode();
  }
}
