package com.mivetro;

/**
 * Why an ad failed to load. The server's {"error": N} maps to values()[N], so the order is the
 * server's.
 */
public enum AdError {
    ErrorNoAdForPlacement,
    ErrorNoFreeDiskSpace
}
