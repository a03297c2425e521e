/*
 * Walks one user through the life of groups and memberships over the REST API, as the
 * administrator. The scenario creates groups and rejects a duplicate, requires a group on a new
 * user, and adds memberships from both the group side and the user side. It then updates a group,
 * removes a membership and deletes the user. Later steps depend on the state the earlier ones
 * leave, so the order of the requests matters.
 */
package com.galdalor.portal.foundation.presentation.controller;

import org.junit.Test;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.xpath;

/**
 * Users and groups with their members.
 */
public class PortalServerUsersTest extends PortalServerWebTestSupport {

    @Test
    public void usersJoinAndLeaveGroups() throws Exception {
        String readers = unique("readers");
        String writers = unique("writers");
        String editors = unique("editors");
        String ann = unique("ann");
        send("POST", "/groups", "<group><name>" + readers + "</name><role>USER</role></group>").andExpect(status().isCreated());
        send("POST", "/groups", "<group><name>" + writers + "</name><role>USER</role></group>").andExpect(status().isCreated());
        // editors gets role MANAGER, unlike the other two, so that adding it to ann can be
        // refused.
        send("POST", "/groups", "<group><name>" + editors + "</name><role>MANAGER</role></group>").andExpect(status().isCreated());
        // Posting a group name that already exists answers 409.
        send("POST", "/groups", "<group><name>" + readers + "</name><role>USER</role></group>").andExpect(status().isConflict());

        // A user without any group is refused with 400.
        send("POST", "/users", "<user><username>" + ann + "</username><password>secret</password><enabled>true</enabled>"
                + "</user>").andExpect(status().isBadRequest());
        send("POST", "/users", "<user><username>" + ann + "</username><password>secret</password><enabled>true</enabled>"
                + "<groups><group><name>" + readers + "</name></group></groups></user>").andExpect(status().isCreated());
        // Membership added from the group side; any 2xx status is accepted here.
        send("POST", "/groups/" + writers + "/users", "<users><user><username>" + ann + "</username></user></users>")
                .andExpect(status().is2xxSuccessful());
        // a user's groups must share one role
        send("POST", "/users/" + ann + "/groups", "<groups><group><name>" + editors + "</name></group></groups>")
                .andExpect(status().isBadRequest());

        // ann now belongs to both readers and writers.
        send("GET", "/users/" + ann + "/groups", null)
                .andExpect(content().string(containsString("<name>" + writers + "</name>")));
        send("GET", "/groups/" + readers + "/users", null)
                .andExpect(content().string(containsString("<username>" + ann + "</username>")));
        send("PUT", "/groups/" + readers, "<group><name>" + readers + "</name><description>All readers</description>"
                + "<role>USER</role></group>").andExpect(status().isNoContent());
        send("GET", "/groups/" + readers, null).andExpect(xpath("/group/description").string("All readers"));
        // a change without the name keeps it
        send("PUT", "/groups/" + readers, "<group><description>Readers</description></group>")
                .andExpect(status().isNoContent());
        send("GET", "/groups/" + readers, null).andExpect(xpath("/group/description").string("Readers"));

        // Removing ann from readers leaves her in writers, so her user record stays.
        send("DELETE", "/groups/" + readers + "/users/" + ann, null).andExpect(status().isNoContent());
        send("GET", "/groups/" + readers + "/users", null)
                .andExpect(content().string(not(containsString("<username>" + ann + "</username>"))));
        send("DELETE", "/users/" + ann, null).andExpect(status().isNoContent());
        // Once deleted, the user answers 404.
        send("GET", "/users/" + ann, null).andExpect(status().isNotFound());
    }
}
