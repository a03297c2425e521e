/*
 * Drives the CMIS repository service of the web app's Spring context hierarchy through the whole
 * resource bundle flow. The test builds a zip in memory and stores it as a bb:resourcebundle under
 * /Resource Bundles. It then reads the unpacked file back by its path under /contextRoot. Next it
 * marshals a ResourceBundleRequest to XML, stores it under /Resource Bundle Requests and reads the
 * request's first rendition as a zip of the named resources. It ends by checking that each of the
 * two folders refuses the wrong type. The create helper resolves a folder by path and stores a
 * document in it, and text and entries read the returned streams.
 */
package com.galdalor.portal.contentservices.trade.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galdalor.portal.commons.api.trade.FilePath;
import com.galdalor.portal.commons.api.trade.FolderPath;
import com.galdalor.portal.commons.api.trade.ResourceBundleRequest;
import com.galdalor.portal.contentservices.InMemoryContentServicesInitializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.bind.JAXBContext;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.RenditionData;
import org.apache.chemistry.opencmis.commons.enums.IncludeRelationships;
import org.apache.chemistry.opencmis.commons.exceptions.CmisConstraintException;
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
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;

/**
 * The resource bundles of the portal's package imports in the content services as the web app wires them: the
 * resource repository starts with the bundle folders, a bundle stored in /Resource Bundles is unpacked under
 * /contextRoot, a bundle request is answered by a zip of the resources it names, and each folder takes only its type.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextHierarchy({
    // The root context loads the content services with the in-memory initializer, and the admin
    // servlet context is its child in the hierarchy.
    @ContextConfiguration(name = "root", locations = "classpath:spring/contentservices/contentservices-context.xml",
            initializers = InMemoryContentServicesInitializer.class),
    @ContextConfiguration(name = "admin", locations = "classpath:spring/contentservices/servlet/admin-servlet.xml")})
public class ResourceBundlesTest {

    // Repository id passed to every CMIS call in this test.
    private static final String REPOSITORY = "resourceRepository";

    // The qualifier picks the bean named cmisRepositoryService as the CMIS entry point for all
    // calls.
    @Autowired
    @Qualifier("cmisRepositoryService")
    private CmisService cmis;

    @Test
    public void bundlesAreUnpackedUnderTheContextRootAndZippedBackOnRequest() throws Exception {
        ByteArrayOutputStream bundle = new ByteArrayOutputStream();
        // The try-with-resources block closes the ZipOutputStream before toByteArray is called,
        // which writes the central directory; without that the bytes would not be a complete
        // archive.
        try (ZipOutputStream zip = new ZipOutputStream(bundle)) {
            // A directory entry, marked by the trailing slash and carrying no data, placed ahead
            // of the file inside it.
            zip.putNextEntry(new ZipEntry("static/widgets/[BBHOST]/hello/"));
            zip.putNextEntry(new ZipEntry("static/widgets/[BBHOST]/hello/index.html"));
            // These bytes go into the index.html entry, which is the entry still open;
            // putNextEntry closed the directory entry before it.
            zip.write("<p>hello</p>".getBytes(StandardCharsets.UTF_8));
        }
        // No separate unpack call is made: the lookup right after create expects the unpacked file
        // to exist already.
        create("hello.zip", "bb:resourcebundle", "/Resource Bundles", bundle.toByteArray());

        // The entry path inside the zip reappears unchanged below /contextRoot, including the
        // [BBHOST] segment.
        String unpacked = cmis.getObjectByPath(REPOSITORY, "/contextRoot/static/widgets/[BBHOST]/hello/index.html",
                null, false, IncludeRelationships.NONE, null, false, false, null).getId();
        // The content read back as UTF-8 must equal the bytes written into the zip entry.
        assertEquals("<p>hello</p>", text(cmis.getContentStream(REPOSITORY, unpacked, null, null, null, null).getStream()));

        ResourceBundleRequest request = new ResourceBundleRequest();
        // Paths in the request are relative and do not carry the /contextRoot prefix.
        request.addPath(new FolderPath("static/widgets/[BBHOST]/hello"));
        // a folder and its parent, each with entries of its own and of its parents
        request.addPath(new FolderPath("static/widgets/[BBHOST]"));
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        // FolderPath and FilePath are given to the JAXB context alongside the request class so
        // that the paths inside the request can be marshalled.
        JAXBContext.newInstance(ResourceBundleRequest.class, FolderPath.class, FilePath.class).createMarshaller()
                .marshal(request, xml);
        String requestId = create("hello.xml", "bb:resourcebundlerequest", "/Resource Bundle Requests", xml.toByteArray());
        // The "*" filter asks for renditions of every kind; the first rendition returned is then
        // read as the zip.
        List<RenditionData> renditions = cmis.getRenditions(REPOSITORY, requestId, "*", null, null, null);
        InputStream zip = cmis.getContentStream(REPOSITORY, requestId, renditions.get(0).getStreamId(), null, null, null)
                .getStream();
        // Only the presence of the file entry is checked, so any other entries for the two
        // requested folders do not affect the result.
        assertTrue(entries(zip).contains("static/widgets/[BBHOST]/hello/index.html"));

        try {
            // fail is reached only if create returns normally; the expected
            // CmisConstraintException skips it.
            create("loose.txt", "cmis:document", "/Resource Bundles", "text".getBytes(StandardCharsets.UTF_8));
            fail("a plain document was stored among the resource bundles");
        } catch (CmisConstraintException expected) {
            // only bundles there
        }
        try {
            // /contextRoot exists by now, since a file below it was found earlier, so this
            // rejection comes from the type rule and not from a missing folder.
            create("stray.zip", "bb:resourcebundle", "/contextRoot", bundle.toByteArray());
            fail("a bundle was stored outside /Resource Bundles");
        } catch (CmisConstraintException expected) {
            // bundles only there
        }
    }

    // Resolves the folder by path to get its id, then creates a document there with name and type
    // properties and the bytes as an octet-stream content stream of the exact length; the new
    // object's id is returned.
    private String create(String name, String type, String folderPath, byte[] content) {
        String folderId = cmis.getObjectByPath(REPOSITORY, folderPath, null, false, IncludeRelationships.NONE, null,
                false, false, null).getId();
        PropertiesImpl properties = new PropertiesImpl();
        properties.addProperty(new PropertyStringImpl(PropertyIds.NAME, name));
        properties.addProperty(new PropertyIdImpl(PropertyIds.OBJECT_TYPE_ID, type));
        // as the AtomPub binding creates objects
        return cmis.create(REPOSITORY, properties, folderId, new ContentStreamImpl(name,
                BigInteger.valueOf(content.length), "application/octet-stream", new ByteArrayInputStream(content)),
                null, null, null);
    }

    // Reads the whole stream as UTF-8 text.
    private static String text(InputStream in) throws Exception {
        return IOUtils.toString(in, StandardCharsets.UTF_8);
    }

    // Lists entry names in archive order; closing the ZipInputStream also closes the stream it
    // wraps.
    private static List<String> entries(InputStream in) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(in)) {
            // getNextEntry returns null after the last entry, which ends the loop.
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                names.add(entry.getName());
            }
        }
        return names;
    }
}
