package com.galdalor.portal.foundation.presentation.renderer.gmodel.renderer.navigation;

import com.galdalor.portal.foundation.business.service.LinkBusinessService;
import com.galdalor.portal.foundation.business.utils.context.ThreadLocalRequestContext;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.model.Link;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * This resolver provides a fixed root on the path of the current link. 
 * 
 * For instance, if rootLevel = 0, then the root is the top level link of the path to the current link.
 * 
 * if rootLevel = 1, then the root is the link one level below the top. A rootLevel beyond the
 * current link resolves to the current link.
 * 
 */
@Service
public class FixedContextualRootResolver extends AbstractNavigationStartResolver {

    private static final Set<String> KEYS;
    static {
        Set<String> tmpKeys = new HashSet<String>(1);
        // This has the same key as FixedBreadcrumbStartResolver, but the two are held in separate
        // registries, so the keys do not clash.
        tmpKeys.add("fixedContextual");
        KEYS = Collections.unmodifiableSet(tmpKeys);
    }

    @Autowired
    public FixedContextualRootResolver(LinkBusinessService linkBusinessService) {
        super(linkBusinessService);
    }

    /**
     * Return the uuid relative to the current link.
     * 
     * rootLevel = 0 returns the root of the context (top level)
     */
    @Override
    public String getDisplayRootUuid(NavigationDisplayParams params) {
        int navigationRootDepthParam = params.getInt("rootLevel", 0);
        Link link = ThreadLocalRequestContext.getContext().getCurrentLink();
        // The path runs from the top-level link down to the current link. A null current link
        // gives an empty path, and then no root is returned.
        List<Link> links = pathToNavRoot(link);
        if(links.isEmpty()) {
            return null;
        }
        //Clamp to the current link, which is the last element of the path
        int rootLevel = navigationRootDepthParam;
        // For example, a path of 3 links with rootLevel 5 resolves to index 2, the current link. A
        // negative rootLevel is not clamped and makes get throw.
        if(navigationRootDepthParam >= links.size()) {
            rootLevel = links.size() - 1;
        }
        return links.get(rootLevel).getUuid();
    }

    @Override
    public Set<String> getKeys() {
        return KEYS;
    }

    /**
     * Return an ordered list of links from the root down to the given link.
     * 
     */
    private List<Link> pathToNavRoot(Link link) {
        Link ancestor = link;
        LinkedList<Link> path = new LinkedList<Link>();
        while(ancestor != null) {
            try {
                // The link is added before its parent is looked up, so the current link is always
                // in the path, even if the lookup fails.
                path.addFirst(ancestor);
                ancestor = linkBusinessService.getUntransformedLink(ancestor.getContextItemName(),
                        ancestor.getParentItemName());
            } catch(ItemNotFoundException e) {
                ancestor = null;
            }
        }
        return path;
    }

}
