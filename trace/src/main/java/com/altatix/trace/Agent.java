package com.altatix.trace;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.jar.JarFile;

/**
 * The outer agent: it carries two inner jars — the runtime, put on the bootstrap classpath,
 * and the implementation, loaded in its own classloader on top of the platform classloader.
 * A failure anywhere here must never take the program down: it is reported and the program
 * simply runs without the recorder.
 */
public final class Agent {

  /**
   * Set once the implementation's start method is found; later calls, such as an agentmain after
   * premain, reuse it and skip the extraction.
   */
  private static Method start;

  private Agent() {
  }

  public static void premain(String args, Instrumentation inst) {
    load(args, inst, false);
  }

  public static void agentmain(String args, Instrumentation inst) {
    load(args, inst, true);
  }

  private static synchronized void load(String args, Instrumentation inst, boolean live) {
    try {
      if (start == null) {
        // The runtime may already be on the bootstrap classpath; add it only once.
        if (!present("com.altatix.trace.rt.Probe")) {
          inst.appendToBootstrapClassLoaderSearch(new JarFile(extract("wtfcode-trace-rt.jar")));
        }
        var impl = extract("wtfcode-trace-impl.jar").toURI().toURL();
        // The platform loader is the parent, so the implementation never resolves classes from the
        // application classpath.
        var loader = new URLClassLoader(new URL[] {impl}, ClassLoader.getPlatformClassLoader());
        var main = Class.forName("com.altatix.trace.agent.AgentMain", true, loader);
        start = main.getMethod("start", String.class, Instrumentation.class, boolean.class);
      }
      start.invoke(null, args, inst, live);
    } catch (Throwable t) {
      // A failure thrown inside start arrives wrapped by invoke, so the wrapped cause is reported.
      var cause = t.getCause() != null ? t.getCause() : t;
      System.err.println("[wtfcode-trace] the recorder did not start; the program runs without it: " + cause);
    }
  }

  private static boolean present(String name) {
    try {
      // A null loader means the bootstrap loader; false leaves the probe class uninitialised.
      Class.forName(name, false, null);
      return true;
    } catch (Throwable t) {
      return false;
    }
  }

  private static File extract(String resource) throws Exception {
    try (var in = Agent.class.getResourceAsStream("/" + resource)) {
      if (in == null) throw new IllegalStateException(resource + " is missing from the agent jar");
      var tmp = Files.createTempFile("wtfcode-trace-", ".jar").toFile();
      tmp.deleteOnExit();
      Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
      return tmp;
    }
  }
}
