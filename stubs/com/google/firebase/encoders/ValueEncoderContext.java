// Stand-in for Firebase encoders (com.google.firebase:firebase-encoders): where a ValueEncoder writes one plain value.
package com.google.firebase.encoders;

import java.io.IOException;

public interface ValueEncoderContext {
    ValueEncoderContext add(String value) throws IOException;

    ValueEncoderContext add(long value) throws IOException;

    ValueEncoderContext add(boolean value) throws IOException;
}
