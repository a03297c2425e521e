/*
 * Maps the UserProperties wrapper read from XML to UserPropertyDefinition objects keyed by name,
 * and writes such a map back as a wrapper. Unlike PropertyDefinitionAdapter, reading leaves each
 * definition's fields as they were.
 */
package com.galdalor.portal.foundation.domain.adapter;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.domain.conceptual.UserPropertyDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class UserPropertyDefinitionAdapter extends XmlAdapter<UserProperties, Map<String,UserPropertyDefinition>> {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(UserPropertyDefinitionAdapter.class);

    @Override
    public Map<String, UserPropertyDefinition> unmarshal(UserProperties pProperties) throws Exception {
        LOGGER.debug("Unmarshalling Properties {} to PropertyDefinitions", pProperties);
        Map<String, UserPropertyDefinition> mapToReturn = new HashMap<String, UserPropertyDefinition>();
        // The loop works on a copy of the wrapper's list; an empty list skips the loop and returns
        // an empty map.
        List<UserPropertyDefinition> definitions = new ArrayList<UserPropertyDefinition>(pProperties.getDefinitions());
        if(definitions.size() > 0) {
            for(UserPropertyDefinition definition : definitions) {
                // A repeated name keeps only the last definition that has it.
                mapToReturn.put(definition.getName(), definition);
            }
        }
        return mapToReturn;
    }

    @Override
    public UserProperties marshal(Map<String, UserPropertyDefinition> pUserPropertyDefinitionMap) throws Exception {
        UserProperties properties = new UserProperties();
        // The new list follows the map's iteration order, not the order of any earlier input.
        properties.setDefinitions(new ArrayList<UserPropertyDefinition>(pUserPropertyDefinitionMap.values()));
        return properties;
    }
}
