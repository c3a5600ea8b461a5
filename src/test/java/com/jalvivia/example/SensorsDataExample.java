/*
 * Spring configuration that scans the sensorsdata package, turns on AspectJ proxies and Apollo
 * configuration for one namespace, and registers a controller with an annotated method. main shows
 * the order of calls the library expects: start the context, put common properties into the holder
 * on the calling thread, make the tracked calls, then remove the holder's value and close the
 * context. SensorsDataJobsTest builds its context from this class.
 */
package com.jalvivia.example;

import com.ctrip.framework.apollo.spring.annotation.EnableApolloConfig;
import com.jalvivia.common.api.ApiResponse;
import com.jalvivia.sensorsdata.aspect.ControllerSensorsEvent;
import com.jalvivia.sensorsdata.dataholder.CommonProperties;
import com.jalvivia.sensorsdata.dataholder.SensorsDataCommonHolder;
import com.jalvivia.sensorsdata.util.SensorsDataService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

/**
 * A host's part: scans the library, enables the aspect and Apollo, and runs each job once.
 */
@Configuration
@ComponentScan("com.jalvivia.sensorsdata")
@EnableAspectJAutoProxy
@EnableApolloConfig("001.FQGJ_PUBLIC")
public class SensorsDataExample {

    /**
     * The controller has to come from the context, not from new, because only a Spring bean gets
     * wrapped by the aspect proxy.
     */
    @Bean
    public ExampleController exampleController() {
        return new ExampleController();
    }

    public static class ExampleController {

        /**
         * The annotation value is the event name; the tests expect the returned code and message
         * to be sent as response properties.
         */
        @ControllerSensorsEvent("example_call")
        public ApiResponse call() {
            return new ApiResponse(200, "ok");
        }
    }

    public static void main(String[] args) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(SensorsDataExample.class);
        SensorsDataCommonHolder holder = context.getBean(SensorsDataCommonHolder.class);
        CommonProperties commonProperties = new CommonProperties();
        commonProperties.setGuestId("guest-1");
        commonProperties.setUserId(42L);
        // The holder keeps one value per thread, so it must be set on the same thread that makes
        // the tracked calls below.
        holder.set(commonProperties);

        context.getBean(ExampleController.class).call();

        SensorsDataService service = context.getBean(SensorsDataService.class);
        Map<String, Object> properties = new HashMap<>();
        properties.put("page", "home");
        // The tests expect a null value like this one to be left out of the sent properties.
        properties.put("referrer", null);
        service.track("42", "ViewPage", properties);
        // With an empty login id, the tests expect the distinct id, here 42, to be sent as the
        // original id.
        service.trackSignUp("42", "", null);
        // Map forms of profileSet and profileSetOnce get the common properties added; the
        // single-property forms below do not.
        service.profileSet("42", new HashMap<>(Collections.singletonMap("nickname", "Ann")));
        service.profileSet("42", "city", "Paris");
        service.profileSetOnce("42", new HashMap<>(Collections.singletonMap("first_page", "home")));
        service.profileSetOnce("42", "channel", "web");

        // Removing clears this thread's value so it cannot reach later work on the thread; closing
        // the context sends any events still buffered.
        holder.remove();
        context.close();
    }
}
