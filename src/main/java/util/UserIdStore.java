/*
 * Enum singleton holding one user id in a volatile field, so a value set on one thread is seen by
 * readers on others.
 */
package util;

/**
 * The app's user id; null until the app sets one.
 */
public enum UserIdStore {
    INSTANCE;

    private volatile String userId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
