// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), which needs Play
// services and Google's servers: one pending topic subscription ("S") or unsubscription ("U").
package com.google.firebase.messaging;

public final class TopicOperation {
    /** Private in the real library (public: subscribe(topic) and unsubscribe(topic)). */
    public TopicOperation(String operation, String topic) {
    }
}
