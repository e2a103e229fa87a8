// Stand-in for Firebase encoders (com.google.firebase:firebase-encoders): writes an object as one plain value.
package com.google.firebase.encoders;

import java.io.IOException;

public interface ValueEncoder<T> {
    void encode(T obj, ValueEncoderContext context) throws IOException;
}
