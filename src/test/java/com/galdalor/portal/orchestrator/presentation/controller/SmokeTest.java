package com.galdalor.portal.orchestrator.presentation.controller;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultHandlers.print;

import com.galdalor.portal.orchestrator.domain.configuration.BackbaseContextInitializer;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextHierarchy({
    @ContextConfiguration(locations = "classpath:spring/orchestrator/orchestrator-context.xml", initializers = BackbaseContextInitializer.class),
    @ContextConfiguration(locations = "classpath:spring/orchestrator/orchestrator-servlet.xml")})
public class SmokeTest {
    @BeforeClass
    public static void jndi() throws Exception {
        SimpleNamingContextBuilder builder = SimpleNamingContextBuilder.emptyActivatedContextBuilder();
        builder.bind("java:comp/env/backbase/config", "com/galdalor/portal/orchestrator/orchestrator-test.properties");
    }
    @Autowired WebApplicationContext wac;
    @Test public void t() throws Exception {
        MockMvc mvc = MockMvcBuilders.webAppContextSetup(wac).build();
        mvc.perform(get("/publishchains")).andDo(print());
        mvc.perform(get("/configuration")).andDo(print());
        mvc.perform(get("/nodes")).andDo(print());
        mvc.perform(get("/health")).andDo(print());
    }
}
