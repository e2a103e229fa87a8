// Stand-in for Firebase encoders (com.google.firebase:firebase-encoders): where an ObjectEncoder writes the fields of an object.
package com.google.firebase.encoders;

import java.io.IOException;

public interface ObjectEncoderContext {
    ObjectEncoderContext add(String name, Object obj) throws IOException;
}
