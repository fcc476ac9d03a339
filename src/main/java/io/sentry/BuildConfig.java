package io.sentry;

/** Defines build time constants */
public final class BuildConfig {

  private BuildConfig() {}

  public static final String VERSION_NAME = "3.1.1";
  public static final String SENTRY_JAVA_SDK_NAME = "sentry.java";
}
