/*
 * Builds a repository from a definition through the RepositoryFactory, fills it through the CMIS
 * service, exports it to bytes, deletes it, imports the bytes again and reads the result back
 * through CMIS. The deletion is proved by expecting CmisObjectNotFoundException before the import,
 * so the later assertions can pass only if the import recreated the repository. Objects are looked
 * up by path after the import, so the folder hierarchy is checked along with the name, id, type,
 * custom property and content of the one document.
 */
package com.galdalor.portal.contentservices.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.galdalor.portal.commons.api.content.jaxb.repository.CmisRepositoriesType;
import com.galdalor.portal.commons.api.content.jaxb.repository.CmisRepositoryType;
import com.galdalor.portal.contentservices.business.exporter.ExportService;
import com.galdalor.portal.contentservices.business.importer.ImportService;
import com.galdalor.portal.contentservices.repository.protocol.cmis.RepositoryFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ContentStreamImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertiesImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyIdImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyStringImpl;
import org.apache.chemistry.opencmis.commons.server.CmisService;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * A repository exported to a content bundle and imported again after it was deleted comes back
 * with its definition, folders, documents, properties and content.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:contentservices/test-repository-context.xml")
public class RepositoryExportImportTest {

    /**
     * Repository id shared by the creation, export, deletion and import steps, so every call
     * addresses the same repository.
     */
    private static final String REPOSITORY = "archive";

    /**
     * The qualifier selects the CmisService bean by the name cmisRepositoryService.
     */
    @Autowired
    @Qualifier("cmisRepositoryService")
    private CmisService cmis;

    @Autowired
    private RepositoryFactory repositoryFactory;

    @Autowired
    private ExportService exportService;

    @Autowired
    private ImportService importService;

    @Test
    public void deletedRepositoryIsRestoredFromItsExport() throws Exception {
        // A minimal definition with an id, display name and description; the name is what the
        // first assertion after the import checks.
        CmisRepositoryType definition = new CmisRepositoryType();
        definition.setRepositoryId(REPOSITORY);
        definition.setName("Archive");
        definition.setDescription("Exported and imported");
        CmisRepositoriesType repositories = new CmisRepositoriesType();
        repositories.addRepository(definition);
        repositoryFactory.createRepositoryFromCmisRepositoriesType(repositories);

        // The root folder id comes from the repository info, because creating an object needs the
        // id of its parent.
        String rootId = cmis.getRepositoryInfo(REPOSITORY, null).getRootFolderId();
        PropertiesImpl folder = properties("reports", "cmis:folder");
        String folderId = cmis.createFolder(REPOSITORY, folder, rootId, null, null, null, null);
        // A document of type test:article with a test:title property, so the round trip covers a
        // non-default type and a custom property.
        PropertiesImpl article = properties("q1.txt", "test:article");
        article.addProperty(new PropertyStringImpl("test:title", "First quarter"));
        // The stream length is the UTF-8 byte count of the text: 7 for "figures".
        byte[] text = "figures".getBytes(StandardCharsets.UTF_8);
        String articleId = cmis.createDocument(REPOSITORY, article, folderId,
                new ContentStreamImpl("q1.txt", BigInteger.valueOf(text.length), "text/plain", new ByteArrayInputStream(text)),
                VersioningState.MAJOR, null, null, null, null);

        // The whole bundle is held in memory as bytes, so it outlives the deletion of the
        // repository.
        byte[] bundle = exportService.exportRepository(REPOSITORY);
        repositoryFactory.deleteRepository(REPOSITORY);
        try {
            cmis.getRepositoryInfo(REPOSITORY, null);
            fail("the repository is still there");
        } catch (CmisObjectNotFoundException expected) {
            // deleted
        }

        // The bundle is read from a fresh stream over the exported bytes, under the root path "/",
        // into the same repository id it was exported from.
        importService.importStreamTransactional(new ByteArrayInputStream(bundle), "/", true, false, REPOSITORY, true);

        assertEquals("Archive", cmis.getRepositoryInfo(REPOSITORY, null).getName());
        // Looked up by path rather than by id, so the check also covers the restored folder.
        ObjectData restored = cmis.getObjectByPath(REPOSITORY, "/reports/q1.txt", null, false, null, null, false, false, null);
        // Equal ids show that the import keeps the exported object ids instead of issuing new
        // ones.
        assertEquals(articleId, restored.getId());
        assertEquals("test:article", restored.getProperties().getProperties().get(PropertyIds.OBJECT_TYPE_ID).getFirstValue());
        assertEquals("First quarter", restored.getProperties().getProperties().get("test:title").getFirstValue());
        // try-with-resources closes the content stream once the text has been read.
        try (InputStream content = cmis.getContentStream(REPOSITORY, articleId, null, null, null, null).getStream()) {
            assertEquals("figures", IOUtils.toString(content, StandardCharsets.UTF_8));
        }
    }

    /**
     * The two properties needed to create any CMIS object: its name and its type id.
     */
    private static PropertiesImpl properties(String name, String type) {
        PropertiesImpl properties = new PropertiesImpl();
        properties.addProperty(new PropertyStringImpl(PropertyIds.NAME, name));
        properties.addProperty(new PropertyIdImpl(PropertyIds.OBJECT_TYPE_ID, type));
        return properties;
    }
}
