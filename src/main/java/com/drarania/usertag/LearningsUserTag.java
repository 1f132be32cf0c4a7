/*
 * Gives a static entry point to the user tag library. Each method fetches the instance from
 * UserTagDispatcher.get() on every call, forwards its arguments unchanged and returns whatever the
 * dispatcher returns. The class holds no fields, so all tag data, listeners and attribution state
 * live behind the dispatcher.
 */
package com.drarania.usertag;

import android.app.Activity;
import android.content.Context;

import com.drarania.usertag.af.AfData;
import com.drarania.usertag.af.AfDataUpdateListener;
import com.drarania.usertag.data.tag.ITag;
import com.drarania.usertag.luid.LuidListener;

import java.util.List;
import java.util.Map;

public class LearningsUserTag {

    public static void init(UserTagInitParameter initParameter) {
        UserTagDispatcher.get().init(initParameter);
    }

    public static void setAfData(Map<String, String> conversionData) {
        UserTagDispatcher.get().setAfData(conversionData);
    }

    public static UserTagData getUserTagData() {
        return UserTagDispatcher.get().getUserTagData();
    }

    /**
     * Forwards the varargs array as it is; the dispatcher decides whether a call with no tags
     * counts as a match.
     */
    public static boolean isMatch(ITag... tags) {
        return UserTagDispatcher.get().isMatch(tags);
    }

    public static void openDebugView(Activity activity) {
        UserTagDispatcher.get().openDebugView(activity);
    }

    public static void addUserTagUpdateListener(UserTagUpdateListener listener) {
        UserTagDispatcher.get().addUserTagUpdateListener(listener);
    }

    public static void removeUserTagUpdateListener(UserTagUpdateListener listener) {
        UserTagDispatcher.get().removeUserTagUpdateListener(listener);
    }

    /**
     * Tagged overload: the listener is registered together with a string tag, separately from the
     * untagged overload above.
     */
    public static void addUserTagUpdateListener(String tag, UserTagUpdateListener listener) {
        UserTagDispatcher.get().addUserTagUpdateListener(tag, listener);
    }

    public static void removeUserTagUpdateListener(String tag, UserTagUpdateListener listener) {
        UserTagDispatcher.get().removeUserTagUpdateListener(tag, listener);
    }

    public static AfData getAfData() {
        return UserTagDispatcher.get().getAfData();
    }

    public static void addAfDataUpdateListener(AfDataUpdateListener listener) {
        UserTagDispatcher.get().addAfDataUpdateListener(listener);
    }

    public static void removeAfDataUpdateListener(AfDataUpdateListener listener) {
        UserTagDispatcher.get().removeAfDataUpdateListener(listener);
    }

    /**
     * The string and list overloads share one name; the Unity bridge uses the list form for JSON
     * arrays and the string form for single values.
     */
    public static void addLocalTag(String key, String valueTag) {
        UserTagDispatcher.get().addLocalTag(key, valueTag);
    }

    public static void addLocalTag(String key, List<String> listTag) {
        UserTagDispatcher.get().addLocalTag(key, listTag);
    }

    public static void removeLocalTag(String key) {
        UserTagDispatcher.get().removeLocalTag(key);
    }

    public static void setUserId(String userId) {
        UserTagDispatcher.get().setUserId(userId);
    }

    /**
     * Do not observe activity-related tags and data
     */
    @SafeVarargs
    public static void addDisObserveActivity(Class<? extends Activity>... acClasses) {
        UserTagDispatcher.get().addDisObserveActivity(acClasses);
    }

    /**
     * The context is handed to the dispatcher along with the listener; the Unity bridge passes its
     * current activity here.
     */
    public static void addLuidListener(Context context, LuidListener luidListener){
        UserTagDispatcher.get().addLuidListener(context, luidListener);
    }

    /**
     * Synchronous counterpart to addLuidListener, returning the value directly from the
     * dispatcher.
     */
    public static String getLuid(Context context) {
        return UserTagDispatcher.get().getLuid(context);
    }
}
