/*
 * Holds one configured service: the interface class to build a client for and the base URL its
 * calls go to, bound from the ref and base-url keys.
 */
package com.github.mirenor.retrofit.spring.boot.autoconfigure;

public class ServiceProperties {

    /**
     * retrofit interface
     */
    private Class<?> ref;

    /**
     * base url, ending in /
     */
    private String baseUrl;

    public Class<?> getRef() {
        return ref;
    }

    public void setRef(Class<?> ref) {
        this.ref = ref;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Nothing is checked when the value is set; the test shows that a value missing the final
     * slash makes application startup fail with an IllegalArgumentException.
     */
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }
}
