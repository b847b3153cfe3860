package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Background thread that drives periodic tasks:
 * <ul>
 *   <li>Every 20 ticks: scans pending requests for timeouts and
 *       removes expired ones from the queue.</li>
 *   <li>Every timeout interval: sends a keep-alive request while connected.</li>
 *   <li>Every tick: runs and removes registered callbacks whose deadline has passed.</li>
 * </ul>
 */
public final class TimeoutScheduler extends Thread {
  /**
   * Default constructor — creates a paused scheduler that only handles callbacks.
   */
  public TimeoutScheduler() {
    super();
    stopped = false;
    // The scheduler starts paused, with no dispatcher or queue, so only the deadline callbacks
    // run.
    paused = true;
    start();
  }

  /**
   * Parameterised constructor — wires up the scheduler with its config
   * and immediately starts the background thread.
   *
   * @param domainAddress  address used for the keep-alive request
   * @param userPhoneId    not used
   * @param timeId         time component for the keep-alive request
   * @param currentSeq     current sequence number counter
   * @param timeout        keep-alive interval in milliseconds
   */
  public TimeoutScheduler(String domainAddress, String userPhoneId,
      long timeId, int currentSeq, long timeout) {
    // paused stays false here, so the queue scan and keep-alive start with the thread.
    super();
    stopped = false;
    this.address = domainAddress;
    baseTime = timeId;
    sequenceNo = currentSeq;
    maxIdleMs = timeout;

    this.dispatcher = ChatSession.connectionPool;
    // The queue is the dispatcher's own vector, so removals here also remove requests from the
    // dispatcher.
    pendingQueue = dispatcher.pendingRequests;

    start();
  }

  /**
   * Registers a callback to be run once the given deadline timestamp has passed.
   *
   * @param timestamp  System.currentTimeMillis() deadline for the callback
   * @param callback   the EventListener to register
   */
  public final void registerCallback(Long timestamp, EventListener callback) {
    // Callbacks are keyed by deadline, so a second callback with the same timestamp replaces the
    // first.
    callbacks.put(timestamp, callback);
  }

  public final void unregisterCallback(Long timestamp) {
    callbacks.remove(timestamp);
  }

  /** Stops the background thread and clears all registered callbacks. */
  public final void stopAll() {
    synchronized (callbacks) {
      // The callbacks table is static, so stopping any scheduler clears the callbacks of all of
      // them. Holding its lock means no callback fires after this returns.
      stopped = true;
      callbacks.clear();
    }
  }

  public final void run() {
    // A Throwable thrown by a callback or listener is reported and the loop carries on; an
    // interrupt ends the thread.
    try {
      while (!stopped) {
        try {
        Thread.sleep(tickMs);

        if (!paused) {
          if (stopped)
            return;

          cycleCount++;
          // With one-second ticks, the pending queue is scanned every 20 seconds.
          if (cycleCount == 20) {

            cycleCount = 0;

            if (pendingQueue != null && !pendingQueue.isEmpty()) {
              for (Enumeration e = ((Vector) pendingQueue.clone()).elements();
                  e.hasMoreElements();) {
                SipMessage item = (SipMessage) e.nextElement();
                long now = System.currentTimeMillis();

                // An expired request is marked active, counted in the log totals, removed from the
                // queue and handed to the listener.
                if (now > item.expiryTime) {
                  item.active = true;
                  LogWriter.sendTime += item.getData().length;
                  LogWriter.readTime += 1;

                  pendingQueue.removeElement(item);

                  if (dispatcher.listener != null) {
                    dispatcher.listener.onEvent(item);
                  }
                }
              }
            }

          }

          tickCount++;

          // With the defaults, 510000 / 1000 = 510, so a keep-alive goes out on the 511th tick,
          // about every 511 seconds, and only while connected.
          if (tickCount > maxIdleMs / tickMs && ChatSession.getInstance().connected && !stopped) {
            if (ConnectionThread.getInstance() != null) {
              ConnectionThread.getInstance().enqueue(
                  MessageFactory.newKeepOnlineRequest(address, baseTime, sequenceNo, extraInfo));
            }

            // Sequence numbers run from 1 to 65535 and then wrap back to 1. The number advances
            // even when no ConnectionThread exists.
            sequenceNo = (sequenceNo > 0xFFFE) ? 1 : ++sequenceNo;
            tickCount = 0;
          }
        }

        synchronized (callbacks) {
          for (Enumeration e = callbacks.keys(); e.hasMoreElements();) {
            Long timestamp = (Long) e.nextElement();
            long now = System.currentTimeMillis();
            // A callback fires only once the clock is strictly past its deadline, and is removed
            // right before.
            if (now > timestamp.longValue()) {
              EventListener callback = (EventListener) callbacks.get(timestamp);
              this.unregisterCallback(timestamp);
              callback.onDone();
            }
          }
        }
        }
        catch (InterruptedException ie) {
          throw ie;
        }
        catch (Throwable t) {
          t.printStackTrace();
        }
      }
    }
    catch (Throwable e) {

    }
  }

  /** Target address for the keep-alive request. */
  public String address;

  /** Time component for the keep-alive request. */
  public static long baseTime;

  /** Timeout duration in milliseconds before a keep-alive request is sent (default 510 seconds). */
  public long maxIdleMs = 510000;

  /** Sequence number for the keep-alive request. */
  public static int sequenceNo;

  /** Length of one tick in milliseconds. */
  public long tickMs = 1000L;

  /** Whether the scheduler has been stopped (thread will exit the run loop). */
  public boolean stopped;

  /** Pending request queue taken from the dispatcher. */
  public Vector pendingQueue;

  /** Dispatcher that owns the pending queue and its listener. */
  public PacketDispatcher dispatcher;

  /** Tick counter — measures elapsed ticks between keep-alive requests. */
  public int tickCount;

  /** Additional info passed to the keep-alive request. */
  public String extraInfo = null;

  /** Registered deadline-based callbacks map. */
  public static final Hashtable callbacks = new Hashtable();

  /** Whether the scheduler is paused — suspends the queue scan and keep-alive requests. */
  public boolean paused;

  /** Tick counter for the pending-queue scan. */
  private byte cycleCount = 0;
}
