package app.tasks;

/**
 * Adds only a type parameter to Untyped and declares no members of its own.
 */
public interface Typed<T> extends Untyped {
}
