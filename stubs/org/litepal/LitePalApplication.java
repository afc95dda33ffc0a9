/*
 * Stand-in for LitePal (org.litepal), which no package registry serves: this small class keeps
 * only the entry that hands the library the application context.
 */
package org.litepal;

import android.content.Context;

public class LitePalApplication {

    private static Context context;

    /** Called once at application start (and by tests) before any database access. */
    public static void initialize(Context c) {
        context = c.getApplicationContext() != null ? c.getApplicationContext() : c;
    }

    public static Context getContext() {
        if (context == null) {
            throw new IllegalStateException("LitePalApplication.initialize(Context) was not called");
        }
        return context;
    }
}
