package hr.syreria.ovucalendar;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
