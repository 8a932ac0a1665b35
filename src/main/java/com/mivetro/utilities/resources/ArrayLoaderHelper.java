package com.mivetro.utilities.resources;

import java.util.ArrayList;

/**
 * Downloads a list of files on its own thread, and tells its listener when all are on disk or at
 * the first failure.
 */
public class ArrayLoaderHelper {
    private final ArrayList<DownloadFileInfo> files = new ArrayList<>();
    private volatile IArrayLoaderHelperListener listener;
    private volatile boolean loaded;

    public void setListener(IArrayLoaderHelperListener listener) {
        this.listener = listener;
    }

    /**
     * With reload false, a file already on disk is not downloaded again.
     */
    public void addNewForLoad(String url, boolean reload) {
        files.add(new DownloadFileInfo(url, reload));
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void startLoad() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (DownloadFileInfo file : files) {
                    if (file.reload || !ResourceManager.getInstance().isLoaded(file.fileName)) {
                        LoadError error = ResourceManager.getInstance().download(file.url);
                        if (error != null) {
                            IArrayLoaderHelperListener current = listener;
                            if (current != null) {
                                current.errorLoadingResourcesByHelper(error);
                            }
                            return;
                        }
                    }
                }
                loaded = true;
                IArrayLoaderHelperListener current = listener;
                if (current != null) {
                    current.finishLoadingResources(new ArrayList<>(files));
                }
            }
        }).start();
    }
}
