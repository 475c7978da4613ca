/*
 * Application entry point that starts RemoteService when the process is created and stops it in
 * onTerminate. It also builds one analytics Tracker on first request from the global_tracker XML,
 * with advertising-ID collection, exception reporting and automatic activity tracking turned on.
 */
package cn.garrerex.sdclean;

import android.app.Application;
import android.content.Intent;

import cn.garrerex.sdclean.service.RemoteService;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class SDCleanApplication extends Application {
    private Tracker tracker;

    /**
     * Synchronized so that concurrent first calls create only one tracker.
     */
    public synchronized Tracker getTracker() {
        if (this.tracker == null) {
            this.tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
            this.tracker.enableAdvertisingIdCollection(true);
            this.tracker.enableExceptionReporting(true);
            this.tracker.enableAutoActivityTracking(true);
        }
        return this.tracker;
    }

    public synchronized void stopRemoteService() {
        stopService(new Intent(getApplicationContext(), RemoteService.class));
    }

    public synchronized void startRemoteService() {
        startService(new Intent(getApplicationContext(), RemoteService.class));
    }

    public void onCreate() {
        super.onCreate();
        startRemoteService();
    }

    public void onTerminate() {
        super.onTerminate();
        stopRemoteService();
    }
}
