/*
 * Provides a coroutine context element under one shared KEY, so a context that holds it can look
 * it up by KEY. get, minusKey and plus use the standard element defaults.
 */
package app.tasks;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

public final class ContextElement implements CoroutineContext.Element {

    public static final Key KEY = new Key();

    @Override
    public final <E extends CoroutineContext.Element> E get(CoroutineContext.Key<E> key) {
        return CoroutineContext.Element.DefaultImpls.get(this, key);
    }

    @Override
    public final CoroutineContext minusKey(CoroutineContext.Key<?> key) {
        return CoroutineContext.Element.DefaultImpls.minusKey(this, key);
    }

    @Override
    public final CoroutineContext.Key<ContextElement> getKey() {
        return KEY;
    }

    @Override
    public final CoroutineContext plus(CoroutineContext context) {
        return CoroutineContext.Element.DefaultImpls.plus(this, context);
    }

    /**
     * Calls operation once with initial and this element, then returns what it gives, since this
     * element is the whole context.
     */
    @Override
    public final <R> R fold(R initial, Function2<? super R, ? super CoroutineContext.Element, ? extends R> operation) {
        return operation.invoke(initial, this);
    }

    public static final class Key implements CoroutineContext.Key<ContextElement> {
    }
}
