/*
 * Resolves the root of a navigation tree by walking up from the current request's link by the
 * number of parent steps given in the "distance" parameter, registered under the key
 * "relativeContextual". getDisplayRootUuid reads the link from the thread-local request context
 * and returns null when there is none. Otherwise getAncestor loads each parent in turn through the
 * link business service, recursing until the distance reaches 0, and stops early at the highest
 * link it could load if a parent lookup fails.
 */
package com.galdalor.portal.foundation.presentation.renderer.gmodel.renderer.navigation;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.service.LinkBusinessService;
import com.galdalor.portal.foundation.business.utils.context.ThreadLocalRequestContext;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.model.Link;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RelativeContextualRootResolver extends AbstractNavigationStartResolver {
    private static final Set<String> KEYS;
    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(RelativeContextualRootResolver.class);

    static {
        Set<String> tmpKeys = new HashSet<String>(1);
        tmpKeys.add("relativeContextual");
        KEYS = Collections.unmodifiableSet(tmpKeys);
    }

    @Autowired
    public RelativeContextualRootResolver(LinkBusinessService linkBusinessService) {
        super(linkBusinessService);
    }

    @Override
    public String getDisplayRootUuid(NavigationDisplayParams params) {
        Link link = ThreadLocalRequestContext.getContext().getCurrentLink();
        String ancestor;
        if (link == null) {
            ancestor = null;
            LOGGER.debug("The navigation base link is null, cannot render link tree");
        } else {
            // Distance defaults to 0, which returns the current link's own UUID; distance 2 gives
            // the grandparent when both parents can be found.
            int distance = params.getInt("distance", 0);
            ancestor = getAncestor(link, distance).getUuid();
        }
        return ancestor;
    }

    @Override
    public Set<String> getKeys() {
        return KEYS;
    }

    private Link getAncestor(Link link, int distance) {
        Link ancestor;
        if (distance == 0) {
            ancestor = link;
        } else {
            try {
                // The parent is looked up within the current link's own context item, so the walk
                // stays inside that context.
                Link parent = linkBusinessService.getUntransformedLink(link.getContextItemName(), link.getParentItemName());
                ancestor = getAncestor(parent, distance - 1);
            } catch (ItemNotFoundException infe) {
                // stop at the highest link that could be found
                ancestor = link;
            }
        }
        return ancestor;
    }
}
