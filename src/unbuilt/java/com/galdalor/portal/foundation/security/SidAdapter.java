/*
 * Converts Spring Security ACL Sid objects to and from strings for JAXB: an authority sid becomes
 * its bare authority name, any other sid its toString text, and unmarshal reads strings not
 * starting with "PrincipalSid" as authorities.
 */
package com.galdalor.portal.foundation.security;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.springframework.security.acls.domain.GrantedAuthoritySid;
import org.springframework.security.acls.domain.PrincipalSid;
import org.springframework.security.acls.model.Sid;

/**
 * Marshal an Sid instance to a string
 */
public class SidAdapter extends XmlAdapter<String, Sid> {

    @Override
    public Sid unmarshal(final String sidValue) throws Exception {
        if (sidValue.startsWith("PrincipalSid")) {
            // Skips the 12-character prefix and the character after it, then drops the last
            // character, so "PrincipalSid[bob]" yields "bob".
            return new PrincipalSid(sidValue.substring(13, sidValue.length() - 1));
        } else {
            return new GrantedAuthoritySid(sidValue);
        }
    }

    @Override
    public String marshal(final Sid sid) throws Exception {
        if (sid instanceof GrantedAuthoritySid) {
            return ((GrantedAuthoritySid) sid).getGrantedAuthority();
        }
        return sid.toString();
    }
}
