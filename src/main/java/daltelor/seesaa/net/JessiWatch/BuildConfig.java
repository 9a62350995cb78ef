package daltelor.seesaa.net.JessiWatch;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
