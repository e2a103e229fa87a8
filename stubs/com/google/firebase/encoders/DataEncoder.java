// Stand-in for Firebase encoders (com.google.firebase:firebase-encoders): encodes an object to text.
package com.google.firebase.encoders;

import java.io.IOException;
import java.io.Writer;

public interface DataEncoder {
    void encode(Object obj, Writer writer) throws IOException;
}
