package com.galdalor.portal.foundation.integration.resource.transformers;

import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.integration.resource.ItemResourceRoots;

import org.apache.commons.lang3.StringUtils;

/**
 * Path transformer replacing the given item's context root path with $(itemRoot).
 */
public class ContextRootTransformer implements PathTransformer {

    private final String itemRootPath;

    /**
     * Constructor creating context root transformer for given {@link Item}.
     *
     * @param item {@link Item}.
     */
    public ContextRootTransformer(Item item) {
        // The trailing slash makes the result "$(contextRoot)/" + item root path, the reverse of
        // ItemRootPathTransformer.
        String contextRoot = "$(contextRoot)/";
        this.itemRootPath = contextRoot + ItemResourceRoots.getItemRootPath(item);
    }

    @Override
    public String transform(String oldPath) {
        // Plain text replacement of every occurrence; a null path returns null.
        return StringUtils.replace(oldPath, itemRootPath, "$(itemRoot)");
    }
}
