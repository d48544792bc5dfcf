/*
 * Keeps one process-wide list of listeners and sends icon and nickname change events to them; it
 * also holds a flag that callers set and read. Listeners register and unregister themselves, and
 * changeUserIcon or changeNickName then calls each registered listener in order.
 */
package com.bradavan.romantoothbrush.listeners;

import java.util.concurrent.CopyOnWriteArrayList;

public class UserInfo {

    private static UserInfo mInstance;
    private boolean hasUpdateUserInfo = false;
    /**
     * Being copy-on-write, each loop iterates a snapshot, so a listener that removes itself during
     * a callback causes no ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<OnUserInfoChangeListener> mListeners = new CopyOnWriteArrayList<>();

    public interface OnUserInfoChangeListener {
        void onIconChange();

        void onNameChange();
    }

    private UserInfo() {

    }

    /**
     * Creates the single instance lazily, checking again inside the lock so two threads cannot
     * both create one.
     */
    public static UserInfo getInstance() {
        if (mInstance == null) {
            synchronized (UserInfo.class) {
                if (mInstance == null) {
                    mInstance = new UserInfo();
                }
            }
        }
        return mInstance;
    }

    public boolean isHasUpdateUserInfo() {
        return hasUpdateUserInfo;
    }

    public void setHasUpdateUserInfo(boolean hasUpdateUserInfo) {
        this.hasUpdateUserInfo = hasUpdateUserInfo;
    }

    public void changeUserIcon() {
        for (OnUserInfoChangeListener listener : mListeners) {
            listener.onIconChange();
        }
    }

    public void changeNickName() {
        for (OnUserInfoChangeListener listener : mListeners) {
            listener.onNameChange();
        }
    }

    public void addUserInfoChangeListener(OnUserInfoChangeListener listener) {
        if (mListeners.contains(listener)) {
        } else {
            mListeners.add(listener);
        }
    }

    public void removeUserInfoChangeListener(OnUserInfoChangeListener listener) {
        mListeners.remove(listener);
    }


}
