package GaldeTor;

import java.util.Vector;

/**
 * Log target exposing the last info, error and warning messages
 */
class LogSink extends BaseValueContainer {

    public static String LOG_SUFFIX = "_log";

    // logger
    LogWriter target = null;

    // connection
    ConnectionContext connection = null;

    String infoMessage = "";
    String errorMessage = "";
    String warningMessage = "";

    public LogSink(ConnectionContext connection) {
        super();
        // The sink registers under the "_log" suffix.
        this.targetName = LOG_SUFFIX;
        this.connection = connection;
    }

    // returns this object for any child name
    @Override
    public ValueContainer getChild(String name, boolean isCreate) {
        // Every child name resolves to this same sink, so any nested path ends here.
        return this;
    }

    // gets the last message of the given level
    @Override
    public String getValue(String name, boolean isCreate) {
        // Level names match case-insensitively. An unknown level returns null.
        if (name.toLowerCase().equals("info")) {
            return infoMessage;
        } else if (name.toLowerCase().equals("error")) {
            return errorMessage;
        } else if (name.toLowerCase().equals("warning")) {
            return warningMessage;
        }
        return null;
    }

    // stores the message of the given level and writes it to the connection log
    @Override
    public void setValue(String name, String data) {
        // The writer is taken from the connection on first use, so it can be attached after
        // construction. While it is null, messages are neither stored nor written.
        if (target == null) {
            target = connection.logWriter;
        }
        if (target != null) {
            // Only info, error and warning are recorded. Any other name is ignored.
            if (name.toLowerCase().equals("info")) {
                infoMessage = data;
                target.write(connection.descriptor.name, "info", data);
            } else if (name.toLowerCase().equals("error")) {
                errorMessage = data;
                target.write(connection.descriptor.name, "error", data);
            } else if (name.toLowerCase().equals("warning")) {
                warningMessage = data;
                target.write(connection.descriptor.name, "warning", data);
            }
        }

    }

    @Override
    public Vector getNames(String name, boolean isCreate) {
        // The same three names are returned regardless of the arguments.
        Vector vec = new Vector();
        vec.add("error");
        vec.add("info");
        vec.add("warning");
        return vec;
    }
}
