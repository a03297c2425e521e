/*
 * Builds each manager add-on controller standalone through TagControllerTest.standalone, with
 * every business dependency replaced by the one shared Recorder obtained through business.as(...).
 * Each test performs a request with MockMvc and then reads from the recorder which method was
 * called and with which arguments, or checks that nothing was called. Where a business call's
 * result matters, it is set on business.result before the request.
 */
package com.galdalor.portal.foundation.presentation.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.galdalor.portal.foundation.business.process.CustomLinkBusinessProcess;
import com.galdalor.portal.foundation.business.process.CustomPageBusinessProcess;
import com.galdalor.portal.foundation.business.process.ItemIconUpdater;
import com.galdalor.portal.foundation.business.process.PageBusinessProcess;
import com.galdalor.portal.foundation.business.process.VersionBusinessProcess;
import com.galdalor.portal.foundation.business.service.ItemBusinessService;
import com.galdalor.portal.foundation.business.service.LinkedItemBusinessProcess;
import com.galdalor.portal.foundation.business.service.StructuredContentBusinessService;
import com.galdalor.portal.foundation.presentation.controller.TagControllerTest.Recorder;
import com.galdalor.portal.manager.solr.model.ContentReferenceCount;
import com.galdalor.portal.manager.solr.service.SolrSearchService;

import java.util.Collections;

import org.hamcrest.CoreMatchers;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Each manager add-on maps its request onto the business call with the right arguments.
 */
public class ManagerAddOnControllersTest {

    /**
     * JUnit builds a new test instance for each test method, so each test starts with an empty
     * recorder.
     */
    private final Recorder business = new Recorder();

    @Test
    public void linkedItemChildIsDeletedByLinkedItemAndChildUuid() throws Exception {
        // The path variables L1 and C1 must arrive as the two arguments, in that order.
        TagControllerTest.standalone(new LinkedItemController(business.as(LinkedItemBusinessProcess.class),
                new Jaxb2Marshaller(), null))
                .perform(delete("/portals/p1/linkeditems/L1/children/C1")).andExpect(status().isOk());

        assertEquals("deleteChild", business.method);
        assertArrayEquals(new Object[] {"L1", "C1"}, business.args);
    }

    @Test
    public void contentVersionRestoreDefaultsToTheSharedContentRepository() throws Exception {
        // The request gives only objectId. The expected first argument "contentRepository" shows
        // that the controller fills in the repository name itself.
        TagControllerTest.standalone(new VersionController(null, null, null,
                business.as(VersionBusinessProcess.class)))
                .perform(post("/contentversions/restore").param("objectId", "doc-7"))
                .andExpect(status().isNoContent());

        assertEquals("restorePreviousContent", business.method);
        assertArrayEquals(new Object[] {"contentRepository", "doc-7"}, business.args);
    }

    @Test
    public void contentSearchCountsReferencesOnlyForTheUsesShortcut() throws Exception {
        SearchController controller = new SearchController(null, null, null, null);
        // The search service is set by field name after construction; the four constructor
        // arguments are all null.
        ReflectionTestUtils.setField(controller, "solrSearchService", business.as(SolrSearchService.class));
        ContentReferenceCount count = new ContentReferenceCount();
        count.setRepositoryId("repo-1");
        count.setCount(2);
        // The list given back for the references query; the JSON must show repositoryId under the
        // key "uuid" and the count as 2.
        business.result = Collections.singletonList(count);

        // For "uses: doc-7" only "doc-7", without the prefix and space, reaches the service.
        TagControllerTest.standalone(controller).perform(get("/content/search").param("query", "uses: doc-7"))
                .andExpect(status().isOk())
                .andExpect(content().string(CoreMatchers.containsString("\"uuid\":\"repo-1\"")))
                .andExpect(content().string(CoreMatchers.containsString("\"count\":2")));
        assertArrayEquals(new Object[] {"doc-7"}, business.args);

        // Without the prefix the reply is an empty JSON array and the recorder still holds one
        // call, so the service is asked only for the shortcut.
        TagControllerTest.standalone(controller).perform(get("/content/search").param("query", "doc-7"))
                .andExpect(content().string("[]"));
        assertEquals(1, business.methods.size());
    }

    @Test
    public void pageConversionToTargetingNamesTheTargetingChild() throws Exception {
        TagControllerTest.standalone(new CustomPageController(business.as(ItemBusinessService.class),
                business.as(CustomPageBusinessProcess.class), null, business.as(PageBusinessProcess.class), null,
                business.as(ItemIconUpdater.class)))
                .perform(put("/portals/p1/converttotargeting/home").param("targetingchild", "tc1"))
                .andExpect(status().isNoContent());

        assertEquals("convertToTargetingPage", business.method);
        // The arguments are the portal, the page from the path and the targetingchild parameter,
        // in that order.
        assertArrayEquals(new Object[] {"p1", "home", "tc1"}, business.args);
    }

    @Test
    public void structuredContentInstanceNeedsItsNameBeforeItIsStored() throws Exception {
        StructuredContentController controller = new StructuredContentController(null, null,
                business.as(StructuredContentBusinessService.class));
        // The %s at the end of the JSON object adds nothing on the first request and an
        // instanceName on the second.
        String body = "{\"cmisFolderObjectId\":\"f1\",\"structuredContentType\":\"article\","
                + "\"instanceData\":{\"title\":\"Hello\"}%s}";

        // A body without instanceName gets 400 with the field named in the message, and the empty
        // call list shows the check runs before any business call.
        TagControllerTest.standalone(controller).perform(post("/structuredcontent/repositories/r1/instances")
                .contentType(MediaType.APPLICATION_JSON).content(String.format(body, "")))
                .andExpect(status().isBadRequest())
                .andExpect(content().string(CoreMatchers.containsString("instanceName")));
        assertTrue(business.methods.isEmpty());

        TagControllerTest.standalone(controller).perform(post("/structuredcontent/repositories/r1/instances")
                .contentType(MediaType.APPLICATION_JSON).content(String.format(body, ",\"instanceName\":\"hello\"")))
                .andExpect(status().isNoContent());
        assertEquals("createStructuredContentInstance", business.method);
        // The instance data arrives as a JSON value that is compared by its text; the other
        // arguments are compared in order, with null first.
        assertEquals("{\"title\":\"Hello\"}", business.args[1].toString());
        assertArrayEquals(new Object[] {null, "r1", "f1", "article", "hello"}, new Object[] {business.args[0],
            business.args[2], business.args[3], business.args[4], business.args[5]});
    }
}
