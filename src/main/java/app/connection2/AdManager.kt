package app.connection2

import android.content.Context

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
    fun factory(): InputController.Factory? = null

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
