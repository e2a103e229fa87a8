// Stand-in for Firebase components (com.google.firebase:firebase-components): an event subscriber.
package com.google.firebase.events;

public interface EventHandler<T> {
    void handle(Event<T> event);
}
