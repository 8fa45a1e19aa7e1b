package app.connection2

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import android.widget.TextView

/**
 * Server address and the app's ad and purchase state. The ads and purchase side is a stand-in
 * (no ad network or store here, see README): the user is never paid, ads are due, nothing is
 * unlocked; only a test may set [purchased].
 */
object AdManager {

    @JvmStatic
    var serverUrl: String = ""
        private set

    @JvmStatic
    internal var purchased = false

    fun setBaseUrl(url: String) {
        serverUrl = System.getProperty("cloud.url") ?: url
    }

    @JvmStatic
    fun subscriptionBaseUrl(): String = serverUrl

    @JvmStatic
    fun factory(): InputController.Factory? = InputController.Factory { StandInAd() }

    /** The ad network's part for an unpaid user: a plain banner in the given container, ads closed at once, no store. */
    private class StandInAd : InputController {
        override fun attachSensors(activity: Activity, callback: InputController.Callback) {}

        override fun attachView(activity: Activity, container: ViewGroup) {
            container.addView(TextView(activity).apply { text = "Ad" })
        }

        override fun attachListener(activity: Activity, listener: InputController.Listener) = listener.onConnected()

        override fun start(context: Context) {}

        override fun stop(context: Context) {}
    }

    @JvmStatic
    fun isAdFree(context: Context?): Boolean = purchased

    @JvmStatic
    fun isPremium(context: Context?): Boolean = purchased

    @JvmStatic
    fun isUnlocked(context: Context?): Boolean = purchased

    @JvmStatic
    fun isCustomizeUnlocked(context: Context?): Boolean = purchased

    @JvmStatic
    fun shouldShowAd(context: Context?): Boolean = !purchased

    @JvmStatic
    fun shouldShowAds(context: Context?): Boolean = !purchased

    @JvmStatic
    fun getAppName(context: Context): String = context.applicationInfo.loadLabel(context.packageManager).toString()

    @JvmStatic
    fun getChannelName(context: Context): CharSequence = getAppName(context)
}
