package com.mivetro;

/**
 * The app's callbacks for video ads, handed in to MiveTro.init. Each names the placement.
 */
public interface Invoker {
    void videoDidCache(String placementId);

    void videoDidFailToLoad(String placementId, AdError error);

    void videoWindowWillDisplay(String placementId);

    void videoWindowDidDisplay(String placementId);

    void videoDidDismiss(String placementId);

    void videoPostViewDidClick(String placementId);

    void videoWindowWillClose(String placementId);

    void videoWindowDidClose(String placementId);

    void videoReceiveReward(String placementId);
}
