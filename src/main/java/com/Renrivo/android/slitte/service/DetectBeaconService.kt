package com.Renrivo.android.slitte.service

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** Beacon detection service; its notifications use their own channel. */
class DetectBeaconService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /**
         * Android keeps a channel's user settings under its id, so a new id makes a new channel.
         */
        val notificationChannelId = "channel_detect_beacon"
        val channelName = "Beacon Channel"
    }
}
