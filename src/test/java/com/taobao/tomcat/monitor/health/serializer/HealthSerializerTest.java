/*
 * Checks the JSON that fastjson writes for Health and CallbackHealth once the serializers are
 * registered. Details sit flat beside the status, nested Health values are written the same way,
 * and a callback wraps the JSON only when it is a dotted identifier.
 */
package com.taobao.tomcat.monitor.health.serializer;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.middleware.health.CallbackHealth;
import com.alibaba.middleware.health.Health;
import com.taobao.tomcat.monitor.health.HealthResource;

import org.junit.BeforeClass;
import org.junit.Test;

public class HealthSerializerTest {

    @BeforeClass
    public static void registerSerializersAsTheResourceDoes() throws ClassNotFoundException {
        // Loading HealthResource runs its static initialization, and every assertion below depends
        // on the serializer registration that this triggers.
        Class.forName(HealthResource.class.getName());
    }

    @Test
    public void detailsStandBesideTheStatusAndNestedHealthIsFlattenedToo() {
        Health inner = new Health.Builder().down().withDetail("error", "disk full").build();
        Health health = new Health.Builder().up().withDetail("db", "ok").withDetail("count", 3)
                .withDetail("disk", inner).build();
        assertEquals("{\"status\":\"UP\",\"db\":\"ok\",\"count\":3,\"disk\":{\"status\":\"DOWN\",\"error\":\"disk full\"}}",
                JSON.toJSONString(health));
        // A builder given no status is expected to serialize as UNKNOWN, with no detail keys.
        assertEquals("{\"status\":\"UNKNOWN\"}", JSON.toJSONString(new Health.Builder().build()));
    }

    @Test
    public void callbackIsEchoedOnlyWhenItIsAPlainIdentifier() {
        Health up = new Health.Builder().up().build();
        assertEquals("jQuery.cb_1({\"status\":\"UP\"})", JSON.toJSONString(new CallbackHealth(up, "jQuery.cb_1")));
        // "alert(1);x" holds characters outside a dotted identifier, so it is expected to be
        // dropped and bare JSON written, the same as for a null callback.
        assertEquals("{\"status\":\"UP\"}", JSON.toJSONString(new CallbackHealth(up, "alert(1);x")));
        assertEquals("{\"status\":\"UP\"}", JSON.toJSONString(new CallbackHealth(up, null)));
    }
}
