/*
 * Builds a separate copy of a user. Scalar fields are copied and the last-login date is cloned.
 * Groups and property definitions are rebuilt as new objects by two private helpers, so changing
 * the copy's lists, maps or dates leaves the original untouched. Fields not set here keep the
 * defaults of a new User.
 */
package com.galdalor.portal.foundation.business.service.helper.impl;

import com.galdalor.portal.foundation.business.service.helper.UserHelper;
import com.galdalor.portal.foundation.domain.conceptual.UserPropertyDefinition;
import com.galdalor.portal.foundation.domain.model.Group;
import com.galdalor.portal.foundation.domain.model.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * 
 * <p>
 * Customization of the {@link UserHelper} interface. See the interface for javadoc.
 * </p>
 *
 */
@Service("userHelper")
public class UserHelperImpl implements UserHelper {

    /**
     * {@inheritDoc}
     */
    @Override
    public User cloneMerge(final User user) {

        final User newInstance = new User();

        // The id is copied as is, so the copy names the same user as the original.
        newInstance.setId(user.getId());
        newInstance.setUsername(user.getUsername());
        newInstance.setPassword(user.getPassword());
        newInstance.setEnabled(user.isEnabled());
        if (user.getLastLoggedIn() != null) {
            // Date is mutable, so the copy gets its own instance; a null last-login date stays
            // null on the copy.
            newInstance.setLastLoggedIn((Date) user.getLastLoggedIn().clone());
        }

        // The groups list and the property map must not be null, since both helpers read their
        // size before iterating.
        final List<Group> newGroups = cloneGroups(user.getGroups());

        newInstance.setGroups(newGroups);

        final Map<String, UserPropertyDefinition> propertyDefinitions = user.getPropertyDefinitions();

        final Map<String, UserPropertyDefinition> newPropertyDefinitions = cloneProperties(propertyDefinitions);

        newInstance.setPropertyDefinitions(newPropertyDefinitions);

        return newInstance;
    }

    private Map<String, UserPropertyDefinition> cloneProperties(
        final Map<String, UserPropertyDefinition> propertyDefinitions) {
        final Map<String, UserPropertyDefinition> newPropertyDefinitions = new HashMap<>(propertyDefinitions.size());

        for (final Map.Entry<String, UserPropertyDefinition> entry : propertyDefinitions.entrySet()) {
            final UserPropertyDefinition propertyDefinition = entry.getValue();
            // Each definition is rebuilt from its name and value. The label, view hint, item name,
            // read-only flag and manageable flag are then copied onto it.
            final UserPropertyDefinition clonedPropertyDefinition = new UserPropertyDefinition(
                propertyDefinition.getName(), propertyDefinition.getValue());
            clonedPropertyDefinition.setLabel(propertyDefinition.getLabel());
            clonedPropertyDefinition.setViewHint(propertyDefinition.getViewHint());
            clonedPropertyDefinition.setItemName(propertyDefinition.getItemName());
            clonedPropertyDefinition.setReadonly(propertyDefinition.getReadonly());
            clonedPropertyDefinition.setManageable(propertyDefinition.getManageable());

            // The original map key is reused, so a key that differs from the property's name is
            // kept unchanged.
            newPropertyDefinitions.put(entry.getKey(), clonedPropertyDefinition);
        }
        return newPropertyDefinitions;
    }

    private List<Group> cloneGroups(final List<Group> groups) {
        final List<Group> newGroups = new ArrayList<>(groups.size());
        for (final Group group : groups) {
            // Only the name, description, role and deleted flag are set on the new group. The
            // deletion timestamp is cloned only when present.
            final Group newGroup = new Group();
            newGroup.setName(group.getName());
            newGroup.setDescription(group.getDescription());
            newGroup.setRole(group.getRole());
            newGroup.setDeleted(group.getDeleted());
            if (group.getDeletedTimeStamp() != null) {
                newGroup.setDeletedTimeStamp((Date) group.getDeletedTimeStamp().clone());
            }
            newGroups.add(newGroup);
        }
        return newGroups;
    }
}
