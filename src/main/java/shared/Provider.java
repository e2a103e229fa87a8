package shared;

/** Marker type MediaHelper declares; the first commit calls no member of it. */
public interface Provider {
}
