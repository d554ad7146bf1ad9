/*
 * Lets connections with the same key reuse sessions. get pops an idle session for the key or,
 * below the limit, initializes and counts the fresh one. Otherwise it waits on the pool's monitor
 * until release pushes a session back and calls notifyAll, or the deadline passes. All shared maps
 * are touched only inside these synchronized methods.
 */
package GaldeTor;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Sessions shared between connections with the same connection string. A closed connection hands
 * its session back (release); the next connect with that string takes it again instead of opening
 * a new one. At most PoolMaxSize sessions exist per string; a connect beyond that waits up to
 * PoolWaitTime seconds (default 60) for one to come back, then fails.
 */
public class ConnectionPool {
  private final String name;
  /**
   * A stack per key, so the most recently returned session is reused first.
   */
  private final Map<String, Deque<ConnectionProperties>> idle = new HashMap<String, Deque<ConnectionProperties>>();
  private final Map<String, Integer> counts = new HashMap<String, Integer>();
  /**
   * Keyed by identity, so two sessions that compare equal stay apart. It records which key each
   * handed-out session belongs to.
   */
  private final Map<ConnectionSession, String> keys = new IdentityHashMap<ConnectionSession, String>();

  public ConnectionPool(String name) {
    this.name = name;
  }

  /**
   * A pooled session for the key, else the fresh one, initialized and counted in the pool.
   */
  public synchronized ConnectionProperties get(String key, ConnectionProperties fresh) throws Exception {
    // A blank value gives 100, and a value that is not a number throws NumberFormatException
    // before anything is taken.
    int max = ExceptionFormatter.isBlank(fresh.getProperty("poolmaxsize")) ? 100 : Integer.parseInt(fresh.getProperty("poolmaxsize").trim());
    int wait = ExceptionFormatter.isBlank(fresh.getProperty("poolwaittime")) ? 60 : Integer.parseInt(fresh.getProperty("poolwaittime").trim());
    // The deadline is fixed once, so wake-ups do not extend the wait. For example, 60 seconds
    // gives 60000 ms from the first call.
    long deadline = System.currentTimeMillis() + wait * 1000L;
    while (true) {
      Deque<ConnectionProperties> free = idle.get(key);
      if (free != null && !free.isEmpty()) {
        ConnectionProperties session = free.pop();
        // A setSchema of the connection that used it last is undone: the URL's database again.
        session.setDatabase(fresh.getProperty("database"));
        session.log(name + ": session taken from the pool.", 2);
        return session;
      }
      int count = counts.getOrDefault(key, 0);
      // A maximum of 0 or less means no limit.
      if (max <= 0 || count < max) {
        // The count is raised only after initialize succeeds, so a failed open does not use up a
        // slot.
        fresh.initialize();
        counts.put(key, count + 1);
        keys.put(fresh, key);
        return fresh;
      }
      long left = deadline - System.currentTimeMillis();
      if (left <= 0) {
        throw new DriverSQLException(name + ": no pooled connection came free within " + wait + " seconds (PoolMaxSize=" + max + ").");
      }
      // wait gives up the monitor so release can run. The loop checks again after waking because
      // another waiting thread may have taken the session first. left is always positive here, so
      // this never becomes wait(0), which would wait with no end.
      wait(left);
    }
  }

  /**
   * Takes a session back for the next connect with its key. A session the pool did not hand out
   * is closed.
   */
  public synchronized void release(ConnectionSession session) throws Exception {
    String key = keys.get(session);
    if (key == null) {
      session.close();
      return;
    }
    Deque<ConnectionProperties> free = idle.computeIfAbsent(key, k -> new ArrayDeque<ConnectionProperties>());
    // A session released twice is pushed only once, so two connects cannot get the same session.
    if (free.contains(session)) {
      return;
    }
    // The cast holds because keys only ever receives sessions that get returned, which are
    // ConnectionProperties.
    free.push((ConnectionProperties) session);
    session.log(name + ": session returned to the pool.", 2);
    notifyAll();
  }
}
