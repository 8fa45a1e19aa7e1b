/*
 * Talks to the cloud account API over one OkHttp client: it logs in, keeps the signed-in account
 * in `user`, stores the token encrypted in shared preferences, and lists, downloads, uploads and
 * deletes layouts and registered hosts. The authenticated requests get their bearer token from
 * getAccessToken, so login or loadSavedTokens must fill in the token and expiry first; otherwise
 * they throw before any network call. Every request uses blocking execute(), so callers must run
 * off the main thread. The suspend functions switch to Dispatchers.Main only to set the LiveData
 * value. Login and logout set tokenDirty, and saveTokens writes the token only while that flag is
 * set.
 */
package app.crypto

import android.content.Context
import android.util.Base64
import android.util.Log
import androidx.preference.PreferenceManager
import app.connection2.AdManager
import app.connection2.StringIds
import app.joystick.LayoutStore
import app.layout.LayoutWorker
import com.zenrimex.controls.ResourceFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import model.RegisteredHost
import model.UserAccount
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.Calendar
import java.util.Date

class HttpClient() {
    /**
     * This single client is what hasActiveCalls and cancelAllCalls inspect through its dispatcher,
     * so they only see requests made by this instance.
     */
    private val client = ClientProvider.create().build()
    /**
     * Set to true when login or logout changes the token. It is reset only after saveTokens has
     * written the preferences, so a failed encryption leaves it set and the next save tries again.
     */
    private var tokenDirty = false

    /**
     * Starts as an empty UserAccount rather than null, so the `user.value == null` checks only
     * fail if something assigns null later.
     */
    val user = androidx.lifecycle.MutableLiveData<UserAccount>(UserAccount())

    class ApiException : IOException()

    /**
     * Callbacks run on the thread that runs downloadLayout. onProgress gets a whole percentage,
     * and onFailure gets the HTTP status code.
     */
    interface DownloadListener {
        fun onProgress(progress: Int)
        fun onFinish()
        fun onFailure(code: Int)
    }

    class ClientProvider {
        companion object {
            /**
             * Returns a new builder on each call. The class builds it once, in the `client` field
             * initializer.
             */
            fun create(): OkHttpClient.Builder {
                return OkHttpClient.Builder()
            }
        }
    }

    /**
     * Streams the response body into the file in 1 KB chunks. The file is only opened for a 2xx
     * response that has a body, so in the failure case it is never created, and downloadLayout
     * relies on that.
     */
    private fun downloadFile(url: String, file: File, downloadListener: DownloadListener) {
        val request = Request.Builder().url(url).build()
        val response = client.newCall(request).execute()
        response.use {
        val body = response.body
        val code = response.code
        if (code in 200..299 && body != null) {
            val contentLength = body.contentLength()
            val inputStream = body.byteStream()
            file.outputStream().use { fileOutputStream ->
                val buffer = ByteArray(1024)
                var readBytes = inputStream.read(buffer)
                var bytes = 0
                while (readBytes >= 0) {
                    fileOutputStream.write(buffer, 0, readBytes)
                    bytes += readBytes
                    readBytes = inputStream.read(buffer)
                    // contentLength() is -1 when the server sends no length, so no progress is
                    // reported then. The percentage is computed after the next read, counting the
                    // bytes written so far.
                    if (contentLength > 0)
                        // Example: with a 2048-byte body, the first 1024-byte chunk reports
                        // 1024*100/2048 = 50, and the second reports 100.
                        downloadListener.onProgress((bytes * 100 / contentLength).toInt())
                }
            }
            downloadListener.onFinish()
        } else {
            downloadListener.onFailure(code)
        }
        }
    }

    /**
     * The expiry is in epoch milliseconds, as set by login. A missing expiry or a past one gives
     * null, and the caller treats that as not logged in.
     */
    private fun getAccessToken(): String? {
        val dateNow = Calendar.getInstance()
        val expirationTime = user.value?.expirationTime ?: return null
        Log.e("ds", "getAccessToken ${dateNow.timeInMillis}, $expirationTime")
        if (dateNow.timeInMillis > expirationTime) {
            return null
        }
        return user.value?.accessToken
    }

    /**
     * getInt and getString throw JSONException when a key is missing, and callers turn that into
     * IOException("parse json failed"). vip_expiration_date is only written when it is present and
     * not null, so otherwise the value already on `user` stays.
     */
    private suspend fun applyUserProfile(userProfileJson: JSONObject, user: UserAccount) {
        user.id = userProfileJson.getInt("id")
        user.name = userProfileJson.getString("name")
        user.email = userProfileJson.getString("email")
        user.emailVerifiedAt = userProfileJson.getString("email_verified_at")
        user.vipLevel = userProfileJson.getInt("vip_level")
        if (!userProfileJson.isNull("vip_expiration_date"))
            user.vipExpirationDate = userProfileJson.getLong("vip_expiration_date")

        // LiveData's value may only be set on the main thread. withContext waits for this, so the
        // caller sees the new user once this returns.
        withContext(Dispatchers.Main) { this@HttpClient.user.value = user }
    }

    /**
     * Works in two steps: it asks the API for a temporary download URL for the layout's sha1, then
     * downloads into a temp directory and copies the result into the layout directory under the
     * same timestamp name. It returns the copy.
     */
    fun downloadLayout(
        context: Context,
        layoutInfo: ResourceFile,
        downloadListener: DownloadListener
    ): File {
        Log.e("ds", "downloadLayout begin")
        val sha1 = layoutInfo.sha1 ?: throw IOException("layout sha1 is empty")

        // The let block only runs when the response had a body. A body with an error or message
        // key is a failure, and a body with neither must carry "url".
        var tempUrl = getWithAccessToken(AdManager.serverUrl + "/api/v1/layout/$sha1")?.let {
            Log.e("ds", "get layout url success $it")
            try {
                val json = JSONObject(it)
                if (!json.isNull("error"))
                    throw IOException(json.getString("error"))

                if (!json.isNull("message"))
                    throw IOException(json.getString("message"))

                json.getString("url")
            } catch (e: JSONException) {
                throw IOException("parse json failed")
            }
        }

		Log.e("ds", "temp url = $tempUrl")

		if (tempUrl == null)
			throw IOException("downloadLayout failed")

		val fileTool = FileUtils.instance
		val tempDirectory = fileTool.createTempDirectory(context) ?: throw IOException()
		// Builds a name like "<millis>_537". The random part, 0 to 999, keeps two downloads in the
		// same millisecond apart.
		val timeStamp = System.currentTimeMillis().toString() + "_" + (1000.0 * Math.random()).toInt()
		val tempLayoutFile = File(tempDirectory, "$timeStamp.mlo")
		downloadFile(tempUrl, tempLayoutFile, downloadListener)
		// The file only exists if downloadFile got a 2xx response with a body. After onFailure it
		// is absent, and this check turns that into an exception.
		if (!tempLayoutFile.exists())
			throw IOException("downloadLayout failed")

        // The timestamp name is appended straight to getLayoutPath's result, so that path must end
        // with a separator for the file to land inside the directory.
        val layoutFilePath =
            LayoutStore.INSTANCE.getLayoutPath(context) + timeStamp + ".mlo"
        fileTool.copyFile(tempLayoutFile.absolutePath, layoutFilePath)

        return File(layoutFilePath)
    }

    /**
     * Expects a JSON array of host objects. Any missing field in any entry aborts the whole list
     * with "parse json failed".
     */
    fun getRegisteredDevices(): ArrayList<RegisteredHost> {
        if (user.value == null)
            throw IOException("user is null")

        val devices = ArrayList<RegisteredHost>()
        val devicesJson = getWithAccessToken(AdManager.serverUrl + "/api/v1/hosts")
            ?: throw IOException("Get registered devices failed")

        try {
            // A body that starts with '{' is an object, such as an error payload, not the expected
            // array. This IOException is not a JSONException, so it passes through the catch below
            // unchanged.
            if (devicesJson[0] == '{')
                throw IOException("Fetch registered devices got unexpected result")

            val jsonObj = JSONArray(devicesJson)
            val count = jsonObj.length()
            for (i in 0 until count) {
                val hostJson = jsonObj.getJSONObject(i)
                val device = RegisteredHost().apply {
                    hostId = hostJson.getString("host_id")
                    emailVerifiedAt = hostJson.getString("email_verified_at")
                    alias = hostJson.getString("alias")
                    description = hostJson.getString("description")
                    os = hostJson.getString("os")
                    osVersion = hostJson.getString("os_version")
                    clientVersion = hostJson.getString("client_version")
                    syncedAt = hostJson.getString("synced_at")
                    createdAt = hostJson.getString("created_at")
                    updatedAt = hostJson.getString("updated_at")
                    syncServer = hostJson.getString("sync_server")
                }
                devices.add(device)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            throw IOException("parse json failed")
        }

        return devices
    }

    /**
     * Turns each array entry into a ResourceFile built from its sha1. The server's "name" is
     * stored in version, and the entry is marked as living in the cloud, so the result has not
     * been downloaded yet.
     */
    fun getLayouts(): MutableList<ResourceFile> {
        Log.e("ds", "getLayouts begin")

        val layoutsListJson = getWithAccessToken(AdManager.serverUrl + "/api/v1/layout")
            ?: throw IOException("Get layouts failed")

        Log.e("ds", "getLayouts success $layoutsListJson")
        try {
            if (layoutsListJson[0] == '{')
                throw IOException("Fetch registered devices got unexpected result")

            val jsonObj = JSONArray(layoutsListJson)
            val layouts = mutableListOf<ResourceFile>()

            for (i in 0 until jsonObj.length()) {
                val layoutJson = jsonObj.getJSONObject(i)
                Log.e(
                    "ds",
                    "getLayouts $i, ${layoutJson.getString("sha1")}, $layoutJson"
                )
                layouts.add(ResourceFile(
                    layoutJson.getString("sha1"), null
                ).apply {
                    version = layoutJson.getString("name")
                    syncState = ResourceFile.SyncState.Cloud
                })
            }
            return layouts
        } catch (e: JSONException) {
            throw IOException("parse json failed")
        }
    }

    /**
     * Needs a current user. It rejects bodies with an error or message key, writes the profile
     * onto tempUser.copy() and posts that object, then returns the parsed JSON as a string.
     */
    suspend fun getUserProfile(): String {
        Log.e("ds", "getUserProfile begin")
        val tempUser = this@HttpClient.user.value ?: throw IOException("user is null")

        val userProfileJson = getWithAccessToken(AdManager.serverUrl + "/api/v1/user")
            ?: throw IOException("Get user profile failed")

        Log.e("ds", "getUserProfile success $userProfileJson")

        try {
            val json = JSONObject(userProfileJson)
            if (!json.isNull("error"))
                throw IOException(json.getString("error"))

            if (!json.isNull("message"))
                throw IOException(json.getString("message"))

            applyUserProfile(json, tempUser.copy())
            return json.toString()
        } catch (e: JSONException) {
            throw IOException("parse json failed")
        }
    }

    /**
     * Throws before any network call when there is no valid token. The HTTP status is not checked;
     * only the body is. A JSON object whose message is "Unauthenticated." (any case) becomes an
     * IOException. Other bodies, including other messages, go back raw for the caller to examine.
     * A missing body returns null.
     */
    fun getWithAccessToken(url: String): String? {
        val accessToken = getAccessToken() ?: throw IOException("access token is empty")
        val request = Request.Builder().url(url)
            .addHeader("Accept", "application/json")
            .addHeader("Authorization", "Bearer $accessToken")
            .build()

        val getReturnString = client.newCall(request).execute().use { response ->
            response.body?.string()
        }

        if (getReturnString != null) {
            Log.e("ds", "getWithAccessToken result $getReturnString")
        }

        if (getReturnString?.get(0) == '{') {
            try {
                val json = JSONObject(getReturnString)
                if (!json.isNull("message")) {
                    val errMsg = json.getString("message")
                    if (errMsg.equals("Unauthenticated.", true))
                        throw IOException(errMsg)
                }
            } catch (e: JSONException) {
                throw IOException("parse json failed")
            }
        }
        return getReturnString
    }

    /**
     * OkHttp's runningCalls includes synchronous execute() calls, so a blocking request on another
     * thread counts as active.
     */
    fun hasActiveCalls(): Boolean {
        return client.dispatcher.runningCalls().isNotEmpty() ||
                client.dispatcher.queuedCalls().isNotEmpty()
    }

    /**
     * Computed on every read, so it turns false once the expiry passes, with no change to `user`.
     */
    val isLoggedIn: Boolean get() = getAccessToken() != null

    fun hasUserName(): Boolean = !user.value?.name.isNullOrEmpty()

    /**
     * Any non-empty string counts as verified. The value is not parsed as a date.
     */
    fun isEmailVerified(): Boolean {
        return !user.value?.emailVerifiedAt.isNullOrEmpty()
    }

    /**
     * Only the expiry is compared with the current time in epoch milliseconds; vipLevel is not
     * looked at. A missing expiry means not active.
     */
    val isVipActive: Boolean get() {
        val expirationDate = user.value?.vipExpirationDate ?: return false

        val dateNow = Date()
        return (expirationDate > dateNow.time)
    }

    /**
     * Cancels outstanding calls first, so a request still blocked for the old session fails
     * instead of finishing with it. The credentials go as unauthenticated form fields. Returns
     * user.value, which applyUserProfile has already replaced with the new account.
     */
    suspend fun login(context: Context, username: String, password: String): UserAccount? {
        cancelAllCalls()

        val result = postRequest(
            AdManager.serverUrl + "/api/v1/user/login",
            mapOf(
                "email" to username,
                "password" to password
            ), null
        )

        if (result == null)
            throw IOException("Error logging in")

        try {
            val jsonObject = JSONObject(result)
            if (!jsonObject.isNull("error")) {
                Log.e("ds", " login error " + jsonObject.getString("error"))
                var errorMessage = jsonObject.getString("error")
                // The server code "invalid_grant_user" becomes the localized invalid-credentials
                // text. Any other error string is thrown as is.
                if (errorMessage == "invalid_grant_user") {
                    errorMessage =
                        context.resources.getString(StringIds.invalidCredentials)
                }

                throw IOException(errorMessage)
            }

            val nowTime = Calendar.getInstance()

            // expires_in is in seconds. Example: expires_in 3600 gives now + 3,600,000 ms, which
            // getAccessToken then compares against the clock.
            val expirationTime = jsonObject.getLong("expires_in") * 1000 + nowTime.timeInMillis
            jsonObject.put("expiration_time", expirationTime)

            val tempUser = UserAccount()
            tempUser.expirationTime = expirationTime
            tempUser.email = username
            tempUser.accessToken = jsonObject.getString("access_token")
            // Marks the new token so the next saveTokens call persists it.
            tokenDirty = true

            val userJson = jsonObject.getJSONObject("user")
            applyUserProfile(userJson, tempUser)
        } catch (jsonError: JSONException) {
            // A missing field or a non-JSON body surfaces with the raw response text as the
            // message.
            throw IOException(result)
        }
        return this@HttpClient.user.value
    }

    /**
     * Cancelling makes any execute() blocked on another thread throw an IOException in that
     * thread.
     */
    private fun cancelAllCalls() {
        for (call in client.dispatcher.runningCalls()) {
            call.cancel()
        }
        for (call in client.dispatcher.queuedCalls()) {
            call.cancel()
        }
    }

    /**
     * Keeps only the email, so the token and expiry become empty. Because tokenDirty is set, the
     * next saveTokens overwrites the stored token with an expiry of 0 and an empty token.
     */
    suspend fun logout() {
        cancelAllCalls()

        val tempUser = UserAccount().apply {
            email = this@HttpClient.user.value?.email
        }
        tokenDirty = true
        withContext(Dispatchers.Main) {
            this@HttpClient.user.value = tempUser
        }

        // Drops the cached cloud layout list, so the next account does not see the previous one's
        // layouts.
        LayoutWorker.cloudLayouts = null
    }

    /**
     * Sends no Authorization header, which is how login posts its credentials. Without a file the
     * fields are form-encoded. With a file the multipart builder gets no setType call, so OkHttp's
     * default multipart/mixed applies. The raw body is returned whatever the status.
     */
    fun postRequest(
        url: String,
        body: Map<String, String>,
        file: File?
    ): String? {
        val finalBody: RequestBody = if (file == null) {
            val bodyBuilder = FormBody.Builder()
            body.entries.forEach { entry ->
                bodyBuilder.add(entry.key, entry.value)
            }
            bodyBuilder.build()
        } else {
            val bodyBuilder = MultipartBody.Builder()

            bodyBuilder.addFormDataPart(
                "file",
                null,
                file.asRequestBody("application/octet-stream".toMediaType())
            )

            body.entries.forEach { entry ->
                bodyBuilder.addFormDataPart(entry.key, entry.value)
            }
            bodyBuilder.build()
        }

        val request: Request =
            Request.Builder()
                .url(url)
                .addHeader("Accept", "application/json")
                .post(finalBody)
                .build()

        return client.newCall(request).execute().use { response ->
            response.body?.string()
        }
    }

    /**
     * usePost chooses POST, and otherwise DELETE. For a POST with a null body, the `?: return
     * null` in the builder returns null and sends nothing, while a DELETE goes out with no body.
     * The file part always has the name "sd.mlo".
     */
    fun authenticatedPost(
        usePost: Boolean,
        url: String,
        body: Map<String, String>?,
        file: File?
    ): String? {
        val accessToken = getAccessToken() ?: throw IOException("access token is empty")

        val finalBody: RequestBody? = when {
            (body == null) -> {
                null
            }
            file == null -> {
                val bodyBuilder = FormBody.Builder()
                body.entries.forEach { entry ->
                    bodyBuilder.add(entry.key, entry.value)
                }
                bodyBuilder.build()
            }
            else -> {
                val bodyBuilder = MultipartBody.Builder().apply {
                    setType(MultipartBody.FORM)
                    addFormDataPart(
                        "file",
                        "sd.mlo",
                        file.asRequestBody("application/octet-stream".toMediaType())
                    )
                }
                body.entries.forEach { entry ->
                    bodyBuilder.addFormDataPart(entry.key, entry.value)
                }
                bodyBuilder.build()
            }
        }

        Log.e("ds", "post body: $finalBody")

        val requestBuilder =
            (if (usePost) {
                Request.Builder()
                    .url(url)
                    .addHeader("Accept", "application/json")
                    .addHeader("Authorization", "Bearer $accessToken")
                    .post(finalBody ?: return null)
                    .build()

            } else {
                Request.Builder()
                    .url(url)
                    .addHeader("Accept", "application/json")
                    .addHeader("Authorization", "Bearer $accessToken")
                    .delete(finalBody)
                    .build()
            })
        val postReturnString = client.newCall(requestBuilder).execute().use { response ->
            response.body?.string()
        }

        // Any JSON reply with a message is treated as a failure. A body that is not JSON also
        // throws, with "parse json failed".
        if (postReturnString != null) {
            try {
                Log.e("ds", "post return: $postReturnString")
                val json = JSONObject(postReturnString)
                if (!json.isNull("message")) {
                    var message = json.getString("message")
                    // For validation failures the first string under the first key of "errors"
                    // replaces the generic text. Example: {"message":"The given data was
                    // invalid.","errors":{"name":["The name field is required."]}} throws "The
                    // name field is required.".
                    if (message == "The given data was invalid.") {
                        if (json.has("errors")) { // pick 1st error message
                            val errorsArray = json.getJSONObject("errors");
                            if (errorsArray.length() > 0) {
                                val key = errorsArray.keys().next()
                                val value = errorsArray.getJSONArray(key).get(0)
                                if (value is String)
                                    message = value
                            }
                        }
                    }
                    throw IOException(message)
                }
            } catch (e: JSONException) {
                throw IOException("parse json failed")
            }
        }

        return postReturnString
    }

    /**
     * Sends a DELETE with no body. A failure surfaces as the exception thrown by
     * authenticatedPost, and a success only logs.
     */
    fun removeLayout(layoutInfo: ResourceFile) {
        val sha1 = layoutInfo.sha1 ?: throw IOException("layout sha1 is empty")

        val response = authenticatedPost(
            false, AdManager.serverUrl + "/api/v1/layout/$sha1", null, null
        )

        if (response != null)
            Log.e("ds", "removeLayout response $response")
    }

    // 0 : success
    // 1 : no stored tokens found
    // 2 : failed to decrypt
    // 3 : invalid json format
    // 4 : exception while decoding or decrypting
    // 5 : no access token in the json
    fun loadSavedTokens(context: Context): Int {
        // Values are written into the existing user.value object, which is not reassigned, so
        // LiveData observers are not notified. A field absent from the JSON keeps its current
        // value. If user.value is null, every write is skipped and the result is 5.
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val encodedTokens = prefs.getString("ENCODED_TOKENS", "")
        if (encodedTokens.isNullOrBlank())
            return 1

        // decrytion
        try {
            val keyStoreCipher = KeystoreCipher(context)
            // A bad Base64 string or an exception from the cipher is caught by the outer handler
            // and returns 4. The inner JSONException is caught first and returns 3.
            val encodedEncryptedTokens = Base64.decode(encodedTokens, Base64.DEFAULT)
            val decryptedTokens = keyStoreCipher.decrypt(context, encodedEncryptedTokens) ?: return 2
            val decryptedText = decryptedTokens.toString(Charsets.UTF_8)

            // parse json
            try {
                val json = JSONObject(decryptedText)
                if (!json.isNull("expiration_time"))
                    user.value?.expirationTime = json.getLong("expiration_time")
                if (!json.isNull("email"))
                    user.value?.email = json.getString("email")
                if (!json.isNull("access_token"))
                    user.value?.accessToken = json.getString("access_token")
            } catch (jsonError: JSONException) {
                return 3
            }
        } catch (e: Exception) {
            return 4
        }

        // This also returns 5 for a record saved after logout, whose token is stored as an empty
        // string.
        if (user.value?.accessToken.isNullOrBlank())
            return 5

        return 0
    }

    // 0: success
    // 1: user was not available
    // 2: token was not dirty or failed to encrypt
    fun saveTokens(context: Context): Int {
        // Writes only when login or logout has changed the token since the last save. Missing
        // values are stored as 0 or "".
        if (user.value == null)
            return 1

        if (tokenDirty) {
            val jsonObject = JSONObject()
            var decryptedText: String

            jsonObject.put("expiration_time", user.value?.expirationTime ?: 0L)
            jsonObject.put("email", user.value?.email ?: "")
            jsonObject.put("access_token", user.value?.accessToken ?: "")

            val keyStoreCipher = KeystoreCipher(context)
            decryptedText = jsonObject.toString()
            // The encrypted result is stored exactly as encrypt returns it, and loadSavedTokens
            // Base64-decodes it before calling decrypt. The two must stay paired.
            val encodedEncryptedTokens = keyStoreCipher.encrypt(context, decryptedText.toByteArray(
                Charsets.UTF_8
            ))?: return 2

            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = prefs.edit()
            editor.putString("ENCODED_TOKENS", encodedEncryptedTokens)
            // apply() writes to disk in the background. tokenDirty is cleared right away, without
            // waiting for that write.
            editor.apply()

            tokenDirty = false
            return 0
        }
        return 2
    }

    /**
     * Uploads the cached layout file with its sha1 and name. Known results become a map. Limit
     * errors also carry both the VIP and free limits so the caller can show them.
     */
    fun uploadLayout(context: Context, layoutInfo: ResourceFile): Map<String, Any> {
        Log.e("ds", "uploadLayouts begin")
        val layoutFile = layoutInfo.getCachedFile(context) ?: throw IOException("layout file is empty")

		val url = AdManager.serverUrl + "/api/v1/layout"
		@Suppress("UNCHECKED_CAST")
		val body = mapOf(
			"sha1" to layoutInfo.sha1,
			"name" to layoutInfo.version
		) as Map<String, String>

        Log.e("ds", "upload layout sha1 " + layoutInfo.sha1)

        // authenticatedPost has already thrown for any reply with a message, so what arrives here
        // is a JSON object with no message.
        val response = authenticatedPost(
            usePost = true, url,
            body,
            layoutFile
        )

        if (response != null) {
            try {
                val json = JSONObject(response)
                if (json.isNull("error")) {
                    if (!json.isNull("message")) {
                        val errorMessage = json.getString("message")
                        throw IOException(errorMessage)
                    }

                    if (json.has("result")) {
                        when (json.getString("result")) {
                            "success" -> return mapOf(
                                "result" to "success"
                            )
                            "vip_user_layout_count_exceed_limit" -> return mapOf(
                                "result" to "vip_user_layout_count_exceed_limit",
                                "vip_user_layout_count_limit" to json.getInt("vip_user_layout_count_limit"),
                                "free_user_layout_count_limit" to json.getInt("free_user_layout_count_limit")
                            )
                            "free_user_layout_count_exceed_limit" -> return mapOf(
                                "result" to "free_user_layout_count_exceed_limit",
                                "vip_user_layout_count_limit" to json.getInt("vip_user_layout_count_limit"),
                                "free_user_layout_count_limit" to json.getInt("free_user_layout_count_limit")
                            )
                            "already_uploaded" -> return mapOf(
                                "result" to "already_uploaded"
                            )
                        }
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                throw IOException("parse json failed")
            }
        }

        // Reached for a null response, a reply with an "error" key, a missing "result", or a
        // result value not listed above.
        throw IOException("uploadLayouts failed")
    }
}
