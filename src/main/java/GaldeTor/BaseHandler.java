package GaldeTor;

/**
 * The base of the event handlers; a handler is created for one kind of event.
 */
class BaseHandler {

    /** The kind that a handler takes when it names no other. */
    static final int DEFAULT_KIND = 0;

    private final int kind;

    BaseHandler(int kind) {
        this.kind = kind;
    }
}
