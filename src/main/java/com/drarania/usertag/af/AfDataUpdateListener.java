/*
 * Callback that receives each new attribution data object.
 */
package com.drarania.usertag.af;

public interface AfDataUpdateListener {

    void onAfDataUpdate(AfData afData);
}
