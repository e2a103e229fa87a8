// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), which needs Play
// services and Google's servers: one pending topic subscription ("S") or unsubscription ("U").
package com.google.firebase.messaging;

public final class TopicOperation {
    private final String operation;
    private final String topic;

    /** Private in the real library (public: subscribe(topic) and unsubscribe(topic)). */
    public TopicOperation(String operation, String topic) {
        this.operation = operation;
        this.topic = topic;
    }

    public String getOperation() {
        return operation;
    }

    public String getTopic() {
        return topic;
    }
}
