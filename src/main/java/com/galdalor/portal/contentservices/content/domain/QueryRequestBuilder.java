/*
 * Builds a QueryRequest starting from the defaults of its no-argument constructor, with one fluent
 * method per setting. Each method forwards to the same single instance. build returns that
 * instance rather than a copy, so calls made after build still change the request already
 * returned.
 */
package com.galdalor.portal.contentservices.content.domain;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

public class QueryRequestBuilder {
	//	CHECKSTYLE:OFF
	private QueryRequest instance;

	public QueryRequestBuilder() {
		this.instance = new QueryRequest();
	}

	public QueryRequest build() {
		return instance;
	}

	/**
	 * Copies the ids into a set and adds them to any ids already present.
	 */
	public QueryRequestBuilder ids(String... idsRequest) {
		this.instance.ids(new HashSet(Arrays.asList(idsRequest)));
		return this;
	}

	/**
	 * Can only switch the flag on. Use QueryRequest directly to turn it off.
	 */
	public QueryRequestBuilder loadTargetRelationships() {
		instance.loadTargetRelationships(true);
		return this;
	}

	public QueryRequestBuilder loadRecursiveRelationships(boolean load) {
		instance.loadRecursiveRelationships(load);
		return this;
	}

	public QueryRequestBuilder loadProperties() {
		instance.loadProperties(true);
		return this;
	}

	public QueryRequestBuilder loadProperties(boolean load) {
		instance.loadProperties(load);
		return this;
	}

	public QueryRequestBuilder loadSourceRelationships(boolean load) {
		instance.loadSourceRelationships(load);
		return this;
	}

	/**
	 * Replaces the whole type set with an immutable one-element set. A second call keeps only the
	 * last type, and the default structured content type is dropped.
	 */
	public QueryRequestBuilder loadContentTypes(String string) {
		instance.loadContentForTypes(Collections.singleton(string));
		return this;
	}

	/**
	 * Replaces any earlier mime types with one immutable entry. This also makes loadProperties
	 * report true.
	 */
	public QueryRequestBuilder loadContentForMimeTypes(String mimeType) {
		instance.loadContentForMimeTypes(Collections.singleton(mimeType));
		return this;
	}

	/**
	 * Through QueryRequest.paths, any "!"-prefixed entries are recorded as exclusions at once.
	 */
	public QueryRequestBuilder paths(String... paths) {
		instance.paths(new HashSet(Arrays.asList(paths)));
		return this;
	}

	public QueryRequestBuilder loadRenditions() {
		instance.loadRenditions(true);
		return this;
	}

	public QueryRequestBuilder loadChildren() {
		instance.loadChildren(true);
		return this;
	}

	public QueryRequestBuilder loadVersions() {
		instance.loadVersions(true);
		return this;
	}

	public QueryRequestBuilder loadChildrenRecursive() {
		instance.loadChildrenRecursive(true);
		return this;
	}

	/**
	 * Adds one repository to those already present.
	 */
	public QueryRequestBuilder repositories(String contentRepository) {
		instance.repositories(Collections.singleton(contentRepository));
		return this;
	}

	public QueryRequestBuilder inlineRelationshipsContent(boolean inline) {
		this.instance.inlineRelationshipsContent(inline);
		return this;
	}
	//	CHECKSTYLE:ON
}
