/*
 * Lists the build variants. Each one fixes whether the app is a trial, which store icon resource
 * to show, and which store link to open.
 */
package com.solrivan.abp.utils;

import com.solrivan.abp.trial.R;

/**
 * Used to determine app build mode (full version, market trial or amazon trial)
 */
public enum BuildMode {

    /**
     * The full version and the market trial share the same link and system icon and differ only in
     * the trial flag.
     */
    FULL_VERSION(false, android.R.drawable.sym_def_app_icon, "market://details?id=com.solrivan.abp"),
    MARKET_TRIAL(true, android.R.drawable.sym_def_app_icon, "market://details?id=com.solrivan.abp"),
    /**
     * Unlike the other two, this variant uses an icon resource bundled with the app.
     */
    AMAZON_TRIAL(true, R.drawable.ic_menu_amazon_appstore, "http://www.amazon.com/gp/mas/dl/android?p=com.solrivan.abp");

    private final boolean isTrial;
    private final int storeIconId;
    private final String storeUrl;

    BuildMode(boolean trial, int storeIconId, String storeUrl) {
        this.isTrial = trial;
        this.storeIconId = storeIconId;
        this.storeUrl = storeUrl;
    }

    public boolean isTrial() {
        return isTrial;
    }

    public int getStoreIconId() {
        return storeIconId;
    }

    public String getStoreUrl() {
        return storeUrl;
    }
}
