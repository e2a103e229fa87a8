// Stand-in for Firebase components (com.google.firebase:firebase-components): builds one component.
package com.google.firebase.components;

public interface ComponentFactory<T> {
    T create(ComponentContainer container);
}
