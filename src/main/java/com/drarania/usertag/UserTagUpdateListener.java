/*
 * Callback that receives each fresh user-tag snapshot from the dispatcher.
 */
package com.drarania.usertag;

public interface UserTagUpdateListener {

    void onUserTagUpdate(UserTagData userTagData);
}
