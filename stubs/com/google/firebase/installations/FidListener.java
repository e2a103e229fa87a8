// Stand-in for Firebase Installations (com.google.firebase:firebase-installations), which needs
// Google's servers: a listener told when the installation id changes.
package com.google.firebase.installations;

public interface FidListener {
    void onFidChanged(String fid);
}
