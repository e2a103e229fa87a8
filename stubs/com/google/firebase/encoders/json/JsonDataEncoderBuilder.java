// Stand-in for Firebase encoders (com.google.firebase:firebase-encoders-json): the encoders
// registered per class, and the JSON DataEncoder built from them.
package com.google.firebase.encoders.json;

import com.google.firebase.encoders.DataEncoder;
import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ValueEncoder;

import java.util.HashMap;
import java.util.Map;

public final class JsonDataEncoderBuilder {
    /** Private in the real library, as are the other fields. */
    public final Map<Class<?>, ObjectEncoder<?>> objectEncoders = new HashMap<>();
    public final Map<Class<?>, ValueEncoder<?>> valueEncoders = new HashMap<>();
    public ObjectEncoder<Object> fallbackEncoder = (obj, context) -> {
        throw new EncodingException("Couldn't find encoder for type " + obj.getClass().getCanonicalName());
    };
    public boolean ignoreNullValues = false;

    /** The DataEncoder the real library's build() returns (an anonymous class there); builder is its outer builder. */
    public static final class Encoder implements DataEncoder {
        public final JsonDataEncoderBuilder builder;

        Encoder(JsonDataEncoderBuilder builder) {
            this.builder = builder;
        }
    }
}
