package com.Renrivo.android.slitte.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.TabGroup;
import com.Renrivo.android.slitte.manager.MyChaynsPushManager;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.manager.UserManager;
import com.Renrivo.android.slitte.navigation.BaseNavigationManager;
import com.Renrivo.android.slitte.network.SlitteDataConnector;
import com.Renrivo.android.utils.thread.TaskExecutor;

import java.util.ArrayList;

/**
 * Runs one backend request per start in the background: the request named by the extra DATA_TYPE
 * (a Globals.eDataTypes name), or the site push data when GET_MYCHAYNS_PUSH is 1.
 */
public class SlitteDataService extends Service {

    public static final String EXTRA_DATA_TYPE = "DATA_TYPE";
    public static final String EXTRA_GET_MYCHAYNS_PUSH = "GET_MYCHAYNS_PUSH";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // The push extra wins over DATA_TYPE. Without it, DATA_TYPE must hold the exact name of a
        // Globals.eDataTypes constant, because valueOf throws on an unknown name and on a missing
        // extra.
        final Globals.eDataTypes type = intent.getIntExtra(EXTRA_GET_MYCHAYNS_PUSH, 0) == 1
                ? Globals.eDataTypes.MyChaynsPush
                : Globals.eDataTypes.valueOf(intent.getStringExtra(EXTRA_DATA_TYPE));
        // The request runs on a TaskExecutor thread. stopSelf(startId) stops the service only if
        // no later start has arrived, so overlapping starts each get to finish.
        TaskExecutor.executeAsynchronous(() -> {
            request(type);
            stopSelf(startId);
        });
        // A killed service is not restarted, and the lost request is not sent again.
        return START_NOT_STICKY;
    }

    private void request(Globals.eDataTypes type) {
        final SlitteDataConnector connector = new SlitteDataConnector();
        switch (type) {
            case PushRegistration:
                connector.saveDeviceToken();
                break;
            case Suffixes:
                final Integer badge = connector.getBadge();
                // A null badge means the request failed, so the stored count stays as it is.
                if (badge != null) {
                    UserManager.getINSTANCE().setBadgeCount(badge);
                }
                break;
            case Tapps:
                final ArrayList<TabGroup> tabGroups = connector.getTapps();
                if (tabGroups != null) {
                    // The tab groups are stored on this thread. Navigation and the activity are
                    // updated on the main thread because they touch views.
                    TabManager.getINSTANCE().setTabGroups(tabGroups);
                    new Handler(Looper.getMainLooper()).post(() -> {
                        BaseNavigationManager.getINSTANCE().update(tabGroups);
                        // There may be no activity, for example while the app runs only in the
                        // background.
                        if (SlitteActivity.getInstance() != null) {
                            SlitteActivity.getInstance().onTappsUpdated();
                        }
                    });
                }
                break;
            case MyChaynsPush:
                MyChaynsPushManager.getINSTANCE().loadMyChaynsPush();
                break;
        }
    }

    public static class DataIntentFactory {

        public static Intent createDataRequestIntent(Globals.eDataTypes type) {
            final Intent intent = new Intent(SlitteApp.Companion.getAppContext(), SlitteDataService.class);
            // The name is read back with valueOf in onStartCommand, so renaming a constant changes
            // what it matches.
            intent.putExtra(EXTRA_DATA_TYPE, type.name());
            return intent;
        }

        /** No request reads a parameter, so param is not sent along. */
        public static Intent createDataRequestIntent(Globals.eDataTypes type, int param) {
            return createDataRequestIntent(type);
        }
    }
}
