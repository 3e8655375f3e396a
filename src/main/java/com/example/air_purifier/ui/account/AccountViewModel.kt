/*
 * Runs the account screen's sign-in flows: phone one-time codes, password login and registration,
 * WeChat and Google sign-in, display-name edits and logout. Each action starts a coroutine in
 * viewModelScope, calls the repository, and publishes results through read-only StateFlows for the
 * UI. Successful sign-ins all go through handleAuth, which rebinds session sync, reconnects the
 * cloud link and refreshes devices before calling the caller's onSuccess. requestOtp must succeed
 * before verifyOtp, because it stores the challenge id that verifyOtp sends. One busy flag keeps
 * the social flows from overlapping, and one job handle keeps a single code-resend countdown
 * running.
 */
package com.example.air_purifier.ui.account

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.air_purifier.AirPurifierApp
import com.example.air_purifier.R
import com.example.air_purifier.auth.SocialAuthLauncher
import com.example.air_purifier.auth.SocialAuthOutcome
import com.example.air_purifier.auth.SocialAuthToken
import com.example.air_purifier.data.AccountRepository
import com.example.air_purifier.data.AuthProvider
import com.example.air_purifier.data.AuthResult
import com.example.air_purifier.data.UserAccount
import com.example.air_purifier.i18n.labelRes
import com.example.air_purifier.net.AuraAppException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AccountViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * If the application is not an AirPurifierApp, this view model builds and uses its own
     * AccountRepository instance.
     */
    private val repository = (application as? AirPurifierApp)?.accounts
        ?: AccountRepository(application)

    val currentUser: StateFlow<UserAccount?> =
        repository.currentUser

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    private val _socialBusy = MutableStateFlow(false)
    val socialBusy: StateFlow<Boolean> = _socialBusy.asStateFlow()

    /**
     * Set by a successful requestOtp and cleared when the request fails; verifyOtp will not run
     * while it is null or blank.
     */
    private val _challengeId = MutableStateFlow<String?>(null)
    val challengeId: StateFlow<String?> = _challengeId.asStateFlow()

    /**
     * Holds the devCode returned with the challenge, if any, and is reset at the start of every
     * code request.
     */
    private val _devCodeHint = MutableStateFlow<String?>(null)
    val devCodeHint: StateFlow<String?> = _devCodeHint.asStateFlow()

    private val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice.asStateFlow()

    /**
     * Seconds left before another code may be requested; beginCooldown counts it down to 0.
     */
    private val _otpCooldown = MutableStateFlow(0)
    val otpCooldown: StateFlow<Int> = _otpCooldown.asStateFlow()

    /**
     * Kept so that starting a new cooldown cancels the running one instead of letting two loops
     * decrement the same counter.
     */
    private var cooldownJob: Job? = null

    /**
     * Clears only the text outputs; the challenge id and cooldown are left alone.
     */
    fun clearMessage() {
        _message.value = null
        _notice.value = null
    }

    fun requestOtp(phone: String) {
        viewModelScope.launch {
            // Old text is cleared first so a previous error or notice is not shown next to the new
            // outcome.
            _message.value = null
            _notice.value = null
            _devCodeHint.value = null
            repository.requestPhoneOtp(phone)
                .onSuccess {
                    _challengeId.value = it.challengeId
                    _devCodeHint.value = it.devCode
                    // A retryAfterSeconds of 0 or less falls back to 60, so a value of 30 gives 30
                    // seconds and a value of 0 gives 60.
                    beginCooldown(if (it.retryAfterSeconds > 0) it.retryAfterSeconds else 60)
                    // The dev template is used only when devCode is non-blank, and it shows the
                    // code next to the masked phone.
                    _notice.value = if (!it.devCode.isNullOrBlank()) {
                        getApplication<Application>().getString(
                            R.string.otp_sent_dev,
                            it.phoneMasked,
                            it.devCode,
                        )
                    } else {
                        getApplication<Application>().getString(R.string.otp_sent, it.phoneMasked)
                    }
                }
                .onFailure { error ->
                    _challengeId.value = null
                    // The challenge has already been dropped at this point, so a verify attempt
                    // now shows err_otp_required instead of sending a stale id.
                    _message.value = error.message
                    // For an error that is not an AuraAppException, the null code does not match,
                    // so only a rate-limit error starts the countdown. A null retryAfterSeconds
                    // there means 60.
                    if ((error as? AuraAppException)?.code.equals("RATE_LIMIT_EXCEEDED", ignoreCase = true)) {
                        beginCooldown((error as AuraAppException).retryAfterSeconds ?: 60)
                    }
                }
        }
    }

    fun verifyOtp(phone: String, code: String, onSuccess: () -> Unit) {
        viewModelScope.launch {
            // The challenge is read inside the coroutine, so a later requestOtp can replace it
            // before this verify runs.
            val challenge = _challengeId.value
            if (challenge.isNullOrBlank()) {
                _message.value = getApplication<Application>().getString(R.string.err_otp_required)
                return@launch
            }
            val result = repository.verifyPhoneOtp(phone, challenge, code)
            handleAuth(result, onSuccess)
        }
    }

    fun login(phone: String, password: String, onSuccess: () -> Unit) {
        viewModelScope.launch {
            handleAuth(repository.login(phone, password), onSuccess)
        }
    }

    fun register(phone: String, password: String, displayName: String, onSuccess: () -> Unit) {
        viewModelScope.launch {
            handleAuth(repository.register(phone, password, displayName), onSuccess)
        }
    }

    /**
     * Unlike launchSocial, this first asks the backend for a one-time state and passes it to the
     * SDK.
     */
    fun loginWithWeChat(activity: Activity, onSuccess: () -> Unit) {
        // 连点防护：授权进行中忽略重复点击
        if (_socialBusy.value) return
        // viewModelScope dispatches on Dispatchers.Main.immediate, so when called on the main
        // thread the busy flag is set before launch returns.
        viewModelScope.launch {
            _socialBusy.value = true
            _message.value = null
            try {
                // 先向后端取一次性 state，交给 SDK 并随 token 一起回传
                val challengeResult = repository.createWechatChallenge()
                // When the challenge fails, the early return still passes through the finally
                // block, which clears the busy flag.
                challengeResult.exceptionOrNull()?.let { error ->
                    _message.value = error.message
                    return@launch
                }
                val state = challengeResult.getOrThrow()
                // After a successful login, the SDK token is sent with its openId replaced by the
                // challenge state.
                when (val outcome = SocialAuthLauncher.loginWeChat(activity, state)) {
                    is SocialAuthOutcome.Success ->
                        handleAuth(
                            repository.loginSocial(outcome.token.copy(openId = state)),
                            onSuccess,
                        )
                    is SocialAuthOutcome.Cancelled ->
                        _message.value = getApplication<Application>().getString(
                            R.string.social_cancelled,
                            getApplication<Application>().getString(AuthProvider.WECHAT.labelRes()),
                        )
                    is SocialAuthOutcome.Error ->
                        _message.value = outcome.message
                }
            } finally {
                // The flag is reset after success, failure, cancellation or an exception, so later
                // taps are not ignored for good.
                _socialBusy.value = false
            }
        }
    }

    /**
     * Google needs no backend state, so the shared launchSocial path is used.
     */
    fun loginWithGoogle(activity: Activity, onSuccess: () -> Unit) {
        launchSocial(AuthProvider.GOOGLE, onSuccess) {
            SocialAuthLauncher.loginGoogle(activity)
        }
    }

    /**
     * 用已取得的社交登录 token 完成登录。
     */
    fun completeSocialLogin(token: SocialAuthToken, onSuccess: () -> Unit) {
        // There is no busy guard or launcher here; the given token goes to the repository
        // unchanged.
        viewModelScope.launch {
            handleAuth(repository.loginSocial(token), onSuccess)
        }
    }

    fun updateDisplayName(displayName: String, onSuccess: () -> Unit) {
        viewModelScope.launch {
            // A name change does not go through handleAuth, so there is no session rebind or
            // device refresh; the view model only reports profile_saved.
            when (val result = repository.updateDisplayName(displayName)) {
                is AuthResult.Success -> {
                    _message.value = getApplication<Application>().getString(R.string.profile_saved)
                    onSuccess()
                }
                is AuthResult.Error -> _message.value = result.message
            }
        }
    }

    fun logout() {
        // The repository signs out first. Each app-wide teardown is wrapped separately, so an
        // exception in one does not skip the others or the logged_out message.
        repository.logout()
        runCatching { AirPurifierApp.instance.pendingActions.clear() }
        runCatching { AirPurifierApp.instance.sessionSync.unbind() }
        runCatching { AirPurifierApp.instance.cloudLink.disconnect() }
        _message.value = getApplication<Application>().getString(R.string.logged_out)
    }

    private fun handleAuth(result: AuthResult, onSuccess: () -> Unit) {
        // On success, binding and reconnecting are each wrapped in runCatching, so neither can
        // keep the other from running.
        when (result) {
            is AuthResult.Success -> {
                // 把会话同步器绑定到刚登录的账户
                runCatching { AirPurifierApp.instance.sessionSync.bind(result.account.userId) }
                // 长连接跟着账号登录重连
                runCatching { AirPurifierApp.instance.cloudLink.connectIfLoggedIn() }
                // A new coroutine lets handleAuth return without suspending, and onSuccess runs
                // only after refreshDevices returns.
                viewModelScope.launch {
                    // 登录/注册后拉一次云端设备清单，再回调
                    AirPurifierApp.instance.sessionSync.refreshDevices()
                    onSuccess()
                }
            }
            is AuthResult.Error -> _message.value = result.message
        }
    }

    /**
     * block is the provider-specific suspend call that returns the SDK outcome, and the caller's
     * onSuccess is passed on to handleAuth.
     */
    private fun launchSocial(
        provider: AuthProvider,
        onSuccess: () -> Unit,
        block: suspend () -> SocialAuthOutcome,
    ) {
        // 连点防护：登录进行中再点会起第二个授权流程
        if (_socialBusy.value) return
        viewModelScope.launch {
            _socialBusy.value = true
            _message.value = null
            try {
                when (val outcome = block()) {
                    is SocialAuthOutcome.Success ->
                        handleAuth(repository.loginSocial(outcome.token), onSuccess)
                    // 用户主动取消：不是错误，只给提示
                    is SocialAuthOutcome.Cancelled ->
                        _message.value = getApplication<Application>().getString(
                            R.string.social_cancelled,
                            getApplication<Application>().getString(provider.labelRes()),
                        )
                    is SocialAuthOutcome.Error ->
                        _message.value = outcome.message
                }
            } finally {
                _socialBusy.value = false
            }
        }
    }

    /**
     * Negative input is clamped to 0, which stops any running countdown and shows 0. An input of 3
     * shows 3, 2, 1 and then 0, one second apart.
     */
    private fun beginCooldown(seconds: Int) {
        cooldownJob?.cancel()
        val normalized = seconds.coerceAtLeast(0)
        _otpCooldown.value = normalized
        if (normalized <= 0) return
        cooldownJob = viewModelScope.launch {
            // The value is read again on each tick, so the loop ends when it reaches 0.
            while (_otpCooldown.value > 0) {
                delay(1_000)
                _otpCooldown.value = (_otpCooldown.value - 1).coerceAtLeast(0)
            }
        }
    }
}
