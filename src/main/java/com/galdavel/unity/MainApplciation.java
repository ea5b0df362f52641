/*
 * Application subclass whose onCreate only runs the platform's Application.onCreate.
 */
package com.galdavel.unity;

import android.app.Application;

public class MainApplciation extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
