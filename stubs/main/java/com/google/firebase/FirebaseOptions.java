// Stand-in for Firebase's FirebaseOptions (see FirebaseApp): the app's google-services values.
package com.google.firebase;

import android.content.Context;
import android.content.res.Resources;

public final class FirebaseOptions {
    private final String projectId;

    private FirebaseOptions(String projectId) { this.projectId = projectId; }

    /**
     * Keeps only project_id; Firebase's real options also hold the API key and sender id.
     */
    static FirebaseOptions fromResource(Context context) {
        String applicationId = string(context, "google_app_id");
        return applicationId == null || applicationId.isEmpty() ? null : new FirebaseOptions(string(context, "project_id"));
    }

    private static String string(Context context, String name) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? null : resources.getString(id);
    }

    public String getProjectId() { return projectId; }
}
