// Stand-in for Firebase encoders (com.google.firebase:firebase-encoders): where a ValueEncoder writes one plain value.
package com.google.firebase.encoders;

public interface ValueEncoderContext {
}
