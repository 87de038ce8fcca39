/*
 * Builds Retrofit client proxies for the configured services and registers each one as a Spring
 * bean. A default Jackson converter factory and a default OkHttpClient are declared only when the
 * application defines no bean of that type. Both are injected into fields and shared by every
 * service. After injection, registerService walks the configured service list and registers one
 * bean definition per entry. Each definition's supplier calls createService to build the proxy
 * when Spring first creates that bean.
 */
package com.github.mirenor.retrofit.spring.boot.autoconfigure;

import com.github.mirenor.retrofit.spring.boot.autoconfigure.converter.JacksonUtil;

import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import okhttp3.OkHttpClient;

import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

@Configuration("r2ac")
@EnableConfigurationProperties({ RetrofitProperties.class })
@ConditionalOnClass({ Retrofit.class, JacksonConverterFactory.class })
public class RetrofitAutoConfiguration {

    @Resource
    private RetrofitProperties retrofitProperties;

    @Resource
    private DefaultListableBeanFactory defaultListableBeanFactory;

    // Looked up by the field's name, then by type, so every service uses the bean named
    // r2OkHttpClient, or else the application's only OkHttpClient.
    @Resource
    private OkHttpClient r2OkHttpClient;

    @Resource
    private JacksonConverterFactory r2JacksonConverterFactory;

    // Declared static so Spring can make this bean without first building this configuration,
    // which itself needs the bean injected.
    @ConditionalOnMissingBean
    @Bean(name = "r2JacksonConverterFactory")
    public static JacksonConverterFactory jacksonConverterFactory() {
        return JacksonConverterFactory.create(JacksonUtil.getMapper());
    }

    @ConditionalOnMissingBean
    @Bean(name = "r2OkHttpClient")
    public static OkHttpClient okHttpClient() {
        return new OkHttpClient.Builder().build();
    }

    /**
     * create bean use supplier
     *
     * @param baseUrl      base url
     * @param serviceClass retrofit interface
     * @param <T>          interface type
     * @return instance
     */
    private <T> T createService(final String baseUrl, Class<T> serviceClass) {
        // Retrofit's builder rejects a base URL whose path does not end in "/", so each configured
        // baseUrl must end with one.
        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(r2JacksonConverterFactory);
        // Each service gets its own Retrofit instance, but all of them share the injected client
        // and converter factory.
        Retrofit retrofit = builder.client(r2OkHttpClient).build();
        return retrofit.create(serviceClass);
    }

    @PostConstruct
    public void registerService() {
        List<ServiceProperties> services = retrofitProperties.getServices();
        services.forEach(service -> {
            Class<?> serviceClass = service.getRef();
            String baseUrl = service.getBaseUrl();

            String simpleName = serviceClass.getSimpleName();
            // Only the first letter is lowercased, so an interface named UserApi becomes bean
            // userApi, and two services with the same simple name produce the same bean name.
            String beanName = simpleName.substring(0, 1).toLowerCase() + simpleName.substring(1);

            BeanDefinitionBuilder definitionBuilder = BeanDefinitionBuilder.rootBeanDefinition(serviceClass);
            AbstractBeanDefinition beanDefinition = definitionBuilder.getBeanDefinition();

            // The lambda captures this entry's baseUrl and serviceClass, so the proxy is built not
            // here but when Spring first creates the bean.
            beanDefinition.setInstanceSupplier(() -> {
                return createService(baseUrl, serviceClass);
            });
            defaultListableBeanFactory.registerBeanDefinition(beanName, beanDefinition);
        });
    }
}
