/*
 * Widget-specific business process built on the generic item process. It guards widget deletion,
 * reads the preferences declared in a widget's HTML head and copies them onto the widget as
 * property definitions, and lists the chrome values a widget offers. Preferences come from a
 * supplied stream or from a resolved location loaded through the resource loader. Both routes use
 * the JDOM parser to find the head element and its g:preferences entries; each entry map is then
 * validated and turned into a PropertyDefinition. Only preferences absent from both the stored
 * widget and the given item are added.
 */
package com.galdalor.portal.foundation.business.process.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.logging.LogEvents;
import com.galdalor.portal.foundation.business.process.WidgetBusinessProcess;
import com.galdalor.portal.foundation.business.service.ItemBusinessService;
import com.galdalor.portal.foundation.business.service.JDOMParser;
import com.galdalor.portal.foundation.business.service.ResourceLoaderBusinessService;
import com.galdalor.portal.foundation.business.service.SecurityHelper;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.commons.utils.FoundationUrlUtils;
import com.galdalor.portal.foundation.domain.conceptual.BasePropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.conceptual.StringPropertyValue;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.domain.model.Widget;
import com.galdalor.portal.foundation.integration.persistence.api.ItemDao;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.Namespace;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("widgetBusinessProcess")
public class WidgetBusinessProcessImpl extends AbstractGenericBusinessProcess<Widget> implements WidgetBusinessProcess {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(WidgetBusinessProcessImpl.class);

    /**
     * A resolved location must end with this suffix for preferences to be read from it; any other
     * location gives a null result.
     */
    private static final String TOKEN = ".html";

    private final JDOMParser jdomParser;
    private final ResourceLoaderBusinessService resourceLoaderBusinessService;
    /**
     * The same instance handed to the superclass, kept here for direct widget lookup and deletion.
     */
    private final ItemBusinessService<Widget> widgetBusinessService;

    @Autowired
    public WidgetBusinessProcessImpl(@Qualifier("widgetBusinessService") ItemBusinessService<Widget> pWidgetBusinessService,
            @Qualifier("itemBusinessService") ItemBusinessService<Item> pItemBusinessService,
            @Qualifier("itemDao") ItemDao pItemDao,
            @Qualifier("securityHelper") SecurityHelper pSecurityHelper,
            JDOMParser pJdomParser,
            ResourceLoaderBusinessService pResourceLoaderBusinessService,
            ApplicationConfiguration pApplicationConfiguration) {
        super(pWidgetBusinessService, pItemBusinessService, pItemDao, pSecurityHelper, pApplicationConfiguration);
        this.jdomParser = pJdomParser;
        this.resourceLoaderBusinessService = pResourceLoaderBusinessService;
        this.widgetBusinessService = pWidgetBusinessService;
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void deleteItem(String pContextItemName, String pItemName) throws FoundationException {
        // The inherited guard is called first, so if it throws, the service deletion is never
        // reached.
        guardDeletionOfPublishedItemFromMasterPage(pContextItemName, pItemName);

        this.widgetBusinessService.deleteItem(pContextItemName, pItemName);

    }

    @Override
    public List<PropertyDefinition> copyWidgetPreferences(Item pItem, InputStream pIs) {
        // The result is null when the item is not a Widget or the stream is null. It is an empty
        // list when parsing found no preferences or none of them were new.
        List<PropertyDefinition> copiedPreferences = null;
        if (pItem instanceof Widget && pIs != null) {
            List<Map<String, String>> preferences = getPreferences(pIs);
            copiedPreferences = copyPreferences(pItem, preferences);
        }
        return copiedPreferences;
    }

    @Override
    public List<PropertyDefinition> copyWidgetPreferences(Item pItem, String pResolvedLocation) {
        List<PropertyDefinition> copiedPreferences = null;
        // A location ending in .xml, for example, is skipped and yields null.
        if (pItem instanceof Widget && pResolvedLocation != null && pResolvedLocation.endsWith(TOKEN)) {
            List<Map<String, String>> preferences = getPreferences(pResolvedLocation);
            copiedPreferences = copyPreferences(pItem, preferences);
        }
        return copiedPreferences;
    }

    @Override
    public String[] getWidgetChromes(InputStream widgetHtml) {
        // This namespace must match the URI passed to getElements below, or getChildren would find
        // no g:preference children.
        Namespace namespace = Namespace.getNamespace("g", "http://www.galdalor.com/2008/gadget");
        List<String> chromes = new ArrayList<>();
        List<Element> preferences = this.jdomParser.getElements(widgetHtml, "preferences",
                "g", "http://www.galdalor.com/2008/gadget");
        // Without any g:preferences element an empty array is returned.
        if (preferences == null || preferences.isEmpty()) {
            return new String[0];
        }
        // Only the first g:preferences element is read. For each g:preference named widgetChrome,
        // every g:enumeration value is collected with its context root stripped.
        for (Object candidate : preferences.get(0).getChildren("preference", namespace)) {
            Element candidateElement = (Element) candidate;
            if (candidateElement.getAttributeValue("name").equals("widgetChrome")) {
                for (Object o : candidateElement.getChildren("enumeration", namespace)) {
                    Element chromeElement = (Element) o;
                    String chrome = chromeElement.getAttributeValue("value");
                    chromes.add(FoundationUrlUtils.stripContextRoot(chrome));
                }
            }
        }
        return chromes.toArray(new String[chromes.size()]);
    }

    /**
     * The stored widget is looked up by the item's name in the "[BBHOST]" context to learn which
     * properties already exist; if it is not found, the item itself serves as the reference. A
     * preference goes into the item's property definitions and the returned list only when neither
     * the stored widget nor the item has a property of that name, so existing properties are left
     * as they are.
     */
    private List<PropertyDefinition> copyPreferences(Item pItem, List<Map<String, String>> preferences) {
        List<PropertyDefinition> copiedPreferences = new ArrayList<PropertyDefinition>();
        // Null preferences, from a missing head element or an unreadable resource, give an empty
        // list.
        if (preferences != null) {
            Item originItem = null;
            try {
                originItem = this.widgetBusinessService.getItem("[BBHOST]", pItem.getName(), false);
            } catch (ItemNotFoundException infe) {
                originItem = pItem;
            }

            for (Map<String, String> pPreference : preferences) {
                // getPreference throws FoundationRuntimeException for an entry without a name or
                // with an unsupported type. That aborts the whole copy, but preferences already
                // put on the item stay there.
                PropertyDefinition preference = getPreference(pPreference);
                // preference should not exist for the widget
                if (!originItem.getPropertyKeys().contains(preference.getName())
                        && !pItem.getPropertyKeys().contains(preference.getName())) {
                    pItem.getPropertyDefinitions().put(preference.getName(), preference);
                    copiedPreferences.add(preference);
                }
            }
        }
        return copiedPreferences;
    }

    private List<Map<String, String>> getPreferences(InputStream pIs) {
        List<Map<String, String>> preferences = null;
        // Only the first head element is searched for g:preferences; a document without a head
        // leaves the result null.
        List<Element> header = this.jdomParser.getElements(pIs, "head", null, null);
        if (header != null && header.size() > 0) {
            preferences = this.jdomParser.getPropertiesList(header.get(0), "preferences",
                    "g", "http://www.galdalor.com/2008/gadget");
        }
        return preferences;
    }

    /**
     * Works like the stream variant but reads the resource loaded from the resolved URL. An
     * IOException is logged with the URL and gives a null result instead of propagating.
     */
    private List<Map<String, String>> getPreferences(String resolvedUrl) {
        List<Map<String, String>> preferences = null;
        Resource resource = this.resourceLoaderBusinessService.loadResource(resolvedUrl);
        try {
            List<Element> header = this.jdomParser.getElements(resource.getInputStream(), "head", null, null);
            if (header != null && header.size() > 0) {
                preferences = this.jdomParser.getPropertiesList(header.get(0), "preferences",
                        "g", "http://www.galdalor.com/2008/gadget");
            }
        } catch (IOException e) {
            LOGGER.error(LogEvents.ERROR.WIDGET_PREFERENCES_FILE_READ_ERROR, resolvedUrl);
        }
        return preferences;
    }

    /**
     * Builds a definition from the entry's name and label, its default wrapped as a string value,
     * and a view hint.
     */
    private PropertyDefinition getPreference(Map<String, String> pProperties) {
        validatePreference(pProperties);

        // if name is not supplied exception is thrown
        PropertyDefinition propertyDefinition = new PropertyDefinition(pProperties.get("name"));
        propertyDefinition.setLabel(pProperties.get("label"));

        String defaultValue = pProperties.get("default");
        // A missing default becomes the empty string only for text and textarea; every other type
        // keeps a null default.
        if (defaultValue == null
                && ("text".equals(pProperties.get("type")) || "textarea"
                        .equals(pProperties.get("type")))) {
            defaultValue = "";
        }
        propertyDefinition.setValue((BasePropertyValue) new StringPropertyValue(defaultValue));

        propertyDefinition.setViewHint(getViewHint(pProperties));

        return propertyDefinition;
    }

    /**
     * The type is always prefixed. For type text and viewHint "x", the result is "text,x"; with a
     * missing or empty viewHint it is "text,designModeOnly,user".
     */
    private String getViewHint(Map<String, String> pProperties) {
        String viewHint = pProperties.get("viewHint");
        if (viewHint != null && viewHint.length() > 0) {
            viewHint = pProperties.get("type") + "," + viewHint;
        } else {
            viewHint = pProperties.get("type") + "," + "designModeOnly,user";
        }
        return viewHint;
    }

    /**
     * Exact, case-sensitive type names; a missing type is null and matches none of them.
     */
    private static final String[] SUPPORTED_PREFERENCE_TYPES = { "text", "checkbox", "hidden",
            "readonly", "password", "radio", "range",
            "select-one", "textarea" };

    private void validatePreference(Map<String, String> pProperties) {
        if (!pProperties.containsKey("name")) {
            throw new FoundationRuntimeException("g:preferences name is a mandatory field");
        }

        validatePreferenceType(pProperties);
    }

    private void validatePreferenceType(Map<String, String> pProperties) {
        if (!isPreferenceTypeSupported(pProperties.get("type"))) {
            throw new FoundationRuntimeException("Preference type (" + pProperties.get("type") + ") is not supported");
        }
    }

    /**
     * A linear scan; equals on each constant handles a null pType by returning false.
     */
    private boolean isPreferenceTypeSupported(String pType) {
        for (String type : SUPPORTED_PREFERENCE_TYPES) {
            if (type.equals(pType)) {
                return true;
            }
        }
        return false;
    }

}
