package com.galdalor.portal.contentservices.web;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.web.context.WebApplicationContext;

@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextHierarchy({
    @ContextConfiguration(locations = "classpath:spring/contentservices/contentservices-context.xml", initializers = InMemoryContentServicesInitializer.class),
    @ContextConfiguration(locations = "classpath:spring/contentservices/servlet/admin-servlet.xml")})
public class SmokeTest {
    @Autowired WebApplicationContext wac;
    @Test public void loads() { System.out.println("BEANS " + java.util.Arrays.toString(wac.getBeanDefinitionNames())); }
}
