/*
 * Tests the library end to end against a local HTTP receiver on port 8106. Each sending test calls
 * the service, the holder or an annotated controller, then reads the result through sent(), which
 * flushes the SDK, parses what the receiver captured and clears it. The context, service and
 * holder are static and shared by every test, and the After hook clears the holder so one test's
 * common properties cannot leak into the next.
 */
package com.jalvivia.sensorsdata;

import com.jalvivia.common.utils.JSONUtils;
import com.jalvivia.example.SensorsDataExample;
import com.jalvivia.sensorsdata.aspect.ControllerSensorsEvent;
import com.jalvivia.sensorsdata.dataholder.CommonProperties;
import com.jalvivia.sensorsdata.dataholder.SensorsDataCommonHolder;
import com.jalvivia.sensorsdata.util.SensorsDataService;
import com.sensorsdata.analytics.javasdk.SensorsDataAPI;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import sensors.SensorsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class SensorsDataJobsTest {

    private static HttpServer server;

    private static AnnotationConfigApplicationContext context;

    private static SensorsDataService service;

    private static SensorsDataCommonHolder holder;

    /**
     * Passed to the context as a second configuration class, which makes it a proxied bean;
     * plain() uses the annotation's default event name, and failing() always throws.
     */
    public static class TestController {

        @ControllerSensorsEvent
        public String plain() {
            return "done";
        }

        @ControllerSensorsEvent("failing")
        public void failing() {
            throw new IllegalStateException("boom");
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // The receiver starts first so that it is already listening when events are flushed to
        // port 8106.
        server = SensorsServer.start(8106);
        context = new AnnotationConfigApplicationContext(SensorsDataExample.class, TestController.class);
        service = context.getBean(SensorsDataService.class);
        holder = context.getBean(SensorsDataCommonHolder.class);
    }

    /**
     * Runs after all tests. It clears the captured records, tracks one event without flushing, and
     * checks that closing the context alone delivers it. The server stops only after the close so
     * this final send still reaches it.
     */
    @AfterClass
    public static void closingTheContextFlushesPendingEvents() throws Exception {
        SensorsServer.RECORDS.clear();
        service.track("u9", "Pending", null);
        context.close();
        server.stop(0);
        assertEquals("Pending", JSONUtils.json2map(SensorsServer.RECORDS.get(0)).get("event"));
    }

    @After
    public void clearHolder() {
        holder.remove();
    }

    private static void setCommon(String guestId, Long userId) {
        CommonProperties commonProperties = new CommonProperties();
        commonProperties.setGuestId(guestId);
        commonProperties.setUserId(userId);
        holder.set(commonProperties);
    }

    /**
     * Flushes the SDK's shared instance and relies on the flush having reached the receiver before
     * the captured records are read. Clearing afterwards means each call returns only the records
     * sent since the previous call.
     */
    private static List<Map<String, Object>> sent() throws Exception {
        SensorsDataAPI.sharedInstance().flush();
        List<Map<String, Object>> records = new ArrayList<>();
        for (String record : SensorsServer.RECORDS) {
            records.add(JSONUtils.json2map(record));
        }
        SensorsServer.RECORDS.clear();
        return records;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> properties(Map<String, Object> record) {
        return (Map<String, Object>) record.get("properties");
    }

    @Test
    public void startUpAddsTheProjectToTheServerUrl() throws Exception {
        service.track("u0", "Start", null);
        sent();
        // Only the last path is checked, because it belongs to the request that sent() has just
        // flushed.
        assertEquals("/sa?project=example", SensorsServer.PATHS.get(SensorsServer.PATHS.size() - 1));
    }

    @Test
    public void trackDropsNullsAndBlankIdsAndCommonPropertiesWin() throws Exception {
        // The common userId is null, so the caller's userId of 99 should survive, while the
        // non-null common guestId should replace the caller's "mine".
        setCommon("guest", null);
        Map<String, Object> properties = new HashMap<>();
        properties.put("price", 5);
        properties.put("coupon", null);
        properties.put("guestId", "mine");
        properties.put("userId", 99);
        // A blank distinct id is expected to send nothing, so only the Buy record arrives below.
        service.track(" ", "Blank", new HashMap<String, Object>());
        service.track("u1", "Buy", properties);
        List<Map<String, Object>> records = sent();
        assertEquals(1, records.size());
        assertEquals("Buy", records.get(0).get("event"));
        Map<String, Object> sentProperties = properties(records.get(0));
        // Jackson reads small JSON numbers back as Integer, so the expected values are ints, not
        // longs.
        assertEquals(5, sentProperties.get("price"));
        assertFalse(sentProperties.containsKey("coupon"));
        assertEquals("guest", sentProperties.get("guestId"));
        assertEquals(99, sentProperties.get("userId"));
    }

    @Test
    public void trackSignUpFallsBackToTheDistinctId() throws Exception {
        setCommon("guest", 7L);
        // An empty login id should make the distinct id u2 the original id, and the sign-up event
        // still gets the common properties.
        service.trackSignUp("u2", "", null);
        Map<String, Object> record = sent().get(0);
        assertEquals("$SignUp", record.get("event"));
        assertEquals("u2", record.get("original_id"));
        assertEquals("guest", properties(record).get("guestId"));
    }

    @Test
    public void profileMapFormsGetCommonPropertiesSinglePropertyFormsDoNot() throws Exception {
        setCommon("guest", 7L);
        // Records arrive in call order. The map forms at indexes 0 and 2 carry the common userId 7
        // (read back as an Integer). The single-property forms at 1 and 3 carry only their own
        // pair.
        service.profileSet("u3", new HashMap<String, Object>());
        service.profileSet("u3", "city", "Paris");
        service.profileSetOnce("u3", new HashMap<String, Object>());
        service.profileSetOnce("u3", "channel", "web");
        List<Map<String, Object>> records = sent();
        assertEquals("profile_set", records.get(0).get("type"));
        assertEquals(7, properties(records.get(0)).get("userId"));
        // Comparing the whole map's text shows that it holds exactly one entry and nothing from
        // the common properties.
        assertEquals("{city=Paris}", properties(records.get(1)).toString());
        assertEquals("profile_set_once", records.get(2).get("type"));
        assertEquals(7, properties(records.get(2)).get("userId"));
        assertEquals("{channel=web}", properties(records.get(3)).toString());
    }

    @Test
    public void aspectTracksTheAnnotatedCallUnderTheUserId() throws Exception {
        setCommon("guest", 42L);
        context.getBean(SensorsDataExample.ExampleController.class).call();
        Map<String, Object> record = sent().get(0);
        assertEquals("example_call", record.get("event"));
        // The distinct id is expected to be the common userId 42 as text, not the guest id.
        assertEquals("42", record.get("distinct_id"));
        assertEquals(200, properties(record).get("response_code"));
        assertEquals("ok", properties(record).get("response_mssage"));
    }

    @Test
    public void aspectRules() throws Exception {
        TestController controller = context.getBean(TestController.class);
        controller.plain();
        setCommon("guest", 0L);
        try {
            controller.failing();
            fail();
        } catch (IllegalStateException expected) {
        }
        controller.plain();
        List<Map<String, Object>> records = sent();
        assertEquals(1, records.size());
        assertEquals("default", records.get(0).get("event"));
        assertEquals("guest", records.get(0).get("distinct_id"));
        assertEquals(0, properties(records.get(0)).get("response_code"));
        assertEquals("", properties(records.get(0)).get("response_mssage"));
    }

    @Test
    public void holderKeepsCommonPropertiesPerThread() throws Exception {
        setCommon("guest", 1L);
        // Starting from a non-null value means the null check proves that the other thread
        // actually read null from the holder, rather than never writing anything.
        AtomicReference<CommonProperties> seen = new AtomicReference<>(new CommonProperties());
        Thread other = new Thread(() -> seen.set(holder.get()));
        other.start();
        other.join();
        assertNull(seen.get());
        assertEquals("guest", holder.get().getGuestId());
        // Removing clears only this thread's value, which the final check confirms.
        holder.remove();
        assertNull(holder.get());
    }
}
