package com.mivorio.dev844351.app981088;

/**
 * An element kept in an ItemArray. ItemArray compares and hashes its items through their own
 * equals and hashCode.
 */
public interface Item {
}
