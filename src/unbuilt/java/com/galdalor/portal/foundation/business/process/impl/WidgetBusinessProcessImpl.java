/*
 * Turns the preference declarations in a widget's HTML definition into property definitions on a
 * Widget item, reads the chrome choices offered by such a definition, and guards widget deletion.
 * Both copyWidgetPreferences variants take the first head element, either from a stream or from a
 * resource loaded by its resolved location, and get its preference attribute maps through the JDOM
 * parser. copyPreferences then turns each map into a PropertyDefinition through getPreference,
 * which validates the name and type and builds the view hint. Definitions are added to the item's
 * own map, so the caller's item is changed in place as well as receiving the list of newly added
 * entries.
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

/**
 * Implementation of business process related to item of type Widget.
 */
@Service("widgetBusinessProcess")
public class WidgetBusinessProcessImpl extends
    AbstractGenericBusinessProcess<Widget> implements WidgetBusinessProcess {

    /**
     * Shared by all instances; used only to report a failure to read a preferences resource.
     */
    private static final StrictLogger LOGGER = LoggerFactory.PS.
        logger(WidgetBusinessProcessImpl.class);

    /**
     * Suffix that a resolved location must end with before its preferences are read, for example a
     * location ending "widget.html" is read while one ending "widget.xml" yields null.
     */
    private static final String TOKEN = ".html";

    private final JDOMParser jdomParser;
    private final ResourceLoaderBusinessService resourceLoaderBusinessService;
    private final ItemBusinessService<Widget> widgetBusinessService;

    // @formatter:off
    private static final String[] SUPPORTED_PREFERENCE_TYPES = {"text", "checkbox", "hidden",
        "readonly", "password", "radio", "range", "select-one", "textarea"};
    // @formatter:on

    /**
     * Constructor for {@link WidgetBusinessProcessImpl}.
     * 
     * @param pWidgetBusinessService
     *            Injected widget business service API
     * @param pItemBusinessService
     *            Injected item business service
     * @param pItemDao
     *            Injected Item DAO object
     * @param pSecurityHelper
     *            Injected security helper service
     * @param pJdomParser
     *            Injected JDOM parsing utility service
     * @param pResourceLoaderBusinessService
     *            Injected resource loader business service
     * @param pApplicationConfiguration
     *            Injected configuration object
     */
    @SuppressWarnings({"PMD.ExcessiveParameterList"})
    @Autowired
    public WidgetBusinessProcessImpl(
        @Qualifier("widgetBusinessService") ItemBusinessService<Widget> pWidgetBusinessService,
        @Qualifier("itemBusinessService") ItemBusinessService<Item> pItemBusinessService,
        @Qualifier("itemDao") ItemDao pItemDao,
        @Qualifier("securityHelper") SecurityHelper pSecurityHelper,
        JDOMParser pJdomParser,
        ResourceLoaderBusinessService pResourceLoaderBusinessService,
        ApplicationConfiguration pApplicationConfiguration) {

        super(pWidgetBusinessService, pItemBusinessService, pItemDao,
                pSecurityHelper, pApplicationConfiguration);
        // Parser used by getWidgetChromes and both getPreferences variants to pull elements and
        // attribute maps out of widget HTML.
        this.jdomParser = pJdomParser;
        this.resourceLoaderBusinessService = pResourceLoaderBusinessService;
        // Kept here as well as in the superclass because deleteItem and copyPreferences call it
        // directly for widget-specific lookups and deletion.
        this.widgetBusinessService = pWidgetBusinessService;
    }

    /**
     * Specialized override of deleteItem method for selective widget deletion.
     * 
     * @param pContextItemName
     *            pageName to associate with this call.
     * @param pItemName
     *            the name of the item to delete.
     * @throws FoundationException
     *             if the item cannot be deleted
     */
    @SuppressWarnings("PMD.UnnecessaryAnnotationValueElement")
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void deleteItem(String pContextItemName, String pItemName) throws FoundationException {
        // Runs before the delete so that a refused deletion throws before anything is removed, and
        // the transaction rolls back on any exception either step raises.
        guardDeletionOfPublishedItemFromMasterPage(pContextItemName, pItemName);
        widgetBusinessService.deleteItem(pContextItemName, pItemName);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galdalor.portal.foundation.business.process.WidgetBusinessProcess# copyWidgetPreferences
     * (com.galdalor .portal.foundation.domain.conceptual.Item, java.io.InputStream)
     */
    @Override
    public List<PropertyDefinition> copyWidgetPreferences(Item pItem, InputStream pIs) {
        // Stays null, not empty, when the item is not a Widget or the stream is null, so callers
        // can tell "not applicable" from "nothing new to copy".
        List<PropertyDefinition> copiedPreferences = null;
        if (pItem instanceof Widget && pIs != null) {
            List<Map<String, String>> preferences = getPreferences(pIs);
            copiedPreferences = copyPreferences(pItem, preferences);
        }
        return copiedPreferences;
    }

    /**
     * Same flow as the stream variant, but the definition is loaded through the resource loader
     * and only locations ending in the HTML suffix are accepted; other items or locations give
     * null.
     */
    @Override
    public List<PropertyDefinition> copyWidgetPreferences(Item pItem, String pResolvedLocation) {
        List<PropertyDefinition> copiedPreferences = null;
        if (pItem instanceof Widget && pResolvedLocation != null
            && pResolvedLocation.endsWith(TOKEN)) {

            List<Map<String, String>> preferences = getPreferences(pResolvedLocation);
            copiedPreferences = copyPreferences(pItem, preferences);
        }
        return copiedPreferences;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.galdalor.portal.foundation.business.process.WidgetBusinessProcess#getWidgetChromes
     * (java.io.InputStream)
     */
    @Override
    public String[] getWidgetChromes(InputStream widgetHtml) {
        // creates namespace
        Namespace namespace = Namespace.getNamespace("g", "http://www.galdalor.com/2008/gadget");

        List<String> chromes = new ArrayList<String>();
        List<Element> preferences = jdomParser.getElements(widgetHtml, "preferences", "g",
            "http://www.galdalor.com/2008/gadget");
        // Without any g:preferences element an empty array is returned. Only the first such
        // element is read.
        if (preferences == null || preferences.isEmpty()) {
            return new String[0];
        }
        // JDOM's untyped child lists force the Object loop variable and the cast below; the search
        // is case-sensitive and several preferences named widgetChrome would all add their values.
        for (Object candidate : preferences.get(0).getChildren("preference", namespace)) {
            Element candidateElement = (Element) candidate;
            if (candidateElement.getAttributeValue("name").equals("widgetChrome")) {
                for (Object child : candidateElement.getChildren("enumeration", namespace)) {
                    String chrome = ((Element) child).getAttributeValue("value");
                    // strips the context root from the chrome URL
                    chromes.add(FoundationUrlUtils.stripContextRoot(chrome));
                }
            }
        }
        // Keeps document order; a widgetChrome preference with no enumeration children contributes
        // nothing, giving an empty array rather than null.
        return chromes.toArray(new String[chromes.size()]);
    }

    /**
     * Returns an empty list, never null, when no preferences were read or all of them already
     * exist.
     */
    private List<PropertyDefinition> copyPreferences(Item pItem,
        List<Map<String, String>> preferences) {
        List<PropertyDefinition> copiedPreferences = new ArrayList<>();
        if (preferences != null) {
            Item originItem = null;
            try {
                // Looks the widget up by name in the fixed context with the third flag off; when
                // it is not found the item itself is used as the origin, so only its own keys
                // block a copy.
                originItem = widgetBusinessService.getItem("[BBHOST]", pItem.getName(), false);
            } catch (ItemNotFoundException infe) {
                originItem = pItem;
            }
            for (Map<String, String> pPreference : preferences) {

                final PropertyDefinition preference = getPreference(pPreference);

                // A preference is copied only if neither the origin nor the target already has
                // that key. Since each copied one is put into pItem at once, a second preference
                // with the same name is skipped: two maps named "title" give one entry in the
                // returned list.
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
        // Null when the definition has no head element, which copyPreferences treats as nothing to
        // copy.
        List<Map<String, String>> preferences = null;

        List<Element> header = jdomParser.getElements(pIs, "head", null, null);
        // Only the first head element is searched for preferences.
        if (header != null && header.size() > 0) {
            preferences = jdomParser.getPropertiesList(header.get(0), "preferences", "g",
                "http://www.galdalor.com/2008/gadget");
        }

        return preferences;
    }

    private List<Map<String, String>> getPreferences(String resolvedUrl) {
        List<Map<String, String>> preferences = null;

        // The resource is loaded before the try block, so only failures while opening or reading
        // its stream are caught below.
        Resource resource = resourceLoaderBusinessService.loadResource(resolvedUrl);
        try {
            List<Element> header =
                jdomParser.getElements(resource.getInputStream(), "head", null, null);
            if (header != null && header.size() > 0) {
                preferences =
                    jdomParser.getPropertiesList(header.get(0), "preferences", "g",
                        "http://www.galdalor.com/2008/gadget");
            }
        } catch (IOException e) {
            // A read failure is logged and swallowed; preferences stays null, so the caller gets
            // an empty copied list rather than an exception.
            LOGGER.error(LogEvents.ERROR.WIDGET_PREFERENCES_FILE_READ_ERROR, resolvedUrl);
        }

        return preferences;
    }

    private PropertyDefinition getPreference(Map<String, String> pProperties) {
        // Validation runs first so that a map without a name or with an unsupported type throws
        // before any definition is built.
        validatePreference(pProperties);

        final PropertyDefinition propertyDefinition = new PropertyDefinition(
            pProperties.get("name"));
        propertyDefinition.setLabel(pProperties.get("label"));

        String defaultValue = pProperties.get("default");
        // Only text and textarea preferences get an empty default when none is given; for example
        // a checkbox without a default keeps a null value inside its StringPropertyValue.
        if (defaultValue == null
            && ("text".equals(pProperties.get("type")) || "textarea"
                .equals(pProperties.get("type")))) {
            defaultValue = "";
        }

        propertyDefinition.setValue(new StringPropertyValue(defaultValue));
        propertyDefinition.setViewHint(getViewHint(pProperties));
        return propertyDefinition;
    }

    /**
     * Creates and returns a ViewHint, prefixed with the preference type. Without a viewHint
     * attribute it defaults to designModeOnly,user.
     * 
     * @param pProperties
     *            the preference attributes
     * 
     * @return a ViewHint
     */
    private String getViewHint(Map<String, String> pProperties) {
        String viewHint = pProperties.get("viewHint");

        // With type "select-one" and viewHint "user" the result is "select-one,user"; with
        // viewHint missing or empty it becomes "select-one,designModeOnly,user". The type is used
        // as stored, so a missing type would appear as "null", though validation rejects that
        // earlier.
        if (viewHint != null && viewHint.length() > 0) {
            viewHint = pProperties.get("type") + "," + viewHint;
        } else {
            viewHint =
                new StringBuilder().append(pProperties.get("type")).append(",")
                    .append("designModeOnly,user")
                    .toString();
        }
        return viewHint;
    }

    private void validatePreference(Map<String, String> pProperties) {

        // Checks only that the key is present; a name key mapped to a null or empty value passes.
        if (!pProperties.containsKey("name")) {
            throw new FoundationRuntimeException("g:preferences name is a mandatory field");
        }

        validatePreferenceType(pProperties);

    }

    private void validatePreferenceType(Map<String, String> pProperties) {

        // A missing type reaches this check as null and is rejected like any other unsupported
        // value.
        if (!isPreferenceTypeSupported(pProperties.get("type"))) {
            throw new FoundationRuntimeException("Preference type (" + pProperties.get("type")
                + ") is not supported");

        }
    }

    private boolean isPreferenceTypeSupported(String pType) {

        // Exact, case-sensitive match against the fixed list, so "Text" or "select" are refused; a
        // null pType never matches because equals returns false for null.
        for (String type : SUPPORTED_PREFERENCE_TYPES) {
            if (type.equals(pType)) {
                return true;
            }
        }
        return false;
    }
}
