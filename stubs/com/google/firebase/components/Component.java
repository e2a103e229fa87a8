// Stand-in for Firebase components (com.google.firebase:firebase-components): a component's
// factory.
package com.google.firebase.components;

import java.util.Set;

public final class Component<T> {
    private final ComponentFactory<T> factory;

    /**
     * Discards name and interfaces, unlike the library.
     */
    private Component(String name, Set<Class<? super T>> providedInterfaces, ComponentFactory<T> factory) {
        this.factory = factory;
    }

    public ComponentFactory<T> getFactory() {
        return factory;
    }
}
