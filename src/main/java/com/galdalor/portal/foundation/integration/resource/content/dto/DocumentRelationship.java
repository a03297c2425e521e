package com.galdalor.portal.foundation.integration.resource.content.dto;

import java.io.Serializable;

/**
 * A relationship of a content services document, as the content API returns it (Gson fills the
 * fields by name): its id, the id of the document it starts from, the id of the document it
 * points to and that document's repository.
 */
public class DocumentRelationship implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String from;
    private final String to;
    private final String toRepositoryId;

    /**
     * No argument is checked, so any of the four values may be null; the fields are final and set
     * only here, so an instance never changes after it is built.
     */
    public DocumentRelationship(String id, String from, String to, String toRepositoryId) {
        this.id = id;
        this.from = from;
        this.to = to;
        this.toRepositoryId = toRepositoryId;
    }

    public String getId() {
        return id;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getToRepositoryId() {
        return toRepositoryId;
    }
}
