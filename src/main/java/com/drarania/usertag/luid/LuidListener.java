/*
 * Callback that receives the luid, which is created once and then kept.
 */
package com.drarania.usertag.luid;

public interface LuidListener {

    void onLuid(String luid);
}
