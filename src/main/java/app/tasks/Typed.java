package app.tasks;

import androidx.room.PooledConnection;

/**
 * Adds only a type parameter to PooledConnection and declares no members of its own.
 */
public interface Typed<T> extends PooledConnection {
}
