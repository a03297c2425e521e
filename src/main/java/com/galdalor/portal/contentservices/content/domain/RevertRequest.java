/*
 * Holds a read-only list of items. Each item pairs an object id and a repository id with a version
 * string.
 */
package com.galdalor.portal.contentservices.content.domain;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class RevertRequest implements Serializable {
    private static final long serialVersionUID = 1L;
    private final List<Item> items;

    /**
     * The list is wrapped, not copied, so changes the caller makes to it stay visible. A null list
     * throws NullPointerException.
     */
    public RevertRequest(List<Item> items) {
        this.items = Collections.unmodifiableList(items);
    }

    public List<Item> getItems() {
        return items;
    }

    /**
     * An item can be filled field by field through its no-argument constructor and setters, or all
     * at once through the full constructor.
     */
    public static class Item implements Serializable {
        private static final long serialVersionUID = 1L;
        private String id;
        private String repositoryId;
        private String version;

        public Item() {
        }

        public Item(String id, String repositoryId, String version) {
            this.id = id;
            this.repositoryId = repositoryId;
            this.version = version;
        }

        public String getRepositoryId() {
            return repositoryId;
        }

        public String getId() {
            return id;
        }

        public String getVersion() {
            return version;
        }

        public void setRepositoryId(String repositoryId) {
            this.repositoryId = repositoryId;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setVersion(String version) {
            this.version = version;
        }
    }

}
