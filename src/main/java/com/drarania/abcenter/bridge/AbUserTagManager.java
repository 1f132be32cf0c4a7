package com.drarania.abcenter.bridge;

import com.drarania.usertag.LearningsUserTag;
import com.drarania.usertag.UserTagDispatcher;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The AB side's view of the user-tag SDK: snapshots, change events, and the flow domains the ad
 * config assigned. Works before the SDK's init (the SDK then reads the process's application).
 */
public class AbUserTagManager {

    public interface AbUserTagChangeListener {
        void onAbUserTagChange(AbUserTagData abUserTagData);
    }

    private static class Holder {
        private static final AbUserTagManager INSTANCE = new AbUserTagManager();
    }

    public static AbUserTagManager get() {
        return Holder.INSTANCE;
    }

    private AbUserTagManager() {
    }

    public AbUserTagData generaAbUserTagData() {
        return new AbUserTagData(LearningsUserTag.getUserTagData(), UserTagDispatcher.get().getUserId());
    }

    public void observeAbUserTagChange(AbUserTagChangeListener listener) {
        // The user-tag SDK answers a new listener at once with the current data; only the
        // updates after that are changes.
        AtomicBoolean current = new AtomicBoolean(true);
        LearningsUserTag.addUserTagUpdateListener(userTagData -> {
            if (!current.getAndSet(false)) {
                listener.onAbUserTagChange(new AbUserTagData(userTagData, UserTagDispatcher.get().getUserId()));
            }
        });
    }

    public void setMoFlowDomainTag(Map<String, String> moFlowDomainData) {
        UserTagDispatcher.get().setMoFlowDomainData(moFlowDomainData);
    }
}
