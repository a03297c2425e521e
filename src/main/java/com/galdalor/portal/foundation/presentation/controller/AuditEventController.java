/*
 * Serves two GET endpoints over audit data. The first turns optional request parameters into a
 * query and puts the resulting events into an XML marshalling view, and the second returns audit
 * metadata directly as the response body. Both use one auditing service, chosen when Spring hands
 * over the application context: the "auditingBusinessService" bean inside a context bean named
 * "auditingContext", or a DummyAuditingBusinessService when either bean is not defined. Bad date
 * or action parameters become RequestParameterException before the service is called. Runtime
 * failures from the service are logged and rethrown unchanged.
 */
package com.galdalor.portal.foundation.presentation.controller;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.auditing.AuditingBusinessService;
import com.galdalor.portal.foundation.business.auditing.impl.DummyAuditingBusinessService;
import com.galdalor.portal.foundation.domain.auditing.AuditEvent;
import com.galdalor.portal.foundation.domain.auditing.AuditEventType;
import com.galdalor.portal.foundation.domain.auditing.AuditEvents;
import com.galdalor.portal.foundation.domain.auditing.AuditMetadata;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.presentation.exceptions.RequestParameterException;
import com.galdalor.portal.foundation.presentation.logging.ControllerExceptionLogger;
import com.galdalor.portal.foundation.presentation.logging.LogEvents;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.DatatypeConverter;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.oxm.Marshaller;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.View;

/**
 * Rest controller class which handles incoming HTTP GETs for retrieval of portal events.
 *
 * @see AuditEvent
 * @see AbstractBaseController
 */
@Controller
public class AuditEventController extends AbstractBaseController<AuditEvent> implements ApplicationContextAware {

    /**
     * Assigned only in setApplicationContext and null until Spring calls it, so both handlers
     * depend on that callback having run first.
     */
    private AuditingBusinessService auditingBusinessService;
    /**
     * Logger.
     */
    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(AuditEventController.class);

    private ApplicationContext parentApplicationContext;

    /**
     * @param xmlMarshaller Marshaller
     */
    @Autowired
    public AuditEventController(@Qualifier("jaxb2Marshaller") final Marshaller xmlMarshaller, final ApplicationConfiguration pApplicationConfiguration) {
        super(xmlMarshaller, pApplicationConfiguration);
    }

    /**
     * Handles HTTP GET requests for retrieving AuditEvents.
     *
     * @param modelMap                    ModelMap
     * @param context                     the context
     * @param actions the action
     * @param item                        item
     * @param itemTitle                   the item title
     * @param itemTypes                   the item type
     * @param user                        the user
     * @param from                        the from date
     * @param to                          the to date
     * @param includeDates                a flag indicating whether StartDate and EndDate are regarded as part of the context
     * @param pageSize                    the page size
     * @param offset                      the offset
     * @return jaxb model/view
     */
    @RequestMapping(value = "/auditevents", method = RequestMethod.GET)
    public View getAuditEvents(
            final ModelMap modelMap,
            @RequestParam(value = "context", required = false) final String context,
            @RequestParam(value = "action", required = false) final String actions,
            @RequestParam(value = "item", required = false) final String item,
            @RequestParam(value = "itemtitle", required = false) final String itemTitle,
            @RequestParam(value = "itemtype", required = false) final String itemTypes,
            @RequestParam(value = "user", required = false) final String user,
            @RequestParam(value = "from", required = false) final String from,
            @RequestParam(value = "to", required = false) final String to,
            @RequestParam(value = "dates", required = false) Boolean includeDates,
            @RequestParam(value = "ps", required = false) Integer pageSize,
            @RequestParam(value = "of", required = false) Integer offset
    ) {
        // A null page size or offset falls back to the integer configuration value under these
        // keys. getDefault does not cache it, so each request reads the configuration again.
        pageSize = getDefault(pageSize, "foundation.auditEventController.getAuditEvents.pageSize.default");
        offset = getDefault(offset, "foundation.auditEventController.getAuditEvents.offset.default");

        // The guard skips building the eleven-element varargs array when debug logging is off.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("getAuditEvents({},{},{},{},{},{},{},{},{},{},{})",
                    context,
                    actions,
                    item,
                    itemTitle,
                    itemTypes,
                    user,
                    from,
                    to,
                    includeDates,
                    pageSize,
                    offset);

        }
        AuditEvents auditEvents;

        // A missing dates flag defaults to true in code, unlike page size and offset, which come
        // from configuration.
        if(includeDates == null) {
            includeDates = Boolean.TRUE;
        }

        // An absent or blank from or to value yields a null Date, and that null is passed on to
        // the service as is.
        final Date fromDate = convertToDate(from);
        final Date toDate = convertToDate(to);
        final AuditEventType[] auditEventTypes;
        // An unknown action name makes AuditEventType.valueOf throw IllegalArgumentException,
        // which is reported as a parameter error without the original cause attached.
        try {
            auditEventTypes = convertToAuditEvents(actions);
        } catch (IllegalArgumentException e) {
            throw new RequestParameterException("action value is incorrect");
        }
        try {
            auditEvents = auditingBusinessService.getAuditEvents(
                    context,
                    auditEventTypes,
                    item,
                    itemTitle,
                    itemTypes,
                    user,
                    fromDate,
                    toDate,
                    includeDates,
                    offset,
                    pageSize);
        } catch (RuntimeException e) {
            // Passes the exception, three candidate log event codes (Hibernate, ACL data access
            // and transaction) and its message to ControllerExceptionLogger. The same exception is
            // then rethrown, so the caller sees the original failure.
            ControllerExceptionLogger.handle(
                    e,
                    LOGGER,
                    LogEvents.ERROR.HIBERNATE_EX_GET_AUDIT_EVENTS,
                    LogEvents.ERROR.ACL_DATA_ACCESS_EX_GET_AUDIT_EVENTS,
                    LogEvents.ERROR.TRANSACTION_EX_GET_AUDIT_EVENTS,
                    e.getMessage());
            throw e;
        }
        // The events are stored under "auditEvents" for the marshalling view created next, which
        // uses the marshaller given to the constructor.
        modelMap.addAttribute("auditEvents", auditEvents);

        return this.createMarshallingView();
    }

    /**
     * Gets Audit Metadata.
     *
     * @return auditMetadata
     */
    @RequestMapping(value = "/auditmeta", method = RequestMethod.GET)
    @ResponseBody
    public AuditMetadata getAuditMetadata() {
        // Takes no parameters. The result is written through @ResponseBody instead of a view, and
        // runtime failures get the same log-and-rethrow handling with metadata-specific event
        // codes.
        LOGGER.debug("getAuditMetadata()");

        try {
            final AuditMetadata auditMetadata = this.auditingBusinessService.getAuditMetadata();

            return auditMetadata;
        } catch (RuntimeException e) {
            ControllerExceptionLogger.handle(
                    e,
                    LOGGER,
                    LogEvents.ERROR.HIBERNATE_EX_GET_AUDIT_METADATA,
                    LogEvents.ERROR.ACL_DATA_ACCESS_EX_GET_AUDIT_METADATA,
                    LogEvents.ERROR.TRANSACTION_EX_GET_AUDIT_METADATA,
                    e.getMessage());
            throw e;
        }
    }    
    
    /**
     * DatatypeConverter.parseDateTime accepts the XML Schema dateTime lexical form. Any other text
     * throws IllegalArgumentException, which is wrapped with its cause kept.
     */
    private Date convertToDate(final String strDate) throws RequestParameterException {
        Date returnDate = null;
        if (!empty(strDate)) {
            try {
                Calendar calendar = DatatypeConverter.parseDateTime(strDate);
                returnDate = calendar.getTime();
            } catch (IllegalArgumentException e) {
                throw new RequestParameterException("date in in correct format", e);
            }
        }
        return returnDate;
    }

    /**
     * Whitespace-only text counts as empty, so "   " behaves like a missing parameter.
     */
    private boolean empty(final String str) {
        return str == null || "".equals(str.trim());
    }

    /**
     * Blank input gives an empty array, not null. Tokens are not trimmed and valueOf is
     * case-sensitive, so "X, Y" fails on " Y", and ",X" fails on its leading empty token.
     * Duplicates collapse in the HashSet, and the array order is unspecified.
     */
    private AuditEventType[] convertToAuditEvents(String eventTypes) {
        if (empty(eventTypes)) {
            return new AuditEventType[]{};
        }
        String[] types = eventTypes.split(",");
        Set<AuditEventType> auditEventTypes = new HashSet<AuditEventType>();
        for (String type : types) {
                auditEventTypes.add(AuditEventType.valueOf(type));
        }
        // The array is sized to the set, so toArray fills it and returns that same array.
        AuditEventType[] eventsArray = new AuditEventType[auditEventTypes.size()];
        return auditEventTypes.toArray(eventsArray);
    }

    /**
     * A NoSuchBeanDefinitionException for either bean name switches auditing off through the dummy
     * service. Other BeansException types, and a ClassCastException when a bean has an unexpected
     * type, are not caught here.
     */
    private AuditingBusinessService getAuditingBusinessService() {
        AuditingBusinessService auditingService = null;
        try {
            ApplicationContext auditingContext = (ApplicationContext) parentApplicationContext.getBean("auditingContext");
            auditingService = (AuditingBusinessService) auditingContext.getBean("auditingBusinessService");
            LOGGER.info("Auditing enabled.");
        } catch (NoSuchBeanDefinitionException e) {
            auditingService = new DummyAuditingBusinessService();
            LOGGER.info("Auditing disabled.");
        }
        return auditingService;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // The context must be stored before the lookup, because getAuditingBusinessService reads
        // parentApplicationContext.
        parentApplicationContext = applicationContext;
        this.auditingBusinessService = getAuditingBusinessService();
    }
}
