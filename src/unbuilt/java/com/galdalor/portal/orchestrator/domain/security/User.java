/*
 * Holds a portal server user's name, groups and roles, and derives from them which configured
 * approval and publish groups the user belongs to. The constructor computes those two lists as
 * intersections, and isApprover and isPublisher test only whether they are empty. Equality and
 * hash code depend on the username alone.
 */
package com.galdalor.portal.orchestrator.domain.security;

import com.galdalor.portal.orchestrator.domain.configuration.ApprovalGroups;
import com.galdalor.portal.orchestrator.domain.configuration.PublishGroups;

import java.util.LinkedList;
import java.util.List;

public class User {

    private String username;
    private final List<String> portalserverGroups;
    private final List<String> portalserverRoles;
    private List<String> orchestratorApprovalGroups;
    private List<String> orchestratorPublishGroups;

    public User(String pUsername, List<String> pGroups, List<String> pRoles, ApprovalGroups pApprovalGroups,
            PublishGroups pPublishGroups) {
        username = pUsername;
        // The given group and role lists are stored as passed, not copied, so getGroups and
        // getRoles return the caller's lists.
        portalserverGroups = pGroups;
        portalserverRoles = pRoles;
        // A fresh copy is trimmed with retainAll, leaving the caller's group list untouched. For
        // example, groups [editors, reviewers] and approval groups [reviewers, leads] leave
        // [reviewers], and order and duplicates follow the user's groups.
        orchestratorApprovalGroups = new LinkedList<>(portalserverGroups);
        orchestratorApprovalGroups.retainAll(pApprovalGroups.getObjects());
        // Same intersection against the configured publish groups; no overlap leaves an empty
        // list, and isPublisher then returns false.
        orchestratorPublishGroups = new LinkedList<>(portalserverGroups);
        orchestratorPublishGroups.retainAll(pPublishGroups.getObjects());
    }

    public String getUsername() {
        return username;
    }

    protected void setUsername(String pUsername) {
        this.username = pUsername;
    }

    public List<String> getGroups() {
        return portalserverGroups;
    }

    public List<String> getRoles() {
        return portalserverRoles;
    }

    public final boolean hasAdminRole() {
        // Only these two exact spellings count, so "Role_Admin" would not grant admin.
        return portalserverRoles.contains("role_admin")
                || portalserverRoles.contains("ROLE_ADMIN");
    }

    public final boolean isApprover() {
        // True as soon as one of the user's groups is a configured approval group.
        return !orchestratorApprovalGroups.isEmpty();
    }

    public final boolean isPublisher() {
        return !orchestratorPublishGroups.isEmpty();
    }

    protected void setApprovalGroups(ApprovalGroups pApprovalGroups) {
        this.orchestratorApprovalGroups = pApprovalGroups;
    }

    protected void setPublishGroups(PublishGroups pPublishGroups) {
        this.orchestratorPublishGroups = pPublishGroups;
    }

    protected void addApprovalGroup(String pApprovalGroup) {
        orchestratorApprovalGroups.add(pApprovalGroup);
    }

    protected void addPublishGroup(String pPublishGroup) {
        orchestratorPublishGroups.add(pPublishGroup);
    }

    @Override
    public String toString() {
        // Calls the three role and group checks, so it reflects the current group lists.
        return username + ": " + "groups=" + portalserverGroups + ", roles=" + portalserverRoles + ", hasAdminRole="
                + hasAdminRole() + ", isApprover=" + isApprover() + ", isPublisher=" + isPublisher()
                + ", approvalGroups=" + orchestratorApprovalGroups + ", publishGroups=" + orchestratorPublishGroups;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        User user = (User) o;

        // Only the username is compared; two users with the same name but different groups are
        // equal, which matches hashCode.
        if (username != null ? !username.equals(user.username) : user.username != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return username != null ? username.hashCode() : 0;
    }
}
