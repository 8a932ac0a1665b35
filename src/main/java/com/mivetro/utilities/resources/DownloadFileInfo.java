package com.mivetro.utilities.resources;

/**
 * A file to download: its URL, its name in the cache, and whether it is loaded again when already
 * there.
 */
public class DownloadFileInfo {
    public final String url;
    public final String fileName;
    public final boolean reload;

    public DownloadFileInfo(String url, boolean reload) {
        this.url = url;
        this.fileName = ResourceManager.convertURLToFileName(url);
        this.reload = reload;
    }
}
