package com.galdalor.portal.foundation.domain.versioning;

import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.domain.publishing.Bundle;

import java.util.List;
import java.util.ListIterator;

/**
 * Publishing may include the root link, we don't want that link in the version
 *
 */
public class PublishBundle extends Bundle {

    public PublishBundle() {
        super();
    }

    public PublishBundle(Bundle pBundle) {
        super(pBundle);

        // remove the root link from the bundle's links
        List<Link> links = pBundle.getLinks();
        // Removes through the iterator of the list returned by the source bundle, so the links are
        // removed from that list, not just from a copy.
        ListIterator<Link> i = links.listIterator();
        while (i.hasNext()) {
            Link l = i.next();
            if (l.isRootLink()) {
                i.remove();
            }
        }
    }

}
