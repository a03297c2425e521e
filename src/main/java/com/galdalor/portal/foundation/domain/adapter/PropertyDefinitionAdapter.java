/*
 * Maps the Properties wrapper read from XML to PropertyDefinition objects keyed by name, and
 * writes such a map back as a wrapper. Reading also clears the readonly and itemName values of
 * each definition.
 */
package com.galdalor.portal.foundation.domain.adapter;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class PropertyDefinitionAdapter extends XmlAdapter<Properties, Map<String, PropertyDefinition>> {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(PropertyDefinitionAdapter.class);

    @Override
    public Map<String, PropertyDefinition> unmarshal(Properties pProperties) throws Exception {
        LOGGER.debug("Unmarshalling Properties {} to PropertyDefinitions", pProperties);
        Map<String, PropertyDefinition> mapToReturn = new HashMap<String, PropertyDefinition>();
        // The loop runs over a copy of the wrapper's list; an empty list gives an empty map.
        List<PropertyDefinition> definitions = new ArrayList<PropertyDefinition>(pProperties.getDefinitions());
        if(definitions.size() > 0) {
            for(PropertyDefinition definition : definitions) {
                // Keyed by name, so a repeated name keeps the last definition; the fields cleared
                // next are on this same object, so the map holds the cleared version.
                mapToReturn.put(definition.getName(), definition);
                definition.setReadonly(null);
                definition.setItemName(null);
            }
        }
        return mapToReturn;
    }

    @Override
    public Properties marshal(Map<String, PropertyDefinition> pPropertyDefinitionMap) throws Exception {
        Properties properties = new Properties();
        // The list order follows the map's iteration order.
        properties.setDefinitions(new ArrayList<PropertyDefinition>(pPropertyDefinitionMap.values()));
        return properties;
    }
}
