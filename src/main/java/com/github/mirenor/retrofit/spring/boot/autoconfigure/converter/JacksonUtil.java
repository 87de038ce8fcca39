/*
 * Supplies one shared ObjectMapper that leaves null fields out when writing JSON and ignores
 * unknown properties when reading it.
 */
package com.github.mirenor.retrofit.spring.boot.autoconfigure.converter;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JacksonUtil {

    /**
     * holder class
     */
    private static class ObjectMapperHolder {
        /**
         * The JVM initializes this holder class once, on the first getMapper call, so the mapper
         * is created lazily and every caller receives the same instance.
         */
        static final ObjectMapper mapper = new ObjectMapper()
                .setSerializationInclusion(JsonInclude.Include.NON_NULL)
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * private constructor
     */
    private JacksonUtil() {
    }

    /**
     * get singleton instance
     *
     * @return ObjectMapper
     */
    public static ObjectMapper getMapper() {
        return ObjectMapperHolder.mapper;
    }

}
