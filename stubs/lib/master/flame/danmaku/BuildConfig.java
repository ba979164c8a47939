package master.flame.danmaku;

/**
 * DanmakuFlameMaster's build constants (the first commit held them as live.game.BuildConfig); kept
 * beside the stand-in for that library, which no package registry serves.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "master.flame.danmaku";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 9025;
    public static final String VERSION_NAME = "0.9.25";
}
