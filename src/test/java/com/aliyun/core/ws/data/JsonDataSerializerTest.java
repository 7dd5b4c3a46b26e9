/*
 * Checks both of JsonDataSerializer's formats, "json" and "string", through a full round trip, and
 * checks that any other format fails the future.
 */
package com.aliyun.core.ws.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;

class JsonDataSerializerTest {

    private final JsonDataSerializer serializer = new JsonDataSerializer();

    @Test
    void serializesJsonAndStringAndBack() throws Exception {
        ByteBuffer json = serializer.serialize(Map.of("name", "alice"), "json").get();
        assertEquals(Map.of("name", "alice"), serializer.deserialize(json, Map.class, "json").get());

        // The accented character checks that "string" encodes and decodes consistently, giving
        // back the exact text.
        ByteBuffer text = serializer.serialize("héllo", "string").get();
        assertEquals("héllo", serializer.deserialize(text, String.class, "string").get());
    }

    @Test
    void unsupportedFormatFailsTheFuture() {
        ExecutionException e = assertThrows(ExecutionException.class, () -> serializer.serialize("x", "xml").get());
        // The IllegalArgumentException sits two causes deep: get wraps the future's failure, which
        // in turn wraps the format error.
        assertEquals(IllegalArgumentException.class, e.getCause().getCause().getClass());
    }
}
