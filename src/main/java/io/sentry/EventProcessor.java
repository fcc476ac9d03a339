package io.sentry;

import org.jetbrains.annotations.Nullable;

/** Event processor. */
public interface EventProcessor {

  /**
   * Processes an event.
   *
   * @param event event
   * @param hint optional hint
   * @return modified event
   */
  @Nullable
  SentryEvent process(SentryEvent event, @Nullable Object hint);
}
