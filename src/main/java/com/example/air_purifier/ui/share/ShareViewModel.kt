/*
 * Backs the device-sharing screen by exposing the repository's share list and a single nullable
 * user message as state flows. The outgoing and incoming lists are filtered from the current share
 * list for a given user. Create, accept, reject and revoke each run the repository call on the IO
 * dispatcher, then post either a localized success string or the repository's error text to the
 * message flow. The UI clears that message after showing it.
 */
package com.example.air_purifier.ui.share

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.air_purifier.AirPurifierApp
import com.example.air_purifier.R
import com.example.air_purifier.data.AccountRepository
import com.example.air_purifier.data.DeviceShare
import com.example.air_purifier.data.SharePermission
import com.example.air_purifier.data.ShareRepository
import com.example.air_purifier.data.ShareResult
import com.example.air_purifier.data.ShareStatus
import com.example.air_purifier.data.SmartDevice
import com.example.air_purifier.data.UserAccount
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ShareViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * When the application is not an AirPurifierApp, this view model builds its own repositories
     * from the application context.
     */
    private val app = application as? AirPurifierApp
    private val accountRepo: AccountRepository = app?.accounts ?: AccountRepository(application)
    private val shareRepo: ShareRepository = app?.shares ?: ShareRepository(application)

    val shares: StateFlow<List<DeviceShare>> = shareRepo.shares

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    /**
     * StateFlow drops a value equal to the current one, so resetting to null lets a later
     * identical message be emitted again.
     */
    fun clearMessage() { _message.value = null }

    fun refresh() {
        // Fire-and-forget: no result or failure from the cloud refresh is posted to message.
        viewModelScope.launch(Dispatchers.IO) { shareRepo.refreshFromCloud() }
    }

    /**
     * Reads a snapshot of shares.value, so callers must call this again to see later changes.
     */
    fun outgoing(user: UserAccount?): List<DeviceShare> {
        user ?: return emptyList()
        return shares.value.filter {
            // The owner is matched by phone, or by accountId when the user has no phone.
            // Comparison goes through phonesEqual rather than plain string equality, and rejected
            // or revoked shares are hidden.
            AccountRepository.phonesEqual(it.ownerPhone, user.phone ?: user.accountId) &&
                it.status != ShareStatus.REJECTED && it.status != ShareStatus.REVOKED
        }
    }

    fun incoming(user: UserAccount?): List<DeviceShare> {
        user ?: return emptyList()
        // Incoming shares are keyed only by the member's phone, so a user without one sees an
        // empty list.
        val phone = user.phone ?: return emptyList()
        return shares.value.filter {
            AccountRepository.phonesEqual(it.memberPhone, phone) &&
                it.status != ShareStatus.REJECTED && it.status != ShareStatus.REVOKED
        }
    }

    fun createShare(
        owner: UserAccount,
        device: SmartDevice,
        memberPhone: String,
        memberName: String,
        permission: SharePermission,
        onSuccess: () -> Unit,
    ) {
        // Only the repository call is moved to IO, so the message update and onSuccess run back in
        // viewModelScope's main context.
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                shareRepo.createShare(
                    device,
                    owner,
                    memberPhone,
                    memberName,
                    permission,
                    accountRepo::displayNameOf,
                )
            }
            when (result) {
                is ShareResult.Success -> {
                    _message.value = getApplication<Application>().getString(R.string.share_invited, result.share.memberPhone)
                    // onSuccess runs only on ShareResult.Success and never on an error.
                    onSuccess()
                }
                is ShareResult.Error -> _message.value = result.message
            }
        }
    }

    fun accept(shareId: String, user: UserAccount) {
        // Without a phone, the user gets a message and no repository call is made.
        val phone = user.phone ?: run {
            _message.value = getApplication<Application>().getString(R.string.share_need_phone)
            return
        }
        viewModelScope.launch {
            when (val r = withContext(Dispatchers.IO) { shareRepo.accept(shareId, phone, user.userId) }) {
                is ShareResult.Success -> {
                    _message.value = getApplication<Application>().getString(R.string.share_accepted, r.share.deviceName)
                    // Any exception from the device refresh is swallowed, so the accepted message
                    // still stands.
                    runCatching { app?.sessionSync?.refreshDevices() }
                }
                is ShareResult.Error -> _message.value = r.message
            }
        }
    }

    fun reject(shareId: String, user: UserAccount) {
        val phone = user.phone ?: run {
            _message.value = getApplication<Application>().getString(R.string.share_need_phone_op)
            return
        }
        viewModelScope.launch {
            when (val r = withContext(Dispatchers.IO) { shareRepo.reject(shareId, phone, user.userId) }) {
                is ShareResult.Success -> _message.value = getApplication<Application>().getString(R.string.share_rejected)
                is ShareResult.Error -> _message.value = r.message
            }
        }
    }

    fun revoke(shareId: String, user: UserAccount) {
        viewModelScope.launch {
            // Revoking needs no phone check, because the owner is identified by accountId and
            // userId.
            when (val r = withContext(Dispatchers.IO) { shareRepo.revoke(shareId, user.accountId, user.userId) }) {
                is ShareResult.Success -> _message.value = getApplication<Application>().getString(R.string.share_revoked)
                is ShareResult.Error -> _message.value = r.message
            }
        }
    }
}
