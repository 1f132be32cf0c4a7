/*
 * Phone or tablet; the dispatcher chooses by smallest screen width, 600 dp or more.
 */
package com.drarania.usertag.data.tag;

public enum DeviceCategoryTag implements ITag {
    PHONE("phone"),
    TABLET("tablet");

    private final String mName;

    DeviceCategoryTag(String name) {
        mName = name;
    }

    @Override
    public String getName() {
        return mName;
    }
}
