package cn.garrerex.sdclean.common;

/**
 * Listens to the remote service's state. No member is called yet.
 */
public interface ServiceStateListener {
}
