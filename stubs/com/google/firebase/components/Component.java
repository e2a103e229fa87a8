// Stand-in for Firebase components (com.google.firebase:firebase-components): a component's
// provided interfaces and its factory.
package com.google.firebase.components;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class Component<T> {
    private final String name;
    private final Set<Class<? super T>> providedInterfaces;
    private final ComponentFactory<T> factory;

    private Component(String name, Set<Class<? super T>> providedInterfaces, ComponentFactory<T> factory) {
        this.name = name;
        this.providedInterfaces = Collections.unmodifiableSet(providedInterfaces);
        this.factory = factory;
    }

    @SafeVarargs
    public static <T> Component<T> of(T instance, Class<T> anInterface, Class<? super T>... additionalInterfaces) {
        Set<Class<? super T>> interfaces = new HashSet<>(Arrays.asList(additionalInterfaces));
        interfaces.add(anInterface);
        return new Component<>(null, interfaces, container -> instance);
    }

    public String getName() {
        return name;
    }

    public Set<Class<? super T>> getProvidedInterfaces() {
        return providedInterfaces;
    }

    public ComponentFactory<T> getFactory() {
        return factory;
    }

    public Component<T> withFactory(ComponentFactory<T> factory) {
        return new Component<>(name, new HashSet<>(providedInterfaces), factory);
    }
}
