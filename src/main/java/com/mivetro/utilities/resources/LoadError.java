/*
 * Why ResourceManager.download failed: too little disk space, or any other failure.
 */
package com.mivetro.utilities.resources;

public enum LoadError {
    ErrorNoFreeSpace,
    ErrorDownload
}
