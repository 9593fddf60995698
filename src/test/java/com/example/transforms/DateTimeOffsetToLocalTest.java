/*
 * Tests a record transform that rewrites configured string fields holding a date-time with an
 * offset into a local date-time string, for both schemaless map values and Struct values. The
 * helpers build a configured transform and a SinkRecord on topic "orders" with key "k1". Each test
 * applies the transform and checks the converted values, the rebuilt schema, and that records
 * needing no change come back as the same instance.
 */
package com.example.transforms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.sink.SinkRecord;
import org.junit.jupiter.api.Test;

class DateTimeOffsetToLocalTest {

    /**
     * Calls configure before returning, so a bad config such as an invalid output format fails
     * here rather than on the first record.
     */
    private static DateTimeOffsetToLocal<SinkRecord> transform(final Map<String, String> config) {
        final DateTimeOffsetToLocal<SinkRecord> t = new DateTimeOffsetToLocal<>();
        t.configure(config);
        return t;
    }

    /**
     * A null value schema makes the record schemaless; partition 0 and offset 42 are fixed because
     * no test inspects them.
     */
    private static SinkRecord record(final Schema valueSchema, final Object value) {
        return new SinkRecord("orders", 0, Schema.STRING_SCHEMA, "k1", valueSchema, value, 42L);
    }

    /**
     * Puts one input under "at", configures only that field, and returns the converted value, so
     * the format tests can check one string at a time.
     */
    private static Object convertOne(final String input) {
        final Map<String, Object> value = new HashMap<>();
        value.put("at", input);
        return ((Map<?, ?>) transform(Map.of("fields", "at")).apply(record(null, value)).value()).get("at");
    }

    @Test
    void convertsConfiguredFieldsOfSchemalessValue() {
        final Map<String, Object> value = new HashMap<>();
        value.put("created_at", "2025-11-26 14:00:00+07:00");
        value.put("iso", "2025-11-26T14:00:00.123+07:00");
        value.put("compact", "2025-11-26 14:00:00+0700");
        value.put("bad", "not a date");
        value.put("other", "2025-11-26 14:00:00+07:00");

        // The space in "created_at, iso" shows that listed names are trimmed; "other" is unlisted,
        // so it keeps its offset.
        final SinkRecord out = transform(Map.of("fields", "created_at, iso,compact,bad")).apply(record(null, value));

        final Map<?, ?> result = (Map<?, ?>) out.value();
        assertEquals("2025-11-26 14:00:00", result.get("created_at"));
        assertEquals("2025-11-26 14:00:00", result.get("iso"));
        assertEquals("2025-11-26 14:00:00", result.get("compact"));
        // An unparseable value stays as it is instead of failing the record.
        assertEquals("not a date", result.get("bad"));
        assertEquals("2025-11-26 14:00:00+07:00", result.get("other"));
        assertEquals("orders", out.topic());
        assertEquals("k1", out.key());
    }

    @Test
    void rebuildsStructValueWithConvertedFields() {
        final Schema schema = SchemaBuilder.struct().name("dbo.orders")
            .field("id", Schema.INT32_SCHEMA)
            .field("created_at", Schema.STRING_SCHEMA)
            .field("deleted_at", Schema.OPTIONAL_STRING_SCHEMA)
            .build();
        // The -05:00 input still yields 14:00, so the offset is dropped and the wall-clock time is
        // kept. "deleted_at" is left unset.
        final Struct value = new Struct(schema).put("id", 7).put("created_at", "2025-11-26 14:00:00-05:00");
        // With this pattern, the output for 14:00 on 26 Nov 2025 is "26/11/2025 14:00".
        final DateTimeOffsetToLocal<SinkRecord> t =
            transform(Map.of("fields", "created_at,deleted_at", "output.format", "dd/MM/yyyy HH:mm"));

        final SinkRecord out = t.apply(record(schema, value));

        final Struct result = (Struct) out.value();
        assertEquals("dbo.orders", out.valueSchema().name());
        assertEquals(List.of("id", "created_at", "deleted_at"),
            out.valueSchema().fields().stream().map(Field::name).toList());
        assertEquals(7, result.get("id"));
        assertEquals("26/11/2025 14:00", result.get("created_at"));
        // A configured optional field that is null stays null.
        assertNull(result.get("deleted_at"));

        // "soon" cannot be parsed, so nothing changes and the same record object is returned.
        final SinkRecord unchanged = record(schema, new Struct(schema).put("id", 8).put("created_at", "soon"));
        assertSame(unchanged, t.apply(unchanged));
    }

    @Test
    void passesOtherRecordsThroughUntouched() {
        final DateTimeOffsetToLocal<SinkRecord> t = transform(Map.of("fields", "at"));
        // Null values and primitive values are skipped even when the string would parse. An empty
        // field list returns the immutable map record unchanged.
        final SinkRecord tombstone = record(null, null);
        final SinkRecord primitive = record(Schema.STRING_SCHEMA, "2025-11-26 14:00:00+07:00");
        final SinkRecord map = record(null, Map.of("at", "2025-11-26 14:00:00+07:00"));

        assertSame(tombstone, t.apply(tombstone));
        assertSame(primitive, t.apply(primitive));
        assertSame(map, transform(Map.of("fields", "")).apply(map));
    }

    @Test
    void rejectsInvalidOutputFormat() {
        // An invalid pattern is rejected at configure time.
        assertThrows(IllegalArgumentException.class,
            () -> transform(Map.of("fields", "at", "output.format", "yyyy-MM-dd {")));
    }

    @Test
    void parsesSupportedOffsetFormsOnly() {
        // "Z", three- and six-digit fractions, and a spaced hour-only offset all parse, and the
        // default output drops the fraction.
        assertEquals("2025-11-26 14:00:00", convertOne("2025-11-26 14:00:00Z"));
        assertEquals("2025-11-26 14:00:00", convertOne("2025-11-26 14:00:00.123+07:00"));
        assertEquals("2025-11-26 14:00:00", convertOne("2025-11-26 14:00:00.123456+07:00"));
        assertEquals("2025-11-26 14:00:00", convertOne("2025-11-26 14:00:00 +07"));
        // A two-digit fraction is not accepted, so the input is returned unchanged.
        assertEquals("2025-11-26 14:00:00.12+07:00", convertOne("2025-11-26 14:00:00.12+07:00"));
    }
}
