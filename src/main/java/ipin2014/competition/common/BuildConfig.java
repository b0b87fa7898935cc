package ipin2014.competition.common;

/**
 * APK工具类
 * BuildConfig.DEBUG: 判断当前APK 是否为DEBUG 模式
 */
public final class BuildConfig {
    public final static boolean DEBUG = true;
}
