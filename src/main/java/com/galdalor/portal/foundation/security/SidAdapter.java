/*
 * Converts Spring ACL security IDs to and from the single string that JAXB writes for a right's
 * sid.
 */
package com.galdalor.portal.foundation.security;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.springframework.security.acls.domain.GrantedAuthoritySid;
import org.springframework.security.acls.domain.PrincipalSid;
import org.springframework.security.acls.model.Sid;

public class SidAdapter extends XmlAdapter<String, Sid>
{
  /**
   * @see javax.xml.bind.annotation.adapters.XmlAdapter#unmarshal(java.lang.Object)
   */
  @Override
  public Sid unmarshal(final String sidValue) throws Exception
  {
    // Strings in the PrincipalSid[name] form become principals, so PrincipalSid[x] yields x; any
    // other string is taken as a granted authority name.
    if (sidValue.startsWith("PrincipalSid"))
    {
      // strip the "PrincipalSid[" prefix and the trailing "]"
      return new PrincipalSid(sidValue.substring(13, sidValue.length() - 1));
    }
    else
    {
      return new GrantedAuthoritySid(sidValue);
    }
  }

  /**
   * @see javax.xml.bind.annotation.adapters.XmlAdapter#marshal(java.lang.Object)
   */
  @Override
  public String marshal(final Sid sid) throws Exception
  {
    // Authorities are written as their bare name and other sids through toString, which unmarshal
    // reads back as a principal only when the string starts with PrincipalSid.
    if (sid instanceof GrantedAuthoritySid)
    {
      return ((GrantedAuthoritySid) sid).getGrantedAuthority();
    }
    else
    {
      return sid.toString();
    }
  }

}
