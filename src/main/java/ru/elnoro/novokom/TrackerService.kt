package ru.elnoro.novokom

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.location.Criteria
import android.location.LocationListener
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.text.format.Formatter

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.edit
import androidx.navigation.NavDeepLinkBuilder

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONObject

import ru.elnoro.adapters.TodoContentsAdapter
import ru.elnoro.message.CustomMessage
import ru.elnoro.novokom.LogInActivity.Companion.authenticateUser
import ru.elnoro.novokom.LogInActivity.Companion.cookies
import ru.elnoro.novokom.LogInActivity.Companion.isGmsAvailable
import ru.elnoro.novokom.LogInActivity.Companion.openSharedPreferences
import ru.elnoro.novokom.LogInActivity.Companion.spUserCredentials
import ru.elnoro.novokom.LogInActivity.Companion.userFullName
import ru.elnoro.novokom.LogInActivity.Companion.userLogin
import ru.elnoro.novokom.LogInActivity.Companion.userPassword
import ru.elnoro.permissions.Permissions

class TrackerService: Service() {
    private lateinit var wakeLock: PowerManager.WakeLock
    private lateinit var locationClient: FusedLocationProviderClient
    private lateinit var locationCallback: LocationCallback
    private var locationListener: LocationListener? = null
    private lateinit var locationManager: LocationManager

    private lateinit var spUserLocationsLog: SharedPreferences
    private lateinit var spUserLogEntries: SharedPreferences

    private var trackerStarted = false
    private val trackerJob = SupervisorJob()
    /**
     * With SupervisorJob, a failing child does not cancel the other coroutines in the scope.
     */
    private val trackerJobScope = CoroutineScope(Dispatchers.IO + trackerJob)

    val locationData = LocationData

    /**
     * Written by the location callbacks and read by trackUser on the IO dispatcher. Both fields
     * stay null until the first fix.
     */
    object LocationData {
        var latitude: Double? = null
        var longitude: Double? = null
    }

    override fun onBind(intent: Intent): IBinder? { return null }

    override fun onCreate() {
        super.onCreate()

        // After a process restart, such as a START_STICKY relaunch, the in-memory credentials are
        // empty and are reloaded from encrypted storage.
        if (userLogin == null) {
            openSharedPreferences(this)
            userLogin = spUserCredentials.getString("login", null)
            userPassword = spUserCredentials.getString("password", null)
        }

        val permissions = Permissions(this, arrayOf(4))
        val permissionsGranted = permissions.isGranted()!!
        // The service continues only if the permission is granted and a session id is in memory or
        // stored. Otherwise it stops at once, and instance stays null.
        if (!permissionsGranted[0] || !cookies.has("PHPSESSID")) {
            val sessionId = getSharedPreferences(getString(R.string.fk_cookies), Context.MODE_PRIVATE)
                .getString("PHPSESSID", null)
            if (sessionId != null) {
                cookies.put("PHPSESSID", sessionId)
            }
            if (sessionId == null || !permissionsGranted[0]) {
                stopSelf()
                return
            }
        }

        instance = this

        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "$packageName.WakeLock")
        wakeLock.acquire()

        // If onStartCommand has not run within 500 ms, the service starts itself as a foreground
        // service so that the notification and tracking come up.
        trackerJobScope.launch {
            delay(500)
            if (!trackerStarted) {
                val serviceIntent = Intent(this@TrackerService, TrackerService::class.java)
                startForegroundService(serviceIntent)
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        fun createNotificationChannel(notificationManager: NotificationManagerCompat): String {
            val notificationChannelId = getString(R.string.ts_notification_channel_id)
            val notificationChannel = NotificationChannel(
                notificationChannelId,
                getString(R.string.ts_notification_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationManager.createNotificationChannel(notificationChannel)
            return notificationChannelId
        }

        // Set before anything else so the delayed check in onCreate does not start the service a
        // second time.
        trackerStarted = true

        // onCreate left instance null when it stopped the service, so nothing is started.
        if (instance == null)
            return START_NOT_STICKY

        val notificationManager = NotificationManagerCompat.from(this)

        val notificationChannelId = createNotificationChannel(notificationManager)

        val notificationBuilder = NotificationCompat.Builder(this, notificationChannelId)
        notificationBuilder.setOngoing(true)
        notificationBuilder.setOnlyAlertOnce(true)
        notificationBuilder.setSmallIcon(R.drawable.ic_tracker_service)
        notificationBuilder.setContentTitle(getString(R.string.ts_notification_title))
        notificationBuilder.setContentText(getString(R.string.ts_notification_text))
        // instance was set in onCreate once the checks passed.
        val pendingIntent = NavDeepLinkBuilder(instance!!)
            .setComponentName(MainActivity::class.java)
            .setGraph(R.navigation.nav_graph)
            .setDestination(R.id.TodosFragment)
            .createPendingIntent()
        notificationBuilder.setContentIntent(pendingIntent)
        notificationBuilder.setStyle(NotificationCompat.BigTextStyle())

        notificationManager.notify(TRACKER_SERVICE_ID, notificationBuilder.build())
        // Uses the same id as notify above, so only one notification is shown.
        startForeground(TRACKER_SERVICE_ID, notificationBuilder.build())

        startTracking()

        return START_STICKY
    }

    @Suppress("DEPRECATION")
    private fun startTracking() {
        val gmsAvailable = isGmsAvailable(this)
        if (gmsAvailable) {
            locationClient = LocationServices.getFusedLocationProviderClient(this)
            locationCallback = object : LocationCallback() {
                override fun onLocationResult(locationResult: LocationResult) {
                    super.onLocationResult(locationResult)
                    locationData.latitude = locationResult.lastLocation?.latitude
                    locationData.longitude = locationResult.lastLocation?.longitude
                }
            }
            val locationRequest = LocationRequest.create().apply {
                // With TRACKER_INTERVAL at 60000, location updates are requested once a minute at
                // high accuracy.
                interval = TRACKER_INTERVAL.toLong()
                priority = Priority.PRIORITY_HIGH_ACCURACY
            }
            // onStartCommand runs on the main thread, so a looper is present and the callbacks
            // arrive there.
            locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper()!!)
        } else {
            locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            var bestProvider: String? = null
            // From Android S on, the platform fused provider is used. Below it, the best
            // fine-accuracy provider is chosen, and it may be one that is currently disabled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                bestProvider = LocationManager.FUSED_PROVIDER
            } else {
                val criteria = Criteria().apply {
                    accuracy = Criteria.ACCURACY_FINE
                    isCostAllowed = false
                }
                bestProvider = locationManager.getBestProvider(criteria, false)
            }
            if (bestProvider != null) {
                try {
                    locationListener = LocationListener { location ->
                        locationData.latitude = location.latitude
                        locationData.longitude = location.longitude
                    }
                    // Seeds the shared coordinates with the last known fix so that the first
                    // upload can have a value.
                    locationManager.getLastKnownLocation(bestProvider)?.let { locationListener!!.onLocationChanged(it) }
                    // Minimum time is 60000 / 120 = 500 ms and minimum distance is 1 m. The upload
                    // still samples the coordinates only once per TRACKER_INTERVAL.
                    locationManager.requestLocationUpdates(bestProvider, TRACKER_INTERVAL.toLong() / 120, 1F, locationListener!!)
                } catch (exception: Exception) {
                    CustomMessage(
                        this,
                        android.R.drawable.ic_dialog_alert,
                        getString(ru.elnoro.message.R.string.mt_attention),
                        getString(ru.elnoro.message.R.string.msg_location_not_started)
                    ).show()
                }
            }
            else {
                CustomMessage(
                    this,
                    android.R.drawable.ic_dialog_alert,
                    getString(ru.elnoro.message.R.string.mt_attention),
                    getString(ru.elnoro.message.R.string.msg_location_not_started)
                ).show()
            }
        }

        spUserLocationsLog = getSharedPreferences(getString(R.string.fk_user_locations_log), Context.MODE_PRIVATE)
        spUserLogEntries = getSharedPreferences(getString(R.string.fk_user_log_entries), Context.MODE_PRIVATE)
        trackerJobScope.launch {
            // Runs until trackerJob is cancelled; the delay is where cancellation takes effect. An
            // exception thrown by trackUser ends this loop.
            while (true) {
                trackUser()
                delay(TRACKER_INTERVAL.toLong())
            }
        }
    }

    private suspend fun trackUser() {
        suspend fun addUserLocations(cookies: JSONObject, requestParams: JSONObject): LogInActivity.ServerResponseHeader =
            coroutineScope {
                LogInActivity.addUserLocations(this@TrackerService, cookies, requestParams)
            }

        suspend fun addUserLogEntries(cookies: JSONObject, requestParams: JSONObject): LogInActivity.ServerResponseHeader =
            coroutineScope {
                // LogInActivity.addUserLogEntries takes the params before the cookies, unlike
                // addUserLocations. This wrapper keeps the cookies-first order for callers.
                LogInActivity.addUserLogEntries(this@TrackerService, requestParams, cookies)
            }

        fun clearLocationsLog(addedLocations: JSONObject) {
            val iterator = addedLocations.keys()
            while (iterator.hasNext()) {
                val key = iterator.next()
                spUserLocationsLog.edit {
                    remove(key)
                }
            }
        }

        fun clearUserLogEntries(addedLogEntries: JSONObject) {
            val iterator = addedLogEntries.keys()
            while (iterator.hasNext()) {
                val key = iterator.next()
                spUserLogEntries.edit {
                    remove(key)
                }
            }
        }

        // Keys are Unix seconds, so two runs within the same second overwrite one entry. Sorting
        // the keys as strings matches time order only while they have the same number of digits.
        val unixTimestamp = (System.currentTimeMillis() / 1000)

        // Stored entries have the form "<login>|||<data>"
        spUserLocationsLog.edit(commit = true) {
            // commit = true writes to disk before the upload, so the entry survives if the process
            // dies mid-request.
            putString(
                "$unixTimestamp",
                "${userLogin!!}|||${locationData.latitude};${locationData.longitude}"
            )
        }

        val batteryManager = getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        val batteryLevel = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val geoAvailable = locationManager.isLocationEnabled
        val gmsAvailable = isGmsAvailable(this)
        val memoryInfo = ActivityManager.MemoryInfo()
        val activityManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        activityManager.getMemoryInfo(memoryInfo)
        val memoryUsage = memoryInfo.totalMem - memoryInfo.availMem
        // Integer percentage. For example, 3 GB used of 4 GB total gives 75.
        val memoryUsagePercentage = 100 * memoryUsage / memoryInfo.totalMem

        val userLocations = JSONObject()
        spUserLocationsLog.all.filter {
            // Entries stored under another login stay in the log; they are neither sent nor
            // cleared.
            it.value.toString().startsWith(userLogin!!)
        }.entries.sortedBy { it.key }.forEach { entry ->
            val regex = """^[^|]+\|\|\|([^;]+);(.+)$""".toRegex()
            // Null coordinates were written through the string template as the text "null". They
            // are sent as JSON null below.
            val matchResult = regex.find(entry.value.toString())!!
            val latitude = if (matchResult.groups[1]!!.value != "null") matchResult.groups[1]!!.value.toDouble() else JSONObject.NULL
            val longitude = if (matchResult.groups[2]!!.value != "null") matchResult.groups[2]!!.value.toDouble() else JSONObject.NULL
            val entryObject = JSONObject()
            entryObject.put("latitude", latitude)
            entryObject.put("longitude", longitude)
            userLocations.put(entry.key, entryObject)
        }

        val deviceInfo = JSONObject()
        deviceInfo.put("android_ver", Build.VERSION.RELEASE)
        deviceInfo.put("app_ver", "1.7.2")
        deviceInfo.put("battery_level", batteryLevel)
        deviceInfo.put("geo_available", geoAvailable)
        deviceInfo.put("gms_available", gmsAvailable)
        deviceInfo.put("memory_usage", memoryUsagePercentage)
        deviceInfo.put("model", Build.MODEL)

        val requestParams = JSONObject()
        requestParams.put("user_login", userLogin!!)
        requestParams.put("user_locations", userLocations)
        requestParams.put("device_info", deviceInfo)
        var locationsWereAdded = addUserLocations(cookies, requestParams)

        when (locationsWereAdded.status) {
            0 -> {
                // Only the keys that were sent are removed. Entries added during the request stay
                // for the next run.
                clearLocationsLog(userLocations)
            }
            -40 -> {
                // Status -40 means the user is re-authenticated and the upload is retried once, in
                // a separate coroutine. This run does not wait for that retry.
                authenticateUser(this, {
                    trackerJobScope.launch {
                        locationsWereAdded = addUserLocations(cookies, requestParams)
                        if (locationsWereAdded.status == 0) {
                            clearLocationsLog(userLocations)
                        }
                    }
                })
            }
        }

        val formattedMemoryUsage = Formatter.formatFileSize(this, memoryUsage) +
                " / " + Formatter.formatFileSize(this, memoryInfo.totalMem) + " ($memoryUsagePercentage%)"
        val logEntry =
            "${userFullName} (${userLogin!!}) | Android ${Build.VERSION.RELEASE} " +
                "(Geo available: $geoAvailable, GMS available: $gmsAvailable, SDK level: ${Build.VERSION.SDK_INT}, Model: ${Build.MODEL}) " +
                "| App version: 1.7.2 " +
                "| Memory usage: $formattedMemoryUsage " +
                "| Location: ${locationData.latitude}; ${locationData.longitude} " +
                "| Battery level: $batteryLevel%"

        spUserLogEntries.edit(commit = true) {
            putString(
                "$unixTimestamp",
                "${userLogin!!}|||${logEntry}"
            )
        }

        val userLogEntries = JSONObject()
        spUserLogEntries.all.filter {
            it.value.toString().startsWith(userLogin!!)
        }.entries.sortedBy { it.key }.forEach { entry ->
            val regex = """^[^|]+\|\|\|(.+)$""".toRegex()
            val matchResult = regex.find(entry.value.toString())!!
            val entryText = matchResult.groups[1]!!.value
            userLogEntries.put(entry.key, entryText)
        }

        // Unlike the locations request, this one carries no user_login. Only the current login's
        // entries are included.
        val newRequestParams = JSONObject().put("user_log_entries", userLogEntries)
        var logEntriesWereAdded = addUserLogEntries(cookies, newRequestParams)

        when (logEntriesWereAdded.status) {
            0 -> {
                clearUserLogEntries(userLogEntries)
            }
            -40 -> {
                authenticateUser(this, {
                    trackerJobScope.launch {
                        logEntriesWereAdded = addUserLogEntries(cookies, newRequestParams)
                        if (logEntriesWereAdded.status == 0) {
                            clearUserLogEntries(userLogEntries)
                        }
                    }
                })
            }
        }
    }

    /**
     * Uploads once more before location updates are removed, so the last state is sent.
     */
    fun stop() {
        trackerJobScope.launch {
            if (todoContentItems.isNotEmpty()) {
                todoContentItems.clear()
                todoPosition = -1
            }

            trackUser()

            if (isGmsAvailable(this@TrackerService)) {
                locationClient.removeLocationUpdates(locationCallback)
            } else {
                if (locationListener != null) locationManager.removeUpdates(locationListener!!)
            }

            // Cancelling the job that runs this block does not stop the lines below, because none
            // of them suspends.
            trackerJob.cancel()
            // The wake lock was acquired without a timeout in onCreate and is held until this
            // point.
            wakeLock.release()
            trackerStarted = false
            // Clearing instance makes isRunning() return false.
            instance = null
            stopSelf()
        }
    }

    companion object {
        const val TRACKER_SERVICE_ID = 1
        const val TRACKER_INTERVAL = 60000
        var todoPosition: Int = -1
        internal var instance: TrackerService? = null
        val todoContentItems = arrayListOf<TodoContentsAdapter.TodoContentItem>()

        fun isRunning(): Boolean {
            return instance != null
        }
    }
}
