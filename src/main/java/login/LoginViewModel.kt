package login

import android.app.Application
import android.util.Patterns
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.connection2.StringIds
import com.zenrimex.network.ConnectionMaintainService
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Validates the login form and signs in through the service's HttpClient, whose user LiveData
 * then carries the new account.
 */
class LoginViewModel(private val application: Application) : ViewModel() {

    private val formState = MutableLiveData<LoginFormState>()
    val loginFormState: LiveData<LoginFormState> = formState

    private val result = MutableLiveData<LoginResult>()
    val loginResult: LiveData<LoginResult> = result

    fun login(username: String, password: String) {
        viewModelScope.launch {
            val loginResult = try {
                // The request blocks on the network, so it runs on the IO dispatcher.
                val user = withContext(Dispatchers.IO) {
                    ConnectionMaintainService.connectionEvents.login(application, username, password)
                }
                if (user != null) LoginResult(user = user)
                else LoginResult(errorResId = StringIds.loginFailed)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                e.printStackTrace()
                LoginResult(errorResId = StringIds.loginFailed, exception = e)
            }
            result.value = loginResult
        }
    }

    /**
     * The e-mail is checked first, so at most one error is set at a time.
     */
    fun loginDataChanged(username: String, password: String) {
        if (!isUserNameValid(username)) {
            formState.value = LoginFormState(usernameError = StringIds.invalidEmail)
        } else if (!isPasswordValid(password)) {
            formState.value = LoginFormState(passwordError = StringIds.invalidPassword)
        } else {
            formState.value = LoginFormState(isDataValid = true)
        }
    }

    private fun isUserNameValid(username: String): Boolean {
        return username.isNotBlank() && Patterns.EMAIL_ADDRESS.matcher(username.trim()).matches()
    }

    private fun isPasswordValid(password: String): Boolean {
        return password.isNotEmpty()
    }
}
