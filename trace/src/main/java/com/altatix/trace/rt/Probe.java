package com.altatix.trace.rt;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * What instrumented code calls, on the bootstrap class path so that every class loader sees it.
 * Events go into a lane per thread, six numbers each (kind, source, function, line, 0, time in ms),
 * until the recorder drains them; a lane that fills up counts what it could not keep as lost.
 */
public final class Probe {
  public static final int ENTER = 1;
  public static final int VISIT = 2;
  public static final int RETURN = 3;
  public static final int UNWIND = 4;
  public static final int STRIDE = 6;
  /** Events a lane keeps between two drains. */
  public static final int CAPACITY = 4096;

  private static volatile boolean on;
  private static volatile long origin = System.nanoTime();
  private static final AtomicLong ids = new AtomicLong();
  private static final ConcurrentLinkedQueue<Lane> lanes = new ConcurrentLinkedQueue<>();
  private static final ThreadLocal<Lane> current = ThreadLocal.withInitial(() -> {
    Lane lane = new Lane(Thread.currentThread(), ids.incrementAndGet());
    lanes.add(lane);
    return lane;
  });

  private Probe() {
  }

  /** One thread's events since the last drain: those kept from [start], then [lost] more that were not. */
  private static final class Lane {
    final Thread thread;
    final long id;
    final double[] events = new double[CAPACITY * STRIDE];
    int size;
    long start;
    long lost;

    Lane(Thread thread, long id) {
      this.thread = thread;
      this.id = id;
    }
  }

  public static void enter(int source, int function) {
    if (on) record(ENTER, source, function, 0);
  }

  public static void line(int source, int function, int line) {
    if (on) record(VISIT, source, function, line);
  }

  public static void exit(int source, int function) {
    if (on) record(RETURN, source, function, 0);
  }

  public static void unwind(int source, int function) {
    if (on) record(UNWIND, source, function, 0);
  }

  private static void record(int kind, int source, int function, int line) {
    Lane lane = current.get();
    double time = (System.nanoTime() - origin) / 1e6;
    synchronized (lane) {
      if (lane.size == CAPACITY) {
        lane.lost++;
        return;
      }
      int at = lane.size++ * STRIDE;
      lane.events[at] = kind;
      lane.events[at + 1] = source;
      lane.events[at + 2] = function;
      lane.events[at + 3] = line;
      lane.events[at + 4] = 0;
      lane.events[at + 5] = time;
    }
  }

  /** Starts a new recording: every lane starts again at sequence 0 and the clock at 0. */
  public static synchronized void begin() {
    on = false;
    for (Lane lane : lanes) {
      synchronized (lane) {
        lane.size = 0;
        lane.start = 0;
        lane.lost = 0;
      }
    }
    origin = System.nanoTime();
    on = true;
  }

  public static void end() {
    on = false;
  }

  /**
   * Takes what every lane holds, one row a lane that has anything: its id, its thread's name, the
   * sequence of its first event, its events, and how many were lost after them.
   */
  public static synchronized List<Object[]> drain() {
    List<Object[]> rows = new ArrayList<>();
    for (Lane lane : lanes) {
      synchronized (lane) {
        if (lane.size > 0 || lane.lost > 0) {
          double[] events = new double[lane.size * STRIDE];
          System.arraycopy(lane.events, 0, events, 0, events.length);
          rows.add(new Object[] {lane.id, lane.thread.getName(), lane.start, events, lane.lost});
          lane.start += lane.size + lane.lost;
          lane.size = 0;
          lane.lost = 0;
        } else if (!lane.thread.isAlive()) {
          lanes.remove(lane);
        }
      }
    }
    return rows;
  }
}
