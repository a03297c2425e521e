/*
 * Declares one method that turns a provider configuration into a DataProvider.
 */
package com.galdalor.portal.ptc.provider;

import com.galdalor.portal.ptc.config.element.DataProviderConfig;

public interface DataProviderFactory {

    DataProvider createDataProvider(DataProviderConfig dataProviderConfig);
}
