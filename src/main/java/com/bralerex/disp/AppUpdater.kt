/*
 * Polls a remote version endpoint while the process is in the foreground and compares the returned
 * versionCode with the running build's. If a newer build exists, it asks the user in a dialog,
 * downloads the APK into app-private storage and gives it to the system installer through a
 * FileProvider URI. init must run once with the Application: it tracks the last resumed Activity
 * and starts or stops the periodic loop with the process lifecycle. Quiet and user checks share
 * checkAndApplyInternal, which keeps throttle, snooze, accepted-build and pending-APK state in one
 * SharedPreferences file. resumePendingInstall relaunches the installer for an already downloaded
 * APK.
 */
package com.bralerex.disp

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.bralerex.disp.api.RiusApi
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Checks the server for a newer APK build, offers it to the user, downloads it
 * and starts the system installer. Checks run every 15 minutes while the app
 * is in the foreground and on user request.
 *
 * A build is considered newer only if the remote versionCode is greater than
 * the installed one.
 */
object AppUpdater {
    /**
     * Any earlier loop is cancelled first, so repeated onStart calls leave a single loop. Each
     * pass waits before checking, so the first periodic check comes 15 minutes after the app
     * reaches the foreground. force = true skips the 30-minute throttle, but the snooze still
     * applies because userInitiated is false.
     */
    internal fun startPeriodicChecks() {
        periodicJob?.cancel()
        periodicJob = scope.launch {
            while (isActive) {
                delay(PERIODIC_INTERVAL_MS)
                // With no live Activity the pass is skipped and the loop waits another interval.
                val activity = currentActivityRef?.get() ?: continue
                if (activity.isFinishing) continue
                checkAndApply(activity, force = true)
            }
        }
    }

    private const val PREFS = "app_updater"
    private const val KEY_LAST_CHECK_MS = "last_check_ms"
    /**
     * The pending APK path and target code are written after a download and read by
     * resumePendingInstall. The accepted code and time let quiet checks within an hour resume that
     * install instead of asking again.
     */
    private const val KEY_PENDING_APK = "pending_apk"
    private const val KEY_PENDING_TARGET_CODE = "pending_target_code"
    private const val KEY_SNOOZE_UNTIL_MS = "snooze_until_ms"
    private const val KEY_ACCEPTED_REMOTE_CODE = "accepted_remote_code"
    private const val KEY_ACCEPTED_AT_MS = "accepted_at_ms"
    /**
     * Sent as the Accept header of the APK download.
     */
    private const val ACCEPT_ANY = "*/*"
    /**
     * In milliseconds: 3_600_000 (one hour) for the accept cooldown, 1_800_000 for the throttle,
     * 7_200_000 for the snooze and 900_000 for the loop period.
     */
    private const val ACCEPTED_COOLDOWN_MS = 60 * 60 * 1000L
    private const val MIN_INTERVAL_MS = 30 * 60 * 1000L
    private const val SNOOZE_MS = 2 * 60 * 60 * 1000L
    private const val PERIODIC_INTERVAL_MS = 15 * 60 * 1000L

    data class RemoteVersion(
        val versionCode: Int,
        val versionName: String,
        val apkUrl: String,
    )

    /**
     * Main.immediate runs the loop and the flag updates on the main thread. SupervisorJob keeps
     * one failed child from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * A weak reference, so a tracked Activity can still be garbage collected.
     */
    private var currentActivityRef: WeakReference<Activity>? = null
    /**
     * Reset in the finally block, so a check that returns early or throws still clears it.
     */
    private var checkInFlight = false
    private var periodicJob: Job? = null

    fun init(app: Application) {
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                currentActivityRef = WeakReference(activity)
            }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {
                // Clears the reference only when the destroyed Activity is the tracked one, so a
                // newer resumed Activity stays tracked.
                if (currentActivityRef?.get() === activity) currentActivityRef = null
            }
        })
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                startPeriodicChecks()
            }

            // Process onStop fires once no Activity is started, so the loop only runs in the
            // foreground.
            override fun onStop(owner: LifecycleOwner) {
                periodicJob?.cancel()
                periodicJob = null
            }
        })
    }

    /**
     * KEY_LAST_CHECK_MS is kept, so the throttle survives a reset.
     */
    private fun clearUpdateState(prefs: SharedPreferences) {
        prefs.edit()
            .remove(KEY_PENDING_APK)
            .remove(KEY_PENDING_TARGET_CODE)
            .remove(KEY_ACCEPTED_REMOTE_CODE)
            .remove(KEY_ACCEPTED_AT_MS)
            .remove(KEY_SNOOZE_UNTIL_MS)
            .apply()
    }

    /**
     * Quiet check; no Toasts are shown.
     */
    suspend fun checkAndApply(activity: Activity, force: Boolean = false) {
        checkAndApplyInternal(activity, force = force, userInitiated = false)
    }

    /**
     * User-initiated check. Shows a "checking" Toast before fetching and either
     * an "up to date" Toast or the update dialog afterwards.
     */
    suspend fun checkAndApplyFromUser(activity: Activity) {
        checkAndApplyInternal(activity, force = true, userInitiated = true)
    }

    private suspend fun checkAndApplyInternal(
        activity: Activity,
        force: Boolean,
        userInitiated: Boolean,
    ) {
        if (activity.isFinishing) return
        // A second check while one is running returns at once; only user checks explain why with a
        // Toast.
        if (checkInFlight) {
            if (userInitiated) {
                withContext(Dispatchers.Main) {
                    if (!activity.isFinishing) {
                        Toast.makeText(
                            activity,
                            R.string.update_check_in_progress,
                            Toast.LENGTH_SHORT,
                        ).show()
                    }
                }
            }
            return
        }
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // Only non-forced quiet checks are throttled. For example, a last check at 10:00 and a
        // call at 10:20 gives 20 minutes, which is under 30, so the call returns.
        if (!force && !userInitiated) {
            if (now - prefs.getLong(KEY_LAST_CHECK_MS, 0L) < MIN_INTERVAL_MS) return
        }
        // A user check ignores the snooze.
        if (!userInitiated && now < prefs.getLong(KEY_SNOOZE_UNTIL_MS, 0L)) return
        checkInFlight = true
        try {
            if (userInitiated) {
                withContext(Dispatchers.Main) {
                    if (!activity.isFinishing) {
                        Toast.makeText(
                            activity,
                            R.string.update_checking,
                            Toast.LENGTH_SHORT,
                        ).show()
                    }
                }
            }
            // A network or parse failure throws and lands in the catch block below.
            val remote = withContext(Dispatchers.IO) { RiusApi.fetchAppVersion() }
            val installedVersionCode = BuildConfig.VERSION_CODE
            val installedVersionName = BuildConfig.VERSION_NAME
            // An equal code counts as up to date, and any leftover pending or accepted state is
            // cleared.
            if (remote.versionCode <= installedVersionCode) {
                clearUpdateState(prefs)
                prefs.edit().putLong(KEY_LAST_CHECK_MS, now).apply()
                if (userInitiated) {
                    withContext(Dispatchers.Main) {
                        if (!activity.isFinishing) {
                            Toast.makeText(
                                activity,
                                activity.getString(
                                    R.string.update_up_to_date,
                                    installedVersionName,
                                    installedVersionCode,
                                ),
                                Toast.LENGTH_LONG,
                            ).show()
                        }
                    }
                }
                return
            }
            // The Activity may have closed during the fetch; in that case the last-check time is
            // not written.
            if (activity.isFinishing) return
            prefs.edit().putLong(KEY_LAST_CHECK_MS, now).apply()

            val alreadyAccepted = prefs.getInt(KEY_ACCEPTED_REMOTE_CODE, 0)
            val acceptedAt = prefs.getLong(KEY_ACCEPTED_AT_MS, 0L)
            // A quiet check of the same code within an hour of acceptance skips the dialog. For
            // example, accepted at T and checked at T+40 min resumes the install; at T+61 min the
            // dialog shows again. User checks always get the dialog.
            if (
                alreadyAccepted == remote.versionCode &&
                now - acceptedAt < ACCEPTED_COOLDOWN_MS &&
                !userInitiated
            ) {
                withContext(Dispatchers.Main) {
                    if (!activity.isFinishing) resumePendingInstall(activity)
                }
                return
            }

            val accepted = withContext(Dispatchers.Main) {
                offerUpdate(activity, remote)
            }
            // Only quiet declines set a snooze of now + 7_200_000. Dismissing the dialog counts as
            // a decline.
            if (!accepted) {
                if (!userInitiated) {
                    prefs.edit().putLong(KEY_SNOOZE_UNTIL_MS, now + SNOOZE_MS).apply()
                }
                return
            }
            if (activity.isFinishing) return

            // Acceptance is stored before the download starts. A quiet check in the next hour
            // therefore goes to resumePendingInstall even if this download fails.
            prefs.edit()
                .putInt(KEY_ACCEPTED_REMOTE_CODE, remote.versionCode)
                .putLong(KEY_ACCEPTED_AT_MS, now)
                .remove(KEY_SNOOZE_UNTIL_MS)
                .apply()

            withContext(Dispatchers.Main) {
                if (!activity.isFinishing) {
                    Toast.makeText(
                        activity,
                        activity.getString(R.string.update_downloading, remote.versionName),
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            }
            // Runs on IO and throws on HTTP errors or a short body.
            val apk = downloadApk(activity, remote.apkUrl)
            // Saved before the installer opens, so resumePendingInstall can relaunch it later.
            prefs.edit()
                .putString(KEY_PENDING_APK, apk.absolutePath)
                .putInt(KEY_PENDING_TARGET_CODE, remote.versionCode)
                .apply()
            withContext(Dispatchers.Main) {
                if (!activity.isFinishing) startInstall(activity, apk)
            }
        } catch (e: Exception) {
            // Failures in quiet checks are dropped silently.
            if (userInitiated) {
                withContext(Dispatchers.Main) {
                    if (!activity.isFinishing) {
                        Toast.makeText(
                            activity,
                            R.string.update_check_failed,
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                }
            }
        } finally {
            checkInFlight = false
        }
    }

    /**
     * Suspends until the user presses a button or cancels the dialog. The isActive guards ensure
     * the continuation resumes only once. Callers run it on the main dispatcher because it builds
     * and shows a dialog.
     */
    internal suspend fun offerUpdate(activity: Activity, remote: RemoteVersion): Boolean =
        suspendCancellableCoroutine { cont ->
            if (activity.isFinishing) {
                cont.resume(false)
                return@suspendCancellableCoroutine
            }
            val dialog = AlertDialog.Builder(activity)
                .setTitle(R.string.update_available_title)
                .setMessage(
                    activity.getString(
                        R.string.update_available_message,
                        remote.versionName,
                        remote.versionCode,
                        BuildConfig.VERSION_NAME,
                        BuildConfig.VERSION_CODE,
                    ),
                )
                .setPositiveButton(R.string.update_now) { _, _ ->
                    if (cont.isActive) cont.resume(true)
                }
                .setNegativeButton(R.string.update_later) { _, _ ->
                    if (cont.isActive) cont.resume(false)
                }
                .setOnCancelListener {
                    if (cont.isActive) cont.resume(false)
                }
                .create()
            // If the waiting coroutine is cancelled, the dialog is dismissed; errors from a window
            // that is already gone are ignored.
            cont.invokeOnCancellation {
                try {
                    dialog.dismiss()
                } catch (_: Exception) {
                }
            }
            dialog.show()
        }

    fun resumePendingInstall(activity: Activity) {
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The default of 0 means nothing is pending, which skips the version comparison below. For
        // example, with target 42 and installed 42, all state is cleared.
        val targetCode = prefs.getInt(KEY_PENDING_TARGET_CODE, 0)
        // Installed version already reached the recorded target — drop pending state.
        if (targetCode > 0 && BuildConfig.VERSION_CODE >= targetCode) {
            clearUpdateState(prefs)
            return
        }
        val path = prefs.getString(KEY_PENDING_APK, null) ?: return
        val apk = File(path)
        // Uses the same 1024-byte minimum as downloadApk. Only the pending keys are dropped; the
        // acceptance record stays.
        if (!apk.isFile || apk.length() < 1024) {
            prefs.edit()
                .remove(KEY_PENDING_APK)
                .remove(KEY_PENDING_TARGET_CODE)
                .apply()
            return
        }
        // Returns silently without install permission, whereas startInstall sends the user to
        // settings.
        if (!canInstallPackages(activity)) return
        startInstall(activity, apk)
    }

    private fun canInstallPackages(context: Context): Boolean = context.packageManager.canRequestPackageInstalls()

    internal fun startInstall(activity: Activity, apkFile: File) {
        // Opens this app's unknown-sources setting and returns; the install has to be triggered
        // again after the permission is granted.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            Toast.makeText(activity, R.string.update_allow_unknown, Toast.LENGTH_LONG).show()
            activity.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${activity.packageName}"),
                ),
            )
            return
        }
        // The authority must match a FileProvider declared for the app that exposes
        // filesDir/updates, or the call throws.
        val uri = FileProvider.getUriForFile(
            activity,
            "${activity.packageName}.fileprovider",
            apkFile,
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // Lets the installer read the content URI without file access.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Shows a Toast instead of crashing when no installer can handle the intent.
        try {
            activity.startActivity(intent)
        } catch (_: Exception) {
            Toast.makeText(activity, R.string.update_install_failed, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Streams to a temp file and moves it onto the final name only after the size check, so a
     * partial download never replaces the saved APK.
     */
    private suspend fun downloadApk(context: Context, apkUrl: String): File =
        withContext(Dispatchers.IO) {
            val dir = File(context.filesDir, "updates")
            dir.mkdirs()
            val out = File(dir, "bralerex-disp-update.apk")
            val temp = File(dir, "bralerex-disp-update.tmp")
            // Removes a temp file left by an interrupted download.
            if (temp.exists()) temp.delete()

            val conn = (URL(apkUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                // Timeouts are 20 s to connect and 120 s between reads.
                connectTimeout = 20_000
                readTimeout = 120_000
                instanceFollowRedirects = true
                setRequestProperty("Accept", ACCEPT_ANY)
            }
            try {
                val code = conn.responseCode
                // Any non-2xx status, such as 404, throws IllegalStateException("HTTP 404").
                if (code !in 200..299) error("HTTP $code")
                conn.inputStream.use { input ->
                    FileOutputStream(temp).use { output ->
                        input.copyTo(output)
                    }
                }
                // A body under 1 KiB is rejected as empty.
                if (temp.length() < 1024) {
                    temp.delete()
                    error("empty apk")
                }
                if (out.exists()) out.delete()
                // If the rename fails, the file is copied and the temp file removed, giving the
                // same result.
                if (!temp.renameTo(out)) {
                    temp.copyTo(out, overwrite = true)
                    temp.delete()
                }
                out
            } finally {
                // Runs on both success and failure.
                conn.disconnect()
            }
        }
}
