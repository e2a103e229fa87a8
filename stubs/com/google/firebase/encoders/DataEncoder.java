// Stand-in for Firebase encoders (com.google.firebase:firebase-encoders): encodes an object to text.
package com.google.firebase.encoders;

public interface DataEncoder {
}
