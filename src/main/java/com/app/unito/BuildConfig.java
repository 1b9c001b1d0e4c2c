package com.app.unito;

/** Build constants that the build tool would generate; this build writes them plainly. */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.app.unito";
}
