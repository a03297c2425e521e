/*
 * Models a portal user that is mapped to XML through JAXB field access and also serves as the
 * Spring Security UserDetails. Authorities are not stored; each call computes them from the groups
 * list, adding each group's role and an authority named after the group. Equality and hashing go
 * by username alone.
 */
package com.galdalor.portal.foundation.domain.model;

import com.galdalor.portal.foundation.domain.adapter.DateAdapter;
import com.galdalor.portal.foundation.domain.adapter.ReadOnlyLongAdapter;
import com.galdalor.portal.foundation.domain.adapter.UserPropertyDefinitionAdapter;
import com.galdalor.portal.foundation.domain.adapter.WriteOnlyStringAdapter;
import com.galdalor.portal.foundation.domain.conceptual.UserPropertyDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * A portal user. The user is also the Spring Security principal: its authorities are the roles of
 * its groups and its groups themselves.
 */
@XmlRootElement(name = "user")
@XmlAccessorType(XmlAccessType.FIELD)
public class User implements UserDetails {

    /**
     * UserDetails extends Serializable, so this fixes the stream version of the class.
     */
    private static final long serialVersionUID = 1L;

    @XmlJavaTypeAdapter(ReadOnlyLongAdapter.class)
    private Long id;

    @XmlElement
    private String username;

    /**
     * Read from XML, written out empty.
     */
    @XmlJavaTypeAdapter(WriteOnlyStringAdapter.class)
    private String password;

    /**
     * Defaults to true, so a user built here, or read from XML with no enabled element, is
     * reported to Spring Security as enabled.
     */
    @XmlElement
    private boolean enabled = true;

    @XmlJavaTypeAdapter(DateAdapter.class)
    private Date lastLoggedIn;

    /**
     * Written as a groups wrapper with one group element per entry; getAuthorities reads this
     * list, so changing it changes the authorities on the next call.
     */
    @XmlElementWrapper(name = "groups")
    @XmlElement(name = "group")
    private List<Group> groups = new ArrayList<Group>();

    /**
     * Exposed in XML as one properties element through the adapter; the default map is a HashMap,
     * which does not keep insertion order.
     */
    @XmlElement(name = "properties")
    @XmlJavaTypeAdapter(UserPropertyDefinitionAdapter.class)
    private Map<String, UserPropertyDefinition> propertyDefinitions = new HashMap<String, UserPropertyDefinition>();

    public User() {
    }

    public Long getId() {
        return id;
    }

    public void setId(final Long pId) {
        this.id = pId;
    }

    @Override
    public String getUsername() {
        return username;
    }

    public void setUsername(final String pUsername) {
        this.username = pUsername;
    }

    @Override
    public String getPassword() {
        return password;
    }

    public void setPassword(final String pPassword) {
        this.password = pPassword;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(final boolean pEnabled) {
        this.enabled = pEnabled;
    }

    public Date getLastLoggedIn() {
        return lastLoggedIn;
    }

    public void setLastLoggedIn(final Date pLastLoggedIn) {
        this.lastLoggedIn = pLastLoggedIn;
    }

    public List<Group> getGroups() {
        return groups;
    }

    /**
     * A null list is accepted; getAuthorities then returns an empty set.
     */
    public void setGroups(final List<Group> pGroups) {
        this.groups = pGroups;
    }

    public Map<String, UserPropertyDefinition> getPropertyDefinitions() {
        return propertyDefinitions;
    }

    public void setPropertyDefinitions(final Map<String, UserPropertyDefinition> pPropertyDefinitions) {
        this.propertyDefinitions = pPropertyDefinitions;
    }

    /**
     * The authorities of the user: the role of each of its groups, for example ROLE_ADMIN, and each
     * group as group_&lt;name&gt;, the sid that rights given to the group are kept under.
     */
    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        // A LinkedHashSet drops equal authorities, such as the same role reached through two
        // groups, and keeps the order in which they were first added.
        Set<GrantedAuthority> authorities = new LinkedHashSet<GrantedAuthority>();
        if (groups != null) {
            for (Group group : groups) {
                // A group without a role still contributes its group authority below.
                if (group.getRole() != null) {
                    authorities.add(group.getRole().asGrantedAuthority());
                }
                // Example: a group named editors that has a role yields that role's authority and
                // then group_editors; a group with a null name yields group_null.
                authorities.add(new SimpleGrantedAuthority("group_" + group.getName()));
            }
        }
        return authorities;
    }

    @Override
    public boolean isAccountNonExpired() {
        // Fixed at true, like the lock and credential checks below, so of these flags only enabled
        // can make Spring Security refuse the account.
        return true;
    }

    @Override
    public boolean isAccountNonLocked() {
        return true;
    }

    @Override
    public boolean isCredentialsNonExpired() {
        return true;
    }

    /**
     * Users are equal by username, which is unique.
     */
    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof User)) {
            return false;
        }
        // Compares the username only, ignoring id, password and groups; a user with a null
        // username equals only itself.
        return username != null && username.equals(((User) other).getUsername());
    }

    @Override
    public int hashCode() {
        // Hashes only the username, to match equals; a null username gives 0.
        return username == null ? 0 : username.hashCode();
    }

    @Override
    public String toString() {
        // Leaves the password out; each group prints through Group.toString.
        return "User{id=" + id + ", username='" + username + "', enabled=" + enabled + ", groups=" + groups + "}";
    }
}
