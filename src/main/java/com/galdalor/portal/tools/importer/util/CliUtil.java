package com.galdalor.portal.tools.importer.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CliUtil {

    /**
     * Each "-x" token starts a key, and the following plain tokens are comma-joined under it. For
     * example, "-P a b" gives P=a,b; a repeated "-P" starts the key over. A flag with no value is
     * stored as null, so containsKey still reports it. Values before any flag go under a null key.
     */
    public static Map<String,String> getArgValuesMap(String[] pArgs) {
        Map<String, String> valuesMap = new HashMap<String, String>();
        String key = null;
        for(Iterator<String> iterator= Arrays.asList(pArgs).iterator();iterator.hasNext();){
            String arg = iterator.next();
            String value =null;
            if(arg.startsWith("-")){
                // Every hyphen is removed, not just the leading ones, so "--my-flag" becomes
                // "myflag".
                key = arg.replaceAll("-", "");
            } else {
                if(valuesMap.get(key)!= null){
                    value = valuesMap.get(key) + "," +arg;
                } else {
                    value = arg;
                }

            }
            valuesMap.put(key, value);
        }
        return valuesMap;
    }

    public static Map<String,String> getVarargArgValuesMap(String... args) {
        return getArgValuesMap(args);
    }

}
