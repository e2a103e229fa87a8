package app.channel;

/** Builds a new, empty instance of the container type its implementation stands for. */
public interface InstanceFactory {
    Object construct();
}
