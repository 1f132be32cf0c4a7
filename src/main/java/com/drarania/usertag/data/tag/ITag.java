package com.drarania.usertag.data.tag;

/**
 * A tag of one kind (ad value, resolution, device category); LearningsUserTag.isMatch compares
 * it with the user's current tag of that kind.
 */
public interface ITag {

    String getName();
}
