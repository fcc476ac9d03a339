/*
 * A logging contract that takes a severity, a message with arguments, and an optional throwable.
 */
package io.sentry;

public interface ILogger {
  void log(SentryLevel level, String message, Object... args);

  void log(SentryLevel level, String message, Throwable throwable);

  void log(SentryLevel level, Throwable throwable, String message, Object... args);
}
