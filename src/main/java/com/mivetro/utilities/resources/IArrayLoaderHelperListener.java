/*
 * ArrayLoaderHelper's result: every listed file is on disk, or the first failure.
 */
package com.mivetro.utilities.resources;

import java.util.ArrayList;

public interface IArrayLoaderHelperListener {
    void finishLoadingResources(ArrayList<DownloadFileInfo> arrDownloaded);

    void errorLoadingResourcesByHelper(LoadError error);
}
