/*
 * Checks that the type definition service, from the Spring test repository context, turns model
 * descriptors into CMIS type definitions. The first test fetches one model type by its prefixed id
 * and checks its base type, its parent, its own and inherited properties and its versionability.
 * The second test reloads the descriptors and then checks the type tree below cmis:document. Both
 * tests use the same autowired service, so the second test only passes if loading again leaves
 * each model type in the tree once.
 */
package com.galdalor.portal.contentservices.repository.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galdalor.portal.contentservices.model.ObjectTypeDefinition;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.chemistry.opencmis.commons.definitions.TypeDefinitionContainer;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * Type definitions read from the model descriptors: prefixed ids, inherited property definitions,
 * the type tree, and no duplicates when the descriptors are read again.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:contentservices/test-repository-context.xml")
public class ObjectTypeDefinitionServiceTest {

    @Autowired
    private ObjectTypeDefinitionService typeDefinitionService;

    @Test
    public void typeFromModelInheritsThePropertiesOfItsParent() {
        ObjectTypeDefinition article = typeDefinitionService.getDetailedTypeDefinition("test:article");

        assertEquals(BaseTypeId.CMIS_DOCUMENT, article.getBaseTypeId());
        assertEquals("cmis:document", article.getParentTypeId());
        assertTrue(article.getPropertyDefinitions().containsKey("test:title"));
        // cmis:name is a property of the cmis:document parent, so finding it on the child shows
        // that the parent's property definitions are merged into the model type.
        assertTrue(article.getPropertyDefinitions().containsKey("cmis:name"));
        assertTrue(article.isVersionable());
        // The same type asked for without its prefix gives null, so lookups match only the full
        // prefixed id.
        assertNull(typeDefinitionService.getObjectTypeDefinition("article"));
    }

    @Test
    public void typeTreeHoldsTheModelTypesOnceAfterReloading() throws Exception {
        // The descriptors are loaded once more before the tree is read, so the assertions below
        // fail if reloading adds the model types a second time.
        typeDefinitionService.loadObjectTypeDefinitions();

        List<String> children = new ArrayList<>();
        // Collects the ids of the types returned below cmis:document for depth one.
        for (TypeDefinitionContainer child : typeDefinitionService.getTypeDescendants(BigInteger.ONE, "cmis:document", false)) {
            children.add(child.getTypeDefinition().getId());
        }
        // Sorting makes the comparison independent of the order in which the service returns the
        // children.
        Collections.sort(children);
        assertEquals(List.of("bb:resourcebundle", "bb:resourcebundlerequest", "test:article"), children);
        // The number of root types is checked too, so reloading must not add roots either.
        assertEquals(4, typeDefinitionService.getRootTypes().size());
    }
}
