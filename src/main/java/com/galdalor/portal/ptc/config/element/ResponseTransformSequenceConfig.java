/*
 * Adds a status-code interval expression to the inherited response-transformer holder and tests
 * status codes against it.
 */
package com.galdalor.portal.ptc.config.element;

import com.galdalor.portal.ptc.config.element.convenience.holder.ResponseTransformerConfigHolderImpl;
import com.galdalor.portal.ptc.utils.match.IntervalExpressionMatcher;

public class ResponseTransformSequenceConfig extends ResponseTransformerConfigHolderImpl {

	private IntervalExpressionMatcher intervalExpressionMatcher;
	private String statusCodeIntervalExpression;

	public void setStatusCodeIntervalExpression(String statusCodeIntervalExpression) {
		this.statusCodeIntervalExpression = statusCodeIntervalExpression;
		// Building the matcher here keeps it in step with the stored expression, so
		// matchStatusCode never parses the string itself.
		this.intervalExpressionMatcher = new IntervalExpressionMatcher(statusCodeIntervalExpression);
	}

	public String getStatusCodeIntervalExpression() {
		return statusCodeIntervalExpression;
	}

	/**
	 * With no expression set the matcher is null and every code matches, e.g. both 200 and 404
	 * return true.
	 */
	public boolean matchStatusCode(int statusCode) {
		if (this.intervalExpressionMatcher == null) {
			return true;
		}

		return this.intervalExpressionMatcher.matches(statusCode);
	}
}
