/*
 * Integration test that drives the repository through the CmisService bean qualified
 * "cmisRepositoryService", loaded from the test Spring context. Before each test the root folder
 * id is looked up; tests then build folders and documents under it with small helpers. Objects are
 * read back by path, their content is decoded as UTF-8, and property checks use each property's
 * first value. One test covers path resolution, unique names, moves and rename rules; the other
 * covers check-out, check-in and version history.
 */
package com.galdalor.portal.contentservices.repository.protocol.cmis.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.exceptions.CmisConstraintException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisNameConstraintViolationException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisUpdateConflictException;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ContentStreamImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertiesImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyIdImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyStringImpl;
import org.apache.chemistry.opencmis.commons.server.CmisService;
import org.apache.chemistry.opencmis.commons.spi.Holder;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * The repository through its CMIS service on H2: objects are found by the path of their folders,
 * a path holds one object, moves carry the contents along, and check-in makes a new version.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:contentservices/test-repository-context.xml")
public class CmisRepositoryServiceTest {

    /**
     * Repository id passed as the first argument of every CMIS call.
     */
    private static final String REPOSITORY = "contentRepository";

    @Autowired
    @Qualifier("cmisRepositoryService")
    private CmisService cmis;

    private String rootId;

    /**
     * Runs before each test; every path the tests build starts from this root folder.
     */
    @Before
    public void findRoot() {
        rootId = cmis.getRepositoryInfo(REPOSITORY, null).getRootFolderId();
    }

    @Test
    public void pathsFollowTheFoldersAndMoveWithThem() throws IOException {
        String from = createFolder("from", rootId);
        String folder = createFolder("folder", from);
        String document = createDocument("note.txt", "cmis:document", folder, "hello");
        String to = createFolder("to", rootId);

        // getObjectByPath resolves each name step in turn, here root, "from", "folder", then
        // "note.txt".
        assertEquals(document, byPath("/from/folder/note.txt").getId());
        try {
            // Same name under the same parent must raise CmisConstraintException.
            createFolder("folder", from);
            fail("a second object at /from/folder");
        } catch (CmisConstraintException expected) {
            // one object per path
        }

        // Only the folder's id is moved, from parent "from" to "to"; the document itself is never
        // touched, so its new path proves paths are derived from the folder chain.
        cmis.moveObject(REPOSITORY, new Holder<>(folder), to, from, null);

        assertEquals(document, byPath("/to/folder/note.txt").getId());
        // Content survives the move unchanged.
        assertEquals("hello", content(document));
        try {
            byPath("/from/folder/note.txt");
            fail("the moved document is still at its old path");
        } catch (CmisObjectNotFoundException expected) {
            // moved away
        }

        // A name containing "/" is rejected; the assertion after the catch shows the failed rename
        // changed nothing.
        PropertiesImpl rename = new PropertiesImpl();
        rename.addProperty(new PropertyStringImpl(PropertyIds.NAME, "sub/folder"));
        try {
            cmis.updateProperties(REPOSITORY, new Holder<>(folder), null, rename, null);
            fail("renamed to a name holding a path separator");
        } catch (CmisNameConstraintViolationException expected) {
            // a name is one step of the path
        }
        assertEquals(document, byPath("/to/folder/note.txt").getId());
    }

    @Test
    public void checkInMakesTheNextVersionAndKeepsThePreviousOne() throws IOException {
        String folder = createFolder("versions", rootId);
        String document = createDocument("article.txt", "test:article", folder, "first");

        // Check-out takes a Holder for the object id; a second check-out of the same document must
        // conflict.
        cmis.checkOut(REPOSITORY, new Holder<>(document), null, null);
        try {
            cmis.checkOut(REPOSITORY, new Holder<>(document), null, null);
            fail("checked out twice");
        } catch (CmisUpdateConflictException expected) {
            // already checked out
        }
        PropertiesImpl changes = new PropertiesImpl();
        changes.addProperty(new PropertyStringImpl("test:title", "Second"));
        // The boolean true makes this a major check-in; the arguments that follow are the new
        // properties, new content and the check-in comment "second".
        cmis.checkIn(REPOSITORY, new Holder<>(document), true, changes, stream("second"), "second", null, null, null, null);

        ObjectData latest = byPath("/versions/article.txt");
        // The id from before check-in still finds the latest version, so this repository keeps the
        // id across versions.
        assertEquals(document, latest.getId());
        // Created MAJOR at "1.0", one major check-in gives "2.0".
        assertEquals("2.0", value(latest, PropertyIds.VERSION_LABEL));
        assertEquals("Second", value(latest, "test:title"));
        assertEquals("second", content(document));
        List<String> labels = new ArrayList<>();
        // Versions are listed by version series id, and the expected list puts the newest label
        // first.
        for (ObjectData version : cmis.getAllVersions(REPOSITORY, document,
                (String) value(latest, PropertyIds.VERSION_SERIES_ID), null, false, null)) {
            labels.add((String) value(version, PropertyIds.VERSION_LABEL));
        }
        assertEquals(List.of("2.0", "1.0"), labels);
        // With a null series id the object id alone finds the same two versions.
        assertEquals(2, cmis.getAllVersions(REPOSITORY, document, null, null, false, null).size());
    }

    /**
     * The trailing nulls are the policies, ACL additions, ACL removals and extension arguments of
     * createFolder.
     */
    private String createFolder(String name, String parentId) {
        PropertiesImpl properties = new PropertiesImpl();
        properties.addProperty(new PropertyStringImpl(PropertyIds.NAME, name));
        properties.addProperty(new PropertyIdImpl(PropertyIds.OBJECT_TYPE_ID, "cmis:folder"));
        return cmis.createFolder(REPOSITORY, properties, parentId, null, null, null, null);
    }

    /**
     * The type is passed in so the versioning test can use "test:article", whose "test:title"
     * property it later sets.
     */
    private String createDocument(String name, String type, String folderId, String text) {
        PropertiesImpl properties = new PropertiesImpl();
        properties.addProperty(new PropertyStringImpl(PropertyIds.NAME, name));
        properties.addProperty(new PropertyIdImpl(PropertyIds.OBJECT_TYPE_ID, type));
        // VersioningState.MAJOR is what gives the first version the label "1.0" asserted in the
        // versioning test.
        return cmis.createDocument(REPOSITORY, properties, folderId, stream(text), VersioningState.MAJOR,
                null, null, null, null);
    }

    /**
     * Throws CmisObjectNotFoundException for a path with no object, which the move test relies on.
     */
    private ObjectData byPath(String path) {
        return cmis.getObjectByPath(REPOSITORY, path, null, false, null, null, false, false, null);
    }

    private String content(String documentId) throws IOException {
        // Try-with-resources closes the stream; decoding as UTF-8 matches how stream() encodes the
        // text.
        try (InputStream stream = cmis.getContentStream(REPOSITORY, documentId, null, null, null, null).getStream()) {
            return IOUtils.toString(stream, StandardCharsets.UTF_8);
        }
    }

    private static Object value(ObjectData object, String propertyId) {
        // Throws NullPointerException if the object lacks the property, since the map lookup then
        // returns null.
        return object.getProperties().getProperties().get(propertyId).getFirstValue();
    }

    private static ContentStream stream(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // The length is the byte count, not the character count; "hello" gives 5. Every upload
        // uses the same file name "content.txt".
        return new ContentStreamImpl("content.txt", BigInteger.valueOf(bytes.length), "text/plain",
                new ByteArrayInputStream(bytes));
    }
}
