// Stand-in for Firebase encoders (com.google.firebase:firebase-encoders): writes an object as its named fields.
package com.google.firebase.encoders;

import java.io.IOException;

public interface ObjectEncoder<T> {
    void encode(T obj, ObjectEncoderContext context) throws IOException;
}
