// Stand-in for Firebase's FirebaseApp (firebase-messaging is served, but its tokens and deliveries
// need Google's servers). The default app is configured from the app's google-services string
// resources, as the real one's start-up provider does; without google_app_id there is none. The
// host here starts no providers, so it is configured when first asked for or when a messaging
// service is created.
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FirebaseApp {
    private static FirebaseApp instance;
    private final FirebaseOptions options;

    private FirebaseApp(FirebaseOptions options) { this.options = options; }

    public static synchronized FirebaseApp initializeApp(Context context) {
        FirebaseOptions options = instance == null ? FirebaseOptions.fromResource(context) : null;
        if (options != null) instance = new FirebaseApp(options);
        return instance;
    }

    public static synchronized List<FirebaseApp> getApps(Context context) {
        initializeApp(context);
        List<FirebaseApp> apps = new ArrayList<>();
        if (instance != null) apps.add(instance);
        return apps;
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        return instance;
    }

    public FirebaseOptions getOptions() { return options; }
}
