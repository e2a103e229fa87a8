// Stand-in for Firebase encoders (com.google.firebase:firebase-encoders-json): writes objects as
// JSON through android.util.JsonWriter, using the encoders registered for their classes.
package com.google.firebase.encoders.json;

import android.util.JsonWriter;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.ValueEncoderContext;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Map;

public final class JsonValueObjectEncoderContext implements ObjectEncoderContext, ValueEncoderContext {
    /** Private in the real library, as are the other fields. */
    public final JsonWriter jsonWriter;
    private final Map<Class<?>, ObjectEncoder<?>> objectEncoders;
    private final Map<Class<?>, ValueEncoder<?>> valueEncoders;
    private final ObjectEncoder<Object> fallbackEncoder;
    private final boolean ignoreNullValues;
    private boolean nested;

    public JsonValueObjectEncoderContext(Writer writer, Map<Class<?>, ObjectEncoder<?>> objectEncoders,
            Map<Class<?>, ValueEncoder<?>> valueEncoders, ObjectEncoder<Object> fallbackEncoder, boolean ignoreNullValues) {
        this.jsonWriter = new JsonWriter(writer);
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
        this.ignoreNullValues = ignoreNullValues;
    }

    @Override
    public JsonValueObjectEncoderContext add(String name, Object obj) throws IOException {
        if (obj == null && ignoreNullValues) {
            return this;
        }
        jsonWriter.name(name);
        return add(obj, false);
    }

    /** Writes one value; an object without an inline flag becomes a nested JSON object. */
    @SuppressWarnings("unchecked")
    public JsonValueObjectEncoderContext add(Object obj, boolean inline) throws IOException {
        if (obj == null) {
            jsonWriter.nullValue();
        } else if (obj instanceof Number) {
            jsonWriter.value((Number) obj);
        } else if (obj instanceof CharSequence) {
            jsonWriter.value(obj.toString());
        } else if (obj instanceof Boolean) {
            jsonWriter.value((Boolean) obj);
        } else if (obj instanceof Collection) {
            jsonWriter.beginArray();
            for (Object item : (Collection<?>) obj) {
                add(item, false);
            }
            jsonWriter.endArray();
        } else if (obj instanceof Map) {
            jsonWriter.beginObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) obj).entrySet()) {
                if (!(entry.getKey() instanceof String)) {
                    throw new EncodingException("Only String keys are currently supported in maps, got " + entry.getKey());
                }
                add((String) entry.getKey(), entry.getValue());
            }
            jsonWriter.endObject();
        } else if (valueEncoders.containsKey(obj.getClass())) {
            ((ValueEncoder<Object>) valueEncoders.get(obj.getClass())).encode(obj, this);
        } else {
            // Arrays and enums with no registered encoder reach the fallback encoder here, whereas
            // the real library writes arrays as JSON arrays (byte[] as Base64) and enums by name.
            ObjectEncoder<Object> encoder = (ObjectEncoder<Object>) objectEncoders.get(obj.getClass());
            if (encoder == null) {
                encoder = fallbackEncoder;
            }
            if (!inline) {
                jsonWriter.beginObject();
            }
            encoder.encode(obj, this);
            if (!inline) {
                jsonWriter.endObject();
            }
        }
        return this;
    }

    /** Closes a nested context; the top-level one has none open. */
    public void maybeUnNest() throws IOException {
        // Nothing in this stub ever sets nested, so this call never closes an object, whereas the
        // real library ends the object of an open child context.
        if (nested) {
            nested = false;
            jsonWriter.endObject();
        }
    }
}
