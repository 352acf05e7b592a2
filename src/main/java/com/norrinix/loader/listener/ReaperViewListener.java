package com.norrinix.loader.listener;

/**
 * Told when the first SDK view opens and when the last one closes.
 */
public interface ReaperViewListener {
    /**
     * Pairs with onViewOut; views opening while one is already open do not call it again.
     */
    void onViewIn();

    void onViewOut();
}
