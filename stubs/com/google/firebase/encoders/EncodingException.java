// Stand-in for Firebase encoders (com.google.firebase:firebase-encoders): an object could not be encoded.
package com.google.firebase.encoders;

public final class EncodingException extends RuntimeException {
    public EncodingException(String message) {
        super(message);
    }
}
