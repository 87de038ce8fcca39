/*
 * Binds the retrofit.* configuration keys to a list of service entries, addressed as
 * retrofit.services[n]; the list starts empty rather than null when no services are configured.
 */
package com.github.mirenor.retrofit.spring.boot.autoconfigure;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "retrofit")
public class RetrofitProperties {

    /**
     * retrofit interfaces to register as beans
     */
    private List<ServiceProperties> services = new ArrayList<>();

    public List<ServiceProperties> getServices() {
        return services;
    }

    public void setServices(List<ServiceProperties> services) {
        this.services = services;
    }
}
