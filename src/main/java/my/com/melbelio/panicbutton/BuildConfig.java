package my.com.melbelio.panicbutton;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
