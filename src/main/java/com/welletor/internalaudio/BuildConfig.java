package com.welletor.internalaudio;

/**
 * Build constants of the app (the Android build tools would generate this class).
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.welletor.internalaudio";
}
