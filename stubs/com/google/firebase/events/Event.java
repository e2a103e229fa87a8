// Stand-in for Firebase components (com.google.firebase:firebase-components): an event of a type
// with a payload.
package com.google.firebase.events;

public class Event<T> {
}
