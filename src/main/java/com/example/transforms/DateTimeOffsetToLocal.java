package com.example.transforms;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.connector.ConnectRecord;
import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.transforms.Transformation;

/**
 * Single Message Transform for Kafka Connect.
 *
 * Converts SQL Server datetimeoffset values (example input: "2025-11-26 14:00:00+07:00"
 * or ISO variants) to local datetime strings without timezone (example output: "2025-11-26 14:00:00").
 *
 * Configuration:
 *  - fields: Comma separated list of field names to convert. If empty, no fields are converted.
 *  - output.format: (optional) output pattern, e.g. "yyyy-MM-dd HH:mm:ss". default: "yyyy-MM-dd HH:mm:ss"
 *
 * Notes:
 *  - Strings like "yyyy-MM-dd HH:mm:ss+07:00" or "...+0700" are handled.
 *  - For Struct-based records, the transform will produce a newly built Struct with a new Schema
 *    replacing targeted string fields (all other fields preserved as-is).
 */
public class DateTimeOffsetToLocal<R extends ConnectRecord<R>> implements Transformation<R> {

    public static final String OVERVIEW_DOC =
        "Convert SQL Server datetimeoffset strings (e.g. 2025-11-26 14:00:00+07:00) " +
            "to local datetime strings without timezone (e.g. 2025-11-26 14:00:00) for configured fields.";

    // config keys
    public static final String FIELDS_CONF = "fields";
    public static final String OUTPUT_FORMAT_CONF = "output.format";
    public static final String DEFAULT_OUTPUT_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static final ConfigDef CONFIG_DEF = new ConfigDef()
        .define(FIELDS_CONF, ConfigDef.Type.STRING, "", ConfigDef.Importance.HIGH,
            "Comma-separated list of field names to convert (applies to record value fields).")
        .define(OUTPUT_FORMAT_CONF, ConfigDef.Type.STRING, DEFAULT_OUTPUT_FORMAT, ConfigDef.Importance.MEDIUM,
            "Output datetime pattern, e.g. yyyy-MM-dd HH:mm:ss");

    /**
     * This stays empty until configure runs, so apply never reaches the still-null formatter.
     */
    private Set<String> fieldsToConvert = Collections.emptySet();
    private DateTimeFormatter outputFormatter;

    @Override
    public void configure(Map<String, ?> configs) {
        final Object fieldsConfig = configs.get(FIELDS_CONF);
        final String fields = fieldsConfig != null ? fieldsConfig.toString() : "";
        // An empty or missing list means every record passes through untouched.
        if (fields.trim().isEmpty()) {
            fieldsToConvert = Collections.emptySet();
        } else {
            // Entries are trimmed and duplicates collapse in the set. An empty entry such as in
            // "a,,b" adds "", which only matches a field named "".
            final String[] parts = fields.split(",");
            final Set<String> s = new HashSet<>();
            for (String p : parts) {
                s.add(p.trim());
            }
            fieldsToConvert = Collections.unmodifiableSet(s);
        }

        final Object outputFormatConfig = configs.get(OUTPUT_FORMAT_CONF);
        // The raw config map is read directly, so the default has to be applied here.
        final String outFmt = outputFormatConfig != null ? outputFormatConfig.toString() : DEFAULT_OUTPUT_FORMAT;
        // An invalid pattern makes ofPattern throw IllegalArgumentException, so configure fails
        // rather than apply.
        outputFormatter = DateTimeFormatter.ofPattern(outFmt);
    }

    @Override
    public R apply(R record) {
        if (record == null) return record;
        final Object value = record.value();
        if (value == null) return record; // tombstone or null

        if (value instanceof Map) {
            // For map-based values, create a new LinkedHashMap and replace string values for configured fields
            final Map<String, Object> map = new LinkedHashMap<>((Map<String, Object>) value);
            boolean changed = false;
            for (String field : fieldsToConvert) {
                if (!map.containsKey(field)) continue;
                Object v = map.get(field);
                if (v instanceof String) {
                    String parsed = convertDateTimeOffsetString((String) v);
                    if (parsed != null) {
                        map.put(field, parsed);
                        changed = true;
                    }
                }
            }
            // If no field was converted, the original record is returned rather than a copy.
            if (!changed) return record;
            // The value schema is passed through unchanged.
            return record.newRecord(record.topic(), record.kafkaPartition(), record.keySchema(), record.key(),
                record.valueSchema(), map, record.timestamp());
        } else if (value instanceof Struct) {
            final Struct struct = (Struct) value;
            final Schema valueSchema = struct.schema();
            if (valueSchema == null) {
                return record;
            }

            // Build new schema with the same fields and field schemas as the original.
            final SchemaBuilder builder = SchemaBuilder.struct();
            // Only the schema name is copied; version, doc, optional flag and parameters are not
            // carried over.
            if (valueSchema.name() != null) builder.name(valueSchema.name());
            // copy all fields from original schema
            for (Field f : valueSchema.fields()) {
                if (fieldsToConvert.contains(f.name())) {
                    // Targeted fields keep their schema while converted values are strings, so
                    // conversion only fits fields whose schema is already a string type.
                    builder.field(f.name(), f.schema()); // schema of targeted fields is preserved
                } else {
                    builder.field(f.name(), f.schema());
                }
            }
            final Schema newSchema = builder.build();

            // build new struct and copy values
            final Struct newStruct = new Struct(newSchema);
            boolean changed = false;
            for (Field f : valueSchema.fields()) {
                Object orig = struct.get(f);
                if (orig == null) {
                    newStruct.put(f.name(), null);
                    continue;
                }
                if (fieldsToConvert.contains(f.name()) && orig instanceof String) {
                    String conv = convertDateTimeOffsetString((String) orig);
                    if (conv != null) {
                        newStruct.put(f.name(), conv);
                        changed = true;
                        continue;
                    }
                }
                // default: copy original field value (must match schema field type)
                newStruct.put(f.name(), orig);
            }

            // When nothing was converted, the original record is returned and the rebuilt schema
            // and struct are discarded.
            if (!changed) return record;

            return record.newRecord(record.topic(), record.kafkaPartition(), record.keySchema(), record.key(),
                newSchema, newStruct, record.timestamp());
        } else {
            // other types (primitive) - nothing to do
            return record;
        }
    }

    /**
     * Convert an input datetimeoffset string to output local datetime string (formatted with outputFormatter).
     * Returns null if parsing failed.
     */
    private String convertDateTimeOffsetString(final String input) {
        if (input == null) return null;
        final String trimmed = input.trim();
        if (trimmed.isEmpty()) return null;

        // Try standard OffsetDateTime parsing first (handles ISO8601 with offset).
        OffsetDateTime odt = tryParseOffsetDateTime(trimmed);
        // A null here leaves the caller's original value in place.
        if (odt == null) return null; // parse failed, return null to indicate no conversion

        // Convert to local datetime (without offset) and format per outputFormatter
        // Note: the offset (e.g. '+07:00') is dropped, the wall-clock time is kept.
        LocalDateTime local = odt.toLocalDateTime();
        // The result is not shifted to UTC. "2025-11-26 14:00:00+07:00" gives "2025-11-26
        // 14:00:00" under the default pattern.
        return local.format(outputFormatter);
    }

    /**
     * Try to parse a variety of offset datetime formats, returning OffsetDateTime or null.
     */
    private OffsetDateTime tryParseOffsetDateTime(String input) {
        try {
            // ISO text with a 'T' separator, such as "2025-11-26T14:00:00+07:00", is handled here
            // before any custom pattern is tried.
            return OffsetDateTime.parse(input);
        } catch (DateTimeParseException ignored) {
        }

        // Try some common SQL Server-ish variants:
        List<DateTimeFormatter> candidates = Arrays.asList(
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ssXXX"),
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSXXX"),
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSSXXX"),
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss X"),
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ssx")
        );
        // The first pattern that parses wins. Fractions match only with exactly 3 or 6 digits, "ss
        // X" needs a space before the offset, and "ssx" takes an offset without a colon such as
        // "+0700".
        for (DateTimeFormatter fmt : candidates) {
            try {
                return OffsetDateTime.parse(input, fmt);
            } catch (DateTimeParseException ignored) {
            }
        }

        // Try to handle "+HHMM" (no colon) by normalizing
        String normalized = normalizeOffset(input);
        // The string is parsed again only when normalization changed it, since the unchanged
        // string already failed the ISO parse.
        if (!normalized.equals(input)) {
            try {
                return OffsetDateTime.parse(normalized);
            } catch (DateTimeParseException ignored) {
            }
        }

        // give up
        return null;
    }

    /**
     * Normalize offsets like +0700 into +07:00 where needed (simple heuristic).
     */
    private String normalizeOffset(String in) {
        // crude: if last 5 chars match pattern [+-]\d\d\d\d then insert colon
        int len = in.length();
        if (len >= 5) {
            char sign = in.charAt(len - 5);
            // The string needs at least five characters and a sign at the fifth-last position, so
            // a trailing "-0700" is also read as an offset.
            if ((sign == '+' || sign == '-') && Character.isDigit(in.charAt(len - 4))) {
                String tail = in.substring(len - 5);
                // tail like +0700
                if (tail.length() == 5 && Character.isDigit(tail.charAt(1)) && Character.isDigit(tail.charAt(2)) && Character.isDigit(tail.charAt(3)) && Character.isDigit(tail.charAt(4))) {
                    // For example "2025-11-26 14:00:00+0700" becomes "2025-11-26 14:00:00+07:00":
                    // the sign is kept and a colon goes between the offset hours and minutes.
                    return in.substring(0, len - 5) + sign + tail.substring(1, 3) + ":" + tail.substring(3);
                }
            }
        }
        return in;
    }

    @Override
    public ConfigDef config() {
        return CONFIG_DEF;
    }

    @Override
    public void close() {
        // nothing to close
    }
}
