/*
 * Runs a listener thread that accepts client sockets and starts one TdsSession thread per client,
 * each numbered by a rising spid from 51. Sessions call back for user checks, database lookup,
 * driver connections and logging, and report their end through ended. The constructor settles all
 * settings once: command-line values take precedence over the config file, file users and
 * databases are taken only when the command line does not supply its own, and at least one
 * database must result. close stops accepting and closes every live session.
 */
package GaldeTor;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The TDS remoting server: accepts SQL Server clients on a port and serves each one from a
 * TdsSession on a connection of the driver. Users and databases come from the command line, or
 * from a config file of "user.NAME=password" and "database.NAME=connection string" lines.
 */
public class TdsListener implements Runnable {
    /**
     * User name to password, matched exactly, case included, by checkUser.
     */
    final Map<String, String> users = new LinkedHashMap<String, String>();

    /** Each served database with the connection string of the driver; the first is the default. */
    final Map<String, String> databases = new LinkedHashMap<String, String>();

    final String title;

    final int sessionTimeout;

    final int inactivityTimeout;

    private final int port;

    private final int maxConnections;

    private final int verbosity;

    private final String logFile;

    /**
     * Concurrent set: the accept thread adds, session threads remove through ended, and close may
     * iterate it meanwhile.
     */
    private final Set<TdsSession> sessions = ConcurrentHashMap.newKeySet();

    private ServerSocket server;

    /**
     * Only the accept thread reads and increments it.
     */
    private int nextSpid = 51;

    public TdsListener(CommandLineOptions options, String title) throws IOException {
        this.title = title;
        final List<String> keys = new ArrayList<String>();
        // Properties alone does not keep the file's order; load stores every entry through put, so
        // recording keys there keeps it.
        Properties config = new Properties() {
            @Override
            public synchronized Object put(Object key, Object value) {
                keys.add((String) key); // the file's order, so that its first database is the default
                return super.put(key, value);
            }
        };
        if (options.has(CommandLineParser.CONFIG)) {
            try (InputStream in = new FileInputStream(options.get(CommandLineParser.CONFIG))) {
                config.load(in);
            }
        }
        this.port = ExceptionFormatter.toInt(option(options, config, CommandLineParser.PORT), 3306);
        this.maxConnections = ExceptionFormatter.toInt(option(options, config, CommandLineParser.MAX_CONNECTIONS), 25);
        this.sessionTimeout = ExceptionFormatter.toInt(option(options, config, CommandLineParser.SESSION_TIMEOUT), 20);
        this.inactivityTimeout = ExceptionFormatter.toInt(option(options, config, CommandLineParser.INACTIVITY_TIMEOUT), 7200);
        this.verbosity = ExceptionFormatter.toInt(option(options, config, CommandLineParser.VERBOSITY), 1);
        this.logFile = option(options, config, CommandLineParser.LOG_FILE);
        String user = options.get(CommandLineParser.USER);
        String password = options.get(CommandLineParser.PASSWORD);
        String database = options.get(CommandLineParser.DATABASE);
        String connection = options.get(CommandLineParser.CONNECTION);
        // File users count only when the command line lacks a full user and password pair; file
        // databases only when no connection string is given, and then only the one named by the
        // database option: with database "Sales" and keys database.sales and database.hr, just
        // "sales" is kept.
        for (String key : keys) {
            if (key.startsWith("user.") && (user == null || password == null)) {
                users.put(key.substring(5), config.getProperty(key));
            } else if (key.startsWith("database.") && connection == null
                    && (database == null || database.equalsIgnoreCase(key.substring(9)))) {
                // A repeated key keeps its first position in the map but the value loaded last.
                databases.put(key.substring(9), config.getProperty(key));
            }
        }
        // A full command-line pair is then the only user.
        if (user != null && password != null) {
            users.put(user, password);
        }
        if (connection != null) {
            if (connection.trim().isEmpty()) {
                throw new IOException(MessageResources.format(MessageResources.ERROR_EMPTY_CONNECTION_STRING));
            }
            // The name is the database option if given, else the value of the connection string's
            // "database" key in any case, else "default"; once set, the ternary keeps it.
            String name = database;
            for (Map.Entry<String, String> pair : SchemaBuilder.parse(connection).entrySet()) {
                name = name == null && pair.getKey().equalsIgnoreCase("database") ? pair.getValue() : name;
            }
            databases.put(name == null ? "default" : name, connection);
        }
        // Neither source gave a database, so the listener is not created.
        if (databases.isEmpty()) {
            throw new IOException(MessageResources.format(MessageResources.ERROR_EMPTY_CONNECTION_STRING));
        }
    }

    /**
     * Looks up the command line with the config file's value as the alternative.
     */
    private static String option(CommandLineOptions options, Properties config, String name) {
        return options.get(name, config.getProperty(name));
    }

    /** Opens the port and accepts clients in a thread of its own. */
    public void start() throws IOException {
        // Port 0 binds any free port, which getLocalPort then reports.
        server = new ServerSocket(port);
        Thread thread = new Thread(this, "TDS listener " + server.getLocalPort());
        thread.start();
    }

    public int getLocalPort() {
        return server.getLocalPort();
    }

    public void run() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                log(2, MessageResources.MSG_INCOMING_CONNECTION, socket.getInetAddress().getHostAddress(), String.valueOf(socket.getPort()));
                // Over the limit the client is logged and dropped at once, before a spid is used.
                if (sessions.size() >= maxConnections) {
                    log(1, MessageResources.ERROR_GENERIC, "the maximum of " + maxConnections + " connections is reached");
                    socket.close();
                    continue;
                }
                TdsSession session = new TdsSession(this, socket, nextSpid++);
                sessions.add(session);
                new Thread(session, "TDS session " + session.spid).start();
            } catch (IOException ex) {
                // close makes accept throw; with the server closed the loop ends without logging
                // that expected failure.
                if (!server.isClosed()) {
                    log(1, MessageResources.ERROR_GENERIC, ExceptionText.getText(ex));
                }
            }
        }
    }

    /** Stops accepting and ends every session. */
    public void close() throws IOException {
        // Closing the server first stops new sessions from starting while the existing ones are
        // closed.
        server.close();
        for (TdsSession session : sessions) {
            session.close();
        }
    }

    void ended(TdsSession session) {
        sessions.remove(session);
    }

    boolean checkUser(String user, String password) {
        // A null user or password never matches, and an unknown user yields null from the map,
        // which equals no password.
        return user != null && password != null && password.equals(users.get(user));
    }

    /** The served database of that name (any case), or null. */
    String findDatabase(String name) {
        // Returns the stored spelling so databases.get in connect finds the entry: "SALES" finds
        // "sales".
        for (String database : databases.keySet()) {
            if (database.equalsIgnoreCase(name)) {
                return database;
            }
        }
        return null;
    }

    /** A driver connection to the served database. */
    BaseConnection connect(String database) throws SQLException {
        try {
            // Loading the driver class registers it with DriverManager; if it is absent the
            // failure becomes a DriverSQLException.
            Class.forName("cdata.jdbc.mongodb.MongoDBDriver");
        } catch (ClassNotFoundException ex) {
            throw new DriverSQLException(ExceptionText.getText(ex));
        }
        // The URL is the driver's prefix followed by the stored connection string; the returned
        // connection must be a BaseConnection.
        Connection conn = DriverManager.getConnection("jdbc:mongodb:" + databases.get(database));
        return (BaseConnection) conn;
    }

    /** Writes a line to the log file (or the console) when the verbosity asks for its level. */
    synchronized void log(int level, String pattern, Object... args) {
        // Higher levels are more detailed: with verbosity 1 the level-2 incoming-connection lines
        // are dropped.
        if (level > verbosity) {
            return;
        }
        String line = new Date() + " " + MessageResources.format(pattern, args);
        if (logFile == null) {
            System.out.println(line);
            return;
        }
        // The file is reopened in append mode for each line, and synchronized keeps lines from
        // concurrent sessions whole; a write failure is reported on the console instead.
        try (Writer out = new FileWriter(logFile, true)) {
            out.write(line + System.lineSeparator());
        } catch (IOException ex) {
            System.out.println(MessageResources.format(MessageResources.ERROR_LOG_WRITE, logFile, ExceptionText.getText(ex)));
        }
    }
}
