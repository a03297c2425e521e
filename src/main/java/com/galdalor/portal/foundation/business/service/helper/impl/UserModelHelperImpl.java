/*
 * Adapts the inherited item merge for a user's items. After the base merge, when a customized item
 * is given, target properties that have no item name get the source item's name. Attribute merging
 * puts the original item's security profile back on the result.
 */
package com.galdalor.portal.foundation.business.service.helper.impl;

import com.galdalor.portal.foundation.business.service.helper.UserModelHelper;
import com.galdalor.portal.foundation.business.service.impl.ItemHelperImpl;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.security.SecurityProfile;

import org.springframework.stereotype.Service;

/**
 * Customization of the {@link ItemHelperImpl} service for the {@link Item} entity of an user
 * 
 */
@Service("userModelHelper")
public class UserModelHelperImpl extends ItemHelperImpl<Item> implements UserModelHelper {

    /**
     * {@inheritDoc}
     */
    @Override
    public void mergeItem(final Item pTargetItem, final Item pSourceItem, final Item pCustomizedItem) {
        super.mergeItem(pTargetItem, pSourceItem, pCustomizedItem);

        // Without a customized item nothing is stamped. An existing item name is never
        // overwritten, so only null names are filled.
        if (pCustomizedItem != null) {
            for (final PropertyDefinition def : pTargetItem.getPropertyDefinitions().values()) {
                if (def.getItemName() == null) {
                    def.setItemName(pSourceItem.getName());
                }
            }
        }
    }

    @Override
    protected Item mergeItemAttributes(final Item original, final Item updated, final Item customized) {

        // The profile is read before the base merge runs, so the pre-merge value is restored on
        // the returned item even if the base call changes it.
        final SecurityProfile securityProfile = original.getSecurityProfile();
        final Item mergeResult = super.mergeItemAttributes(original, updated, customized);
        mergeResult.setSecurityProfile(securityProfile);
        return mergeResult;
    }

}
