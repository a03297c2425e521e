/*
 * Pairs a numeric id with a Spring Security Sid as a serializable cache value, with equality and
 * hash code taken from the Sid alone.
 */
package com.galdalor.portal.foundation.business.caching.impl;

import java.io.Serializable;

import org.springframework.security.acls.model.Sid;

/**
 * Representation of {@link org.springframework.security.acls.model.Sid} of Spring Security for caching purposes.
 */
public class AclSid implements Serializable {
    private final Long id;
    private final Sid sid;

    public AclSid(Long pId, Sid pSid) {
        this.id = pId;
        this.sid = pSid;
    }

    public Long getId() {
        return id;
    }

    public Sid getSid() {
        return sid;
    }

    /**
     * Equality is based on the sid only.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        AclSid aclSid = (AclSid) o;

        // Two AclSid objects with equal Sids but different ids count as equal, and two null Sids
        // also match.
        if (sid != null ? !sid.equals(aclSid.sid) : aclSid.sid != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // This has to stay consistent with equals, so a null Sid hashes to 0.
        return sid != null ? sid.hashCode() : 0;
    }
}
