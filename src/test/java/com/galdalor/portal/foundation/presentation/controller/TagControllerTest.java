/*
 * Unit-tests TagController in a standalone MockMvc with GlobalExceptionHandler as its advice. The
 * business service is a dynamic proxy backed by Recorder, which keeps the last call's method name
 * and arguments and then returns result or throws failure. A map of settings gives the controller
 * its default offset, default page size and page size cap. Each test sets result or failure, sends
 * a request, and checks the status and the recorded arguments to see the filter and sorter the
 * controller built from the f, s and ps parameters.
 */
package com.galdalor.portal.foundation.presentation.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.galdalor.portal.commons.configuration.BackbaseConfiguration;
import com.galdalor.portal.foundation.business.service.TagBusinessService;
import com.galdalor.portal.foundation.commons.exceptions.TagNotFoundException;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.domain.model.FieldFilterDefinition;
import com.galdalor.portal.foundation.domain.model.Filter;
import com.galdalor.portal.foundation.domain.model.FilterDefinition.ComparisonParameter;
import com.galdalor.portal.foundation.domain.model.Sorter;
import com.galdalor.portal.foundation.domain.model.SorterDefinition.SortingParameter;
import com.galdalor.portal.foundation.domain.model.Tags;
import com.galdalor.portal.foundation.presentation.resolvers.CustomHandlerExceptionResolver;
import com.galdalor.portal.foundation.presentation.resolvers.GlobalExceptionHandler;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.MapConfiguration;
import org.hamcrest.CoreMatchers;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.servlet.i18n.AcceptHeaderLocaleResolver;

/**
 * The foundation controllers turn the "f", "s" and paging parameters into the filter and sorter of the business
 * call, and GlobalExceptionHandler maps the failures to HTTP statuses.
 */
public class TagControllerTest {

    /**
     * A new instance per test, since JUnit creates one test object per test method.
     */
    private final Recorder tagService = new Recorder();

    private MockMvc mockMvc;

    @Before
    public void setUp() throws Exception {
        // Default offset 0, default page size 10, and a cap of 50 on any requested page size.
        Map<String, Object> settings = new HashMap<>();
        settings.put("foundation.tagController.getTags.offset.default", "0");
        settings.put("foundation.tagController.getTags.pageSize.default", "10");
        settings.put("foundation.tagController.getTags.pageSize.maxResultSize", "50");
        ApplicationConfiguration configuration = new ApplicationConfiguration(null);
        configuration.addConfiguration(new BackbaseConfiguration(new MapConfiguration(settings)));
        mockMvc = standalone(new TagController(tagService.as(TagBusinessService.class), marshaller(Tags.class),
                configuration));
    }

    @Test
    public void getTagsPassesFilterSorterAndCappedPageSize() throws Exception {
        tagService.result = new Tags();

        // "name(eq)news" gives field, comparison and value; "name(dsc)" gives a descending sort;
        // ps=100 exceeds the cap.
        mockMvc.perform(get("/portals/p1/tags").param("f", "name(eq)news").param("s", "name(dsc)")
                .param("ps", "100"))
                .andExpect(status().isOk());

        assertEquals("get", tagService.method);
        // The recorded get call takes the portal name, the sorter and the filter, in that order.
        assertEquals("p1", tagService.args[0]);
        Sorter sorter = (Sorter) tagService.args[1];
        assertEquals(SortingParameter.DESC, sorter.getSorterDefinitions().get(0).getSortingParameter());
        Filter filter = (Filter) tagService.args[2];
        // The requested 100 is cut down to the cap of 50.
        assertEquals(Integer.valueOf(50), filter.getPageSize());
        FieldFilterDefinition<?> definition = filter.getFieldFilterDefinitions().iterator().next();
        assertArrayEquals(new Object[] {"name", ComparisonParameter.EQUALS, "news"}, new Object[] {
            definition.getFieldName(), definition.getComparisonParameter(), definition.getValueToCompare()});
    }

    @Test
    public void failuresAreMappedToStatusCodes() throws Exception {
        // Every call to the service now throws this exception, which the advice maps to 404 with
        // its message in the body.
        tagService.failure = new TagNotFoundException("Tag news not found");
        mockMvc.perform(delete("/portals/p1/tags/news"))
                .andExpect(status().isNotFound())
                .andExpect(content().string(CoreMatchers.containsString("Tag news not found")));
        // The arguments are recorded before the failure is thrown, so they can be checked here;
        // the third one, "regular", is supplied by the controller.
        assertArrayEquals(new Object[] {"p1", "news", "regular"}, tagService.args);

        // An f value with no "(op)value" part is answered 400.
        mockMvc.perform(get("/portals/p1/tags").param("f", "name"))
                .andExpect(status().isBadRequest());
    }

    static MockMvc standalone(Object controller) {
        // Standalone setup wires only the given controller and this advice, with no application
        // context.
        return MockMvcBuilders.standaloneSetup(controller)
                .setControllerAdvice(new GlobalExceptionHandler(new AcceptHeaderLocaleResolver(),
                        new ReloadableResourceBundleMessageSource(), new CustomHandlerExceptionResolver()))
                .build();
    }

    static Jaxb2Marshaller marshaller(Class<?>... classes) throws Exception {
        Jaxb2Marshaller marshaller = new Jaxb2Marshaller();
        marshaller.setClassesToBeBound(classes);
        // Outside a Spring container afterPropertiesSet has to be called by hand; it builds the
        // JAXB context for the given classes.
        marshaller.afterPropertiesSet();
        return marshaller;
    }

    /**
     * Stands in for a business interface: records the last call and answers with result or failure.
     */
    static final class Recorder implements InvocationHandler {
        /**
         * methods keeps every call's name in order, while method and args hold only the most
         * recent call.
         */
        final List<String> methods = new ArrayList<>();
        String method;
        Object[] args;
        Object result;
        Throwable failure;

        <T> T as(Class<T> type) {
            // The proxy implements only the given interface and routes each of its calls to
            // invoke.
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, this));
        }

        @Override
        public Object invoke(Object proxy, Method pMethod, Object[] pArgs) throws Throwable {
            // Object methods such as toString, equals and hashCode are run on the recorder itself
            // and are not recorded, so they do not overwrite method and args.
            if (pMethod.getDeclaringClass() == Object.class) {
                return pMethod.invoke(this, pArgs);
            }
            method = pMethod.getName();
            methods.add(method);
            args = pArgs;
            if (failure != null) {
                throw failure;
            }
            // result is returned as it is; a null result for a method with a primitive return type
            // makes the proxy throw NullPointerException.
            return result;
        }
    }
}
