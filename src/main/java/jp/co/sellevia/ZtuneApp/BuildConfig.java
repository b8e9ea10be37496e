package jp.co.sellevia.ZtuneApp;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
