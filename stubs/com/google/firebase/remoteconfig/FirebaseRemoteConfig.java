// Stand-in for Firebase Remote Config (not served here): fetches reach no server, values are defaults.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

public final class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    /** setDefaults for the namespace: no defaults are shipped, so the getters give the type defaults. */
    public void a(String namespace) {
    }

    /** The fetch reaches no server and completes unsuccessfully. */
    public Task<Void> fetch() {
        return new Task<Void>(false);
    }

    /** Nothing was ever fetched, so there is nothing to activate. */
    public boolean activateFetched() {
        return false;
    }

    public boolean getBoolean(String key, String namespace) {
        return false;
    }

    public long getLong(String key, String namespace) {
        return 0L;
    }

    public String getString(String key, String namespace) {
        return "";
    }
}
