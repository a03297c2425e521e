/*
 * Contract for running an include request and returning its result as a string.
 */
package com.galdalor.portal.foundation.presentation.renderer.ginclude;

import java.io.IOException;
import java.net.URISyntaxException;

import javax.servlet.ServletException;

public interface IncludeService {
    String invoke(IncludeRequest includeRequest) throws URISyntaxException, ServletException, IOException;
}
