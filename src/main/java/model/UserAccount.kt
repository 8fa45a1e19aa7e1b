package model

/**
 * The signed-in account as HttpClient holds it in its user LiveData. Times are epoch
 * milliseconds; a blank account (no-arg constructor) means nobody is signed in.
 */
data class UserAccount(
    var id: Int = 0,
    var name: String? = null,
    var email: String? = null,
    var emailVerifiedAt: String? = null,
    var accessToken: String? = null,
    var expirationTime: Long? = null,
    var vipLevel: Int = 0,
    var vipExpirationDate: Long? = null
) {
    /**
     * The name, or the e-mail when the profile has no name yet.
     */
    val displayName: String
        get() = if (name.isNullOrBlank()) email ?: "" else name ?: ""

    val vipExpireTime: Long?
        get() = vipExpirationDate
}
