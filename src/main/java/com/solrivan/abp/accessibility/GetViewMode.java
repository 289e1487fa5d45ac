package com.solrivan.abp.accessibility;

/**
 * Each returned mode must be a key in the listener's accessibility data map.
 */
public interface GetViewMode {

    /**
     * @return the current view mode
     **/
    int getMode();
}
