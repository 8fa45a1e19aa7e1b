package login

import model.UserAccount

/**
 * Outcome of one login: the signed-in user, or a string resource id with the exception that
 * caused the failure.
 */
data class LoginResult(
    val user: UserAccount? = null,
    val errorResId: Int? = null,
    val exception: Exception? = null
)
