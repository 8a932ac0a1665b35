/*
 * Keeps downloaded files in the app's cache directory, each named by the hex SHA-256 of its URL,
 * so a URL always maps to the same file and callers find it by that name. download streams a URL
 * into a ".part" file and renames it into place only when it is complete. removeLink deletes a
 * file only when ReserveManager shows no reservation on its name. Configuration.init must run
 * first, since every path is built from its context.
 */
package com.mivetro.utilities.resources;

import android.os.StatFs;

import com.mivetro.profiling.Profiling;
import com.mivetro.utilities.Configuration;
import com.mivetro.utilities.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * The downloaded files, in the app's cache directory under a name made from their URL.
 */
public class ResourceManager {
    private static final ResourceManager instance = new ResourceManager();

    public static ResourceManager getInstance() {
        return instance;
    }

    /**
     * The SHA-256 of the URL in hex, so that two URLs never share a name.
     */
    public static String convertURLToFileName(String url) {
        // A null URL gives a null name instead of throwing.
        if (url == null) {
            return null;
        }
        try {
            StringBuilder name = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(url.getBytes("UTF-8"))) {
                // Two hex digits for each of the digest's 32 bytes, so every name is 64 characters
                // long.
                name.append(String.format("%02x", b));
            }
            return name.toString();
        } catch (Exception e) {
            // Every Java platform must provide SHA-256 and UTF-8, so this is rethrown unchecked
            // rather than declared.
            throw new IllegalStateException(e);
        }
    }

    public File getFile(String name) {
        return new File(Configuration.getInstance().getContext().getCacheDir(), name);
    }

    public boolean isLoaded(String name) {
        return getFile(name).exists();
    }

    /**
     * Deletes the file once no one reserves its name.
     */
    public void removeLink(String name) {
        // A reserved name is left in place; the file is deleted only once every reservation has
        // been released.
        if (!ReserveManager.getInstance().isReserved(name)) {
            getFile(name).delete();
        }
    }

    /**
     * Downloads the URL into its file; returns null on success. The file appears only once whole.
     */
    public synchronized LoadError download(String url) {
        // The method is synchronized, so downloads run one at a time across all callers, and two
        // callers never write the same .part file at once.
        File file = getFile(convertURLToFileName(url));
        File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Any status other than 200 fails the download without reading a body.
            if (connection.getResponseCode() != 200) {
                Log.log("[ResourceManager][download] Error code " + connection.getResponseCode() + " for " + url);
                return LoadError.ErrorDownload;
            }
            // getContentLengthLong returns -1 when the server sends no length, so the space check
            // passes and the download goes ahead.
            if (connection.getContentLengthLong() > new StatFs(file.getParent()).getAvailableBytes()) {
                Log.log("[ResourceManager][download] No free space for " + url);
                return LoadError.ErrorNoFreeSpace;
            }
            InputStream in = connection.getInputStream();
            FileOutputStream out = new FileOutputStream(part);
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
            out.close();
            in.close();
            // The rename is the only step that makes the file visible, so isLoaded never sees a
            // half-written file.
            return part.renameTo(file) ? null : LoadError.ErrorDownload;
        } catch (Exception e) {
            Profiling.sendEvent("Error", "ResourceManager", "download", e.getMessage());
            return LoadError.ErrorDownload;
        } finally {
            // Deletes the .part left behind by a failure. After a successful rename the .part no
            // longer exists, so this does nothing.
            part.delete();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
