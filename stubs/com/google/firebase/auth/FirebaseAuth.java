// Stand-in for the Firebase Auth SDK's FirebaseAuth (not served by any reachable registry); Java so that refreshController has a platform type.
package com.google.firebase.auth;

import appcore.AppHandle;
import authinternal.AuthApiClient;
import authinternal.AuthInstance;
import authinternal.RefreshController;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth implements AuthInstance {
    private static final Map<AppHandle, FirebaseAuth> instances = new HashMap<>();

    public final AppHandle app;
    public final List<Object> idTokenListeners = new CopyOnWriteArrayList<>();
    public final AuthApiClient apiClient = new AuthApiClient();
    public String tenantId;
    public RefreshController refreshController;

    public FirebaseAuth(AppHandle app) {
        this.app = app;
    }

    /**
     * Here one instance per app is kept in a static map, unlike the Firebase SDK, which takes it
     * from the app's component container.
     */
    public static FirebaseAuth getInstance(AppHandle app) {
        synchronized (instances) {
            FirebaseAuth auth = instances.get(app);
            if (auth == null) {
                auth = new FirebaseAuth(app);
                instances.put(app, auth);
            }
            return auth;
        }
    }
}
