/*
 * Fixed TCP port and DNS-SD service type strings for remote discovery.
 */
package ge.senseitv.player.remote

/**
 * LAN remote control protocol constants.
 */
const val SENSEI_REMOTE_PORT = 8765
const val SENSEI_NSD_SERVICE_TYPE = "_senseiplayer._tcp."
const val ANDROID_TV_NSD_SERVICE_TYPE = "_androidtvremote2._tcp."
