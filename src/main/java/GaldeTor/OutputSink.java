package GaldeTor;

/**
 * Where a result writer's packets go: a client connection (Channel).
 */
public interface OutputSink {
}
