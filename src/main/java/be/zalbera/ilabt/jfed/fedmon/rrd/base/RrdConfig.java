/*
 * Supplies the directory path that RrdManager.getBaseRrdDir turns into the RRD directory.
 */
package be.zalbera.ilabt.jfed.fedmon.rrd.base;

/**
 * Where the RRD files are kept.
 */
public interface RrdConfig {
    String getRrdDbDir();
}
