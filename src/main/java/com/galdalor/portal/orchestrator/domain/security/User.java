/*
 * Models a user built from portal server groups and roles. The constructor derives approval and
 * publish group lists by keeping only those portal groups that also appear in the configured
 * approval or publish groups. isApprover and isPublisher just test those derived lists for
 * emptiness, and equality depends on the username alone.
 */
package com.galdalor.portal.orchestrator.domain.security;

import com.galdalor.portal.orchestrator.domain.configuration.ApprovalGroups;
import com.galdalor.portal.orchestrator.domain.configuration.PublishGroups;

import java.util.LinkedList;
import java.util.List;

public class User {

    private String username;
    /**
     * The group and role lists are stored and returned exactly as passed, so the caller and this
     * object share them.
     */
    private final List<String> portalserverGroups;
    private final List<String> portalserverRoles;
    private List<String> orchestratorApprovalGroups;
    private List<String> orchestratorPublishGroups;

    public User(String pUsername, List<String> pGroups, List<String> pRoles, ApprovalGroups pApprovalGroups,
                PublishGroups pPublishGroups) {

        this.username = pUsername;

        this.portalserverGroups = pGroups;
        this.portalserverRoles = pRoles;

        // retainAll narrows only this copy, keeping the user's order and duplicates; for example,
        // groups [a, b, c] with approval groups [b, x] give [b]. A null pGroups throws here.
        this.orchestratorApprovalGroups = new LinkedList<String>(portalserverGroups);
        orchestratorApprovalGroups.retainAll(pApprovalGroups.getObjects());

        this.orchestratorPublishGroups = new LinkedList<String>(portalserverGroups);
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
        return portalserverRoles.contains("ROLE_ADMIN") || portalserverRoles.contains("ROLE_ADMIN");
    }

    public final boolean isApprover() {
        // This is true when at least one portal group matched a configured approval group, or when
        // a group was added later through addApprovalGroup.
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
        this.orchestratorApprovalGroups.add(pApprovalGroup);
    }

    protected void addPublishGroup(String pPublishGroup) {
        this.orchestratorPublishGroups.add(pPublishGroup);
    }

    @Override
    public String toString() {
        return username + ": groups=" + portalserverGroups + ", roles=" + portalserverRoles + ", hasAdminRole="
                + hasAdminRole() + ", isApprover=" + isApprover() + ", isPublisher=" + isPublisher()
                + ", approvalGroups=" + orchestratorApprovalGroups + ", publishGroups=" + orchestratorPublishGroups;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if ( o == null || getClass() != o.getClass()) return false;

        User user = (User) o;

        // Two users with the same username are equal whatever their groups or roles, and two null
        // usernames count as equal; hashCode below matches this rule.
        if (username != null ? !username.equals(user.username) : user.username != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return username != null ? username.hashCode() : 0;
    }
}
