package shared;

/** Marker type that MediaHelper declares; nothing calls a member of it. */
public interface Provider {
}
