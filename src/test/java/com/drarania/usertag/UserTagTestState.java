package com.drarania.usertag;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Test helper: Robolectric keeps static state between tests while each test brings a new
 * application, so each test starts the user-tag singleton afresh, as a new process would.
 */
public final class UserTagTestState {

    private UserTagTestState() {
    }

    public static void reset() throws Exception {
        Constructor<UserTagDispatcher> constructor = UserTagDispatcher.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        UserTagDispatcher fresh = constructor.newInstance();
        for (Field field : UserTagDispatcher.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(UserTagDispatcher.get(), field.get(fresh));
            }
        }
    }
}
