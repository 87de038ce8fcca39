/*
 * Boots a minimal Spring Boot application without a web server, configured through properties to
 * register UserApi against a local MockWebServer, and checks the requests it sends and the replies
 * it decodes. Before each test a fresh server starts; afterwards the context is closed first and
 * then the server, and userApi stores the context so that this cleanup can reach it. The tests
 * cover JSON mapping, replacing the default OkHttpClient, the trailing-slash rule and a start with
 * no services.
 */
package com.github.mirenor.retrofit.spring.boot.autoconfigure;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.support.GenericApplicationContext;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

class RetrofitAutoConfigurationTest {

    /**
     * The paths have no leading slash, so they resolve under the base URL's path: /api/ plus
     * users/1 gives /api/users/1.
     */
    interface UserApi {
        @GET("users/1")
        Call<User> get();

        @POST("users")
        Call<User> create(@Body User user);
    }

    /**
     * With age left null, the POST body the test expects is {"name":"bob"}, so the null field must
     * be left out.
     */
    public static class User {
        public String name;
        public Integer age;
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class App {
    }

    static class OwnClient {
        /**
         * Reuses the name r2OkHttpClient, which the default client is checked under, and adds an
         * X-Own header so that requests sent through this client can be recognised.
         */
        @Bean(name = "r2OkHttpClient")
        OkHttpClient client() {
            return new OkHttpClient.Builder()
                    .addInterceptor(chain -> chain.proceed(chain.request().newBuilder().header("X-Own", "yes").build()))
                    .build();
        }
    }

    /**
     * Returns the same client under the default bean name client, so the replacement is tested by
     * type as well as by name.
     */
    static class OwnClientUnderAnotherName {
        @Bean
        OkHttpClient client() {
            return new OwnClient().client();
        }
    }

    private final MockWebServer server = new MockWebServer();

    private ConfigurableApplicationContext context;

    @BeforeEach
    void start() throws IOException {
        server.start();
    }

    @AfterEach
    void stop() throws IOException {
        if (context != null) {
            context.close();
        }
        server.shutdown();
    }

    private UserApi userApi(String baseUrl, Class<?>... sources) {
        // Disabling circular references makes startup fail if the client and service beans depend
        // on each other in a cycle.
        context = new SpringApplicationBuilder(App.class).sources(sources).web(WebApplicationType.NONE)
                .initializers(c -> ((GenericApplicationContext) c).setAllowCircularReferences(false))
                .properties("retrofit.services[0].ref=" + UserApi.class.getName(),
                        "retrofit.services[0].base-url=" + baseUrl)
                .run();
        return (UserApi) context.getBean("userApi");
    }

    @Test
    void configuredServiceCallsItsServerThroughJackson() throws Exception {
        UserApi api = userApi(server.url("/api/").toString());
        // The replies are served in the order they are queued; the unknown field in the first one
        // must be ignored without failing the call.
        server.enqueue(new MockResponse().setBody("{\"name\":\"ann\",\"unknown\":1}"));
        server.enqueue(new MockResponse().setBody("{\"name\":\"bob\",\"age\":3}"));

        assertThat(api.get().execute().body().name).isEqualTo("ann");
        User bob = new User();
        bob.name = "bob";
        assertThat(api.create(bob).execute().body().age).isEqualTo(3);

        RecordedRequest get = server.takeRequest();
        assertThat(get.getMethod() + " " + get.getPath()).isEqualTo("GET /api/users/1");
        RecordedRequest post = server.takeRequest();
        assertThat(post.getMethod() + " " + post.getPath()).isEqualTo("POST /api/users");
        assertThat(post.getBody().readUtf8()).isEqualTo("{\"name\":\"bob\"}");
    }

    @ParameterizedTest
    @ValueSource(classes = { OwnClient.class, OwnClientUnderAnotherName.class })
    void applicationsOwnClientReplacesTheDefault(Class<?> own) throws Exception {
        // The root URL suffices here because only the request header is checked.
        UserApi api = userApi(server.url("/").toString(), own);
        server.enqueue(new MockResponse().setBody("{}"));

        api.get().execute();

        assertThat(server.takeRequest().getHeader("X-Own")).isEqualTo("yes");
    }

    @Test
    void baseUrlWithoutFinalSlashFailsTheService() {
        // /api lacks the final slash; the root cause's message must name that exact URL.
        assertThatThrownBy(() -> userApi(server.url("/api").toString()))
                .hasRootCauseInstanceOf(IllegalArgumentException.class)
                .hasRootCauseMessage("baseUrl must end in /: " + server.url("/api"));
    }

    @Test
    void startsWithNoServices() {
        // No services are configured, yet the default client bean must still be present under
        // r2OkHttpClient.
        context = new SpringApplicationBuilder(App.class).web(WebApplicationType.NONE).run();

        assertThat(context.getBean("r2OkHttpClient")).isInstanceOf(OkHttpClient.class);
    }
}
