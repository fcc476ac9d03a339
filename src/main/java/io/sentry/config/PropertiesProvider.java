/*
 * Looks up a named configuration property and returns null when it is absent.
 */
package io.sentry.config;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PropertiesProvider {
  @Nullable
  String getProperty(final @NotNull String property);
}
