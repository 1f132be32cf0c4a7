/*
 * Reasons for a reload; loaders delay the retry only for the error reasons.
 */
package com.minovex.adsdk.ad.loader;

public enum ReloadOpportunity {

    LOAD_ERROR,//ad load error

    SHOW_ERROR,//ad show error

    AD_CLOSE , // ad close

    BANNER_SHOW,

    NATIVE_SHOW,

    ALL_BIDDING_ERROR;

}
