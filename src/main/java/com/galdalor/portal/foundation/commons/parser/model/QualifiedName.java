/*
 * Collects QName constants for standard HTML tags and for g: and bb: prefixed custom tags, and
 * builds three lowercase lookup sets of tag names. Every QName uses the one-argument constructor,
 * so the prefix stays inside the local part, e.g. G_INCLUDE has local part "g:include" and no
 * namespace. The static block runs after the field initializers above it, fills the sets from
 * those constants, then assigns the remaining custom-tag constants.
 */
package com.galdalor.portal.foundation.commons.parser.model;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * Provides constants of the most common HTML tag names
 *
 */
public final class QualifiedName {
    // suppresses default constructor, ensuring non-instantiability.
    private QualifiedName() {
        super();
    }

    public static final QName HTML = new QName("html");
    public static final QName HEAD = new QName("head");
    public static final QName SCRIPT = new QName("script");
    public static final QName STYLE = new QName("style");
    public static final QName A = new QName("a");
    public static final QName BODY = new QName("body");
    public static final QName DIV = new QName("div");
    public static final QName G_INCLUDE = new QName("g:include");
    public static final QName G_MODEL = new QName("g:model");
    public static final QName G_PLACEHOLDER = new QName("g:placeholder");

    public static final QName BR = new QName("br");
    public static final QName HR = new QName("hr");
    public static final QName INPUT = new QName("input");
    public static final QName FRAME = new QName("frame");
    public static final QName AREA = new QName("area");
    public static final QName IMG = new QName("img");
    public static final QName LINK = new QName("link");
    public static final QName COL = new QName("col");
    public static final QName BASE = new QName("base");
    public static final QName BASEFONT = new QName("basefont");
    public static final QName PARAM = new QName("param");
    public static final QName META = new QName("meta");

    /**
     * Lowercase names of tags written without a closing tag; since HashSet matching is
     * case-sensitive, lookups must pass a lowercased name.
     */
    public static final Set<String> SELF_CLOSING_QNAMES = new HashSet<String>();

    public static final Set<String> BODY_RESOURCE_QNAMES;

    public static final Set<String> HEADER_RESOURCE_QNAMES;

    public static final QName G_HTTP_PARAM;
    public static final QName G_PARAM;
    public static final QName G_FILTER;
    public static final QName G_SORTER;
    public static final QName G_TEMPLATE;
    public static final QName G_PROXY_PARAM;
    public static final QName G_PREFERENCE_PARAM;
    public static final QName G_PREFERENCE_PARAM_SET;
    public static final QName G_PREFERENCE_PARAM_MAP;
    public static final QName BB_RESOURCES;

    static {
        // Relies on BR through META already being assigned in textual order; moving this block
        // above those fields would pass nulls and fail here.
        for (final QName qName : Arrays.asList(BR, HR, INPUT, FRAME, AREA, IMG, LINK, COL, BASE, BASEFONT, PARAM, META)) {
            SELF_CLOSING_QNAMES.add(qName.getLocalPart().toLowerCase());
        }

        BODY_RESOURCE_QNAMES = new HashSet<String>();
        // A and IMG count as resources only in the body and STYLE only in the head, while SCRIPT
        // and LINK appear in both sets.
        for (final QName qName : Arrays.asList(SCRIPT, LINK, IMG, A)) {
            BODY_RESOURCE_QNAMES.add(qName.getLocalPart().toLowerCase());
        }
        HEADER_RESOURCE_QNAMES = new HashSet<String>();
        for (final QName qName : Arrays.asList(SCRIPT, LINK, STYLE)) {
            HEADER_RESOURCE_QNAMES.add(qName.getLocalPart().toLowerCase());
        }

        // These finals are assigned only here, so no static initializer running before this point
        // may read them.
        G_HTTP_PARAM = new QName("g:http-param");
        G_PARAM = new QName("g:param");
        G_FILTER = new QName("g:filter");
        G_SORTER = new QName("g:sorter");
        G_TEMPLATE = new QName("g:template");
        G_PROXY_PARAM = new QName("g:http-proxy-param");

        G_PREFERENCE_PARAM = new QName("g:http-preference-param");
        G_PREFERENCE_PARAM_SET = new QName("g:http-preference-param-set");
        G_PREFERENCE_PARAM_MAP = new QName("g:http-preference-param-map");

        BB_RESOURCES = new QName("bb:resources");
    }
}
