/*
 * Spring repository that resolves location strings through the injected ResourceLoader and reads a
 * resource's whole content into memory, either as bytes or as text decoded with a given encoding
 * (UTF-8 by default), closing the input stream in every case.
 */
package com.galdalor.portal.foundation.integration.resource.impl;

import com.galdalor.portal.foundation.integration.resource.ResourceDao;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Repository;

@Repository("resourceDao")
public class ResourceDaoImpl implements ResourceDao {

    @Autowired
    private ResourceLoader resourceLoader;

    public ResourceDaoImpl() {
    }

    /**
     * The loader returns a handle without checking that anything exists at the location; reading
     * it fails later.
     */
    public Resource loadResource(String pResolvedUrl){
        return this.resourceLoader.getResource(pResolvedUrl);
    }

    public String fetchResourceAsString(Resource resource) throws IOException {
        return fetchResourceAsString(resource, "UTF-8");
    }

    /**
     * All bytes are read before decoding; an unsupported encoding name throws
     * UnsupportedEncodingException, an IOException.
     */
    public String fetchResourceAsString(Resource resource, String encoding) throws IOException {
        String returnedString;
        InputStream inputStream=null;
        byte[] returnedBytes;
        try {
            inputStream = resource.getInputStream();
            returnedBytes = IOUtils.toByteArray(inputStream);
            returnedString = new String(returnedBytes, encoding);
        } catch (IOException e) {
            throw e;
        }finally{
            // closeQuietly tolerates null, which is what remains when getInputStream itself
            // throws.
            IOUtils.closeQuietly(inputStream);
        }

        return returnedString;
    }

    public byte[] fetchResourceAsByteArray(Resource resource) throws IOException {
        InputStream inputStream=null;
        byte[] returnedBytes;
        try {
            inputStream = resource.getInputStream();
            returnedBytes = IOUtils.toByteArray(inputStream);

        }finally{
            IOUtils.closeQuietly(inputStream);
        }

        return returnedBytes;
    }
}
