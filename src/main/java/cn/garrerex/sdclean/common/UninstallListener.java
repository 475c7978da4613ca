package cn.garrerex.sdclean.common;

/**
 * Listens to uninstall events. No member is called yet.
 */
public interface UninstallListener {
}
