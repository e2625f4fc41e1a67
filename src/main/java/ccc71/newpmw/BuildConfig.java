package ccc71.newpmw;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
