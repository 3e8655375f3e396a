/*
 * Keeps the list of device shares in SharedPreferences as one JSON array and publishes it through
 * a StateFlow, mirroring changes to the cloud share API when a client with an access token is
 * present. Every change passes through persist, which writes the whole list and then publishes it,
 * so storage and flow hold the same list. createShare, accept, reject and revoke apply their
 * change locally first, then call pushCloud; a returned message undoes the local change and
 * becomes an Error result. refreshFromCloud replaces the list with the server's, while
 * mergeFromWire folds server items into it. With no client or no token, changes stay local and
 * report success.
 */
package com.example.air_purifier.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.example.air_purifier.R
import com.example.air_purifier.net.AuraAppClient
import com.example.air_purifier.net.AuraAppException
import com.example.air_purifier.net.AuraProblem
import com.example.air_purifier.net.AuraSharePayload
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * A null appApi, or one without an access token, turns pushCloud and refreshFromCloud into no-ops,
 * so shares then live only on this device.
 */
class ShareRepository(context: Context, private val appApi: AuraAppClient? = null) {

    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * readAll runs during construction, so prefs must be declared above this line or it would
     * still be null here.
     */
    private val _shares = MutableStateFlow(readAll())
    val shares: StateFlow<List<DeviceShare>> = _shares.asStateFlow()

    fun createShare(
        device: SmartDevice,
        owner: UserAccount,
        memberPhoneRaw: String,
        memberNameHint: String,
        permission: SharePermission,
        resolveMemberName: (String) -> String?,
    ): ShareResult {
        // The owner passed in is not compared with the device; the only gate is canManageDevice.
        if (!device.canManageDevice()) {
            return ShareResult.Error(app.getString(R.string.err_owner_required))
        }
        // The normalized phone is used for validation and name lookup, while the stored share
        // holds its E.164 form.
        val memberPhone = AccountRepository.normalizePhone(memberPhoneRaw)
        AccountRepository.validatePhone(app, memberPhone)?.let { return ShareResult.Error(it) }
        val memberPhoneE164 = AccountRepository.toE164(memberPhone)
        // An owner without a phone falls back to accountId, for both the self-share check and the
        // stored ownerPhone.
        val ownerPhone = owner.phone ?: owner.accountId
        if (AccountRepository.phonesEqual(memberPhone, ownerPhone)) {
            return ShareResult.Error(app.getString(R.string.err_share_self))
        }
        // Only PENDING or ACCEPTED shares block a new invite, so a phone whose earlier share was
        // REJECTED or REVOKED can be invited again.
        val duplicate = _shares.value.any {
            it.deviceId == device.id &&
                AccountRepository.phonesEqual(it.memberPhone, memberPhoneE164) &&
                (it.status == ShareStatus.PENDING || it.status == ShareStatus.ACCEPTED)
        }
        if (duplicate) {
            return ShareResult.Error(app.getString(R.string.err_share_duplicate))
        }

        // The trimmed hint wins when it is not blank; otherwise the resolver is asked, and its
        // null falls through to defaultName. For a hint of "  " and a resolver returning null,
        // defaultName is used.
        val memberName = memberNameHint.trim().ifBlank {
            resolveMemberName(memberPhone)
        } ?: AccountRepository.defaultName(app, memberPhone)

        val share = DeviceShare(
            deviceId = device.id,
            deviceName = device.name,
            ownerPhone = AccountRepository.toE164(owner.phone ?: owner.accountId),
            ownerName = owner.displayName,
            memberPhone = memberPhoneE164,
            memberName = memberName,
            permission = permission,
            status = ShareStatus.PENDING,
        )
        // Stored locally first; removed again if the cloud rejects the invite.
        persist(_shares.value + share)

        // The outer let handles both failure paths: a reply that is not ok, whose lambda already
        // removed the share, and an exception that pushCloud mapped to a message.
        pushCloud(
            AuraSharePayload.invite(
                deviceId = device.id,
                memberPhone = memberPhoneE164,
                permission = permission,
                accountUserId = owner.userId,
            ),
        ) { p ->
            if (!AuraSharePayload.isOk(p)) {
                persist(_shares.value.filterNot { it.id == share.id })
                return@pushCloud mapShareFail(p, R.string.err_share_duplicate)
            }
            // When the reply carries no share, the local PENDING entry stays as created.
            AuraSharePayload.shareOf(p)?.let { srv ->
                persist(_shares.value.map { if (it.id == share.id) fillFromLocal(srv, share) else it })
            }
            null
        }?.let { cloudMsg ->
            persist(_shares.value.filterNot { it.id == share.id })
            return ShareResult.Error(cloudMsg)
        }

        // The server copy may carry its own id, so look the share up by device and member phone
        // rather than by the local id; the newest such share (earlier ones may be rejected or
        // revoked) is the last.
        val latest = _shares.value.lastOrNull {
            it.deviceId == share.deviceId && it.memberPhone == share.memberPhone
        } ?: share
        return ShareResult.Success(latest)
    }

    /**
     * The action strings "ok", "no" and "rv" are sent as given; the status change is applied
     * locally before the call and restored if the call fails.
     */
    fun accept(shareId: String, memberPhone: String, accountUserId: String? = null): ShareResult {
        val share = _shares.value.find { it.id == shareId }
            ?: return ShareResult.Error(app.getString(R.string.err_share_missing))
        // phonesEqual lets a differently formatted number for the same member pass.
        if (!AccountRepository.phonesEqual(share.memberPhone, memberPhone)) {
            return ShareResult.Error(app.getString(R.string.err_share_accept))
        }
        // Accept and reject only work on a PENDING share; an already ACCEPTED one returns the
        // handled error.
        if (share.status != ShareStatus.PENDING) return ShareResult.Error(app.getString(R.string.err_share_handled))
        val accepted = share.copy(status = ShareStatus.ACCEPTED)
        replace(accepted)
        pushCloud(AuraSharePayload.act("ok", shareId, accountUserId)) { p ->
            if (AuraSharePayload.isOk(p)) null else mapShareFail(p, R.string.err_share_accept)
        }?.let { msg ->
            replace(share)
            return ShareResult.Error(msg)
        }
        return ShareResult.Success(accepted)
    }

    /**
     * Mirrors accept but moves the share to REJECTED and reports phone mismatches with the
     * forbidden message.
     */
    fun reject(shareId: String, memberPhone: String, accountUserId: String? = null): ShareResult {
        val share = _shares.value.find { it.id == shareId }
            ?: return ShareResult.Error(app.getString(R.string.err_share_missing))
        if (!AccountRepository.phonesEqual(share.memberPhone, memberPhone)) {
            return ShareResult.Error(app.getString(R.string.err_share_forbidden))
        }
        if (share.status != ShareStatus.PENDING) return ShareResult.Error(app.getString(R.string.err_share_handled))
        val rejected = share.copy(status = ShareStatus.REJECTED)
        replace(rejected)
        pushCloud(AuraSharePayload.act("no", shareId, accountUserId)) { p ->
            if (AuraSharePayload.isOk(p)) null else mapShareFail(p, R.string.err_share_forbidden)
        }?.let { msg ->
            replace(share)
            return ShareResult.Error(msg)
        }
        return ShareResult.Success(rejected)
    }

    fun revoke(shareId: String, operatorPhone: String, accountUserId: String? = null): ShareResult {
        val share = _shares.value.find { it.id == shareId }
            ?: return ShareResult.Error(app.getString(R.string.err_share_missing))
        // Owner or member may revoke, and the status is not checked, so a share in any state can
        // become REVOKED.
        val allowed = AccountRepository.phonesEqual(share.ownerPhone, operatorPhone) ||
            AccountRepository.phonesEqual(share.memberPhone, operatorPhone)
        if (!allowed) return ShareResult.Error(app.getString(R.string.err_share_revoke))
        val revoked = share.copy(status = ShareStatus.REVOKED)
        replace(revoked)
        pushCloud(AuraSharePayload.act("rv", shareId, accountUserId)) { p ->
            if (AuraSharePayload.isOk(p)) null else mapShareFail(p, R.string.err_share_revoke)
        }?.let { msg ->
            replace(share)
            return ShareResult.Error(msg)
        }
        return ShareResult.Success(revoked)
    }

    /**
     * Only ACCEPTED shares count as members; pending invites are left out.
     */
    fun membersOfDevice(deviceId: String): List<DeviceShare> =
        _shares.value.filter { it.deviceId == deviceId && it.status == ShareStatus.ACCEPTED }

    fun refreshFromCloud() {
        // The server list replaces the local list entirely, so local entries the server does not
        // return are dropped.
        val api = appApi ?: return
        if (!api.hasAccessToken()) return
        try {
            val arr = api.listShares()
            persist(AuraSharePayload.sharesOf(arr))
        } catch (e: AuraAppException) {
            // Pending-route errors are skipped silently and the local list is kept; other
            // AuraAppException errors are only logged, and other exception types are not caught.
            if (!e.isPendingRoute) {
                Log.w(TAG, "sh list: ${e.message}")
            }
        }
    }

    fun mergeFromWire(p: JSONObject) {
        val list = AuraSharePayload.sharesOf(p)
        // An empty or unparsed payload leaves the stored list untouched and skips the write.
        if (list.isEmpty()) return
        upsert(list)
    }

    /** Returns an error message, or null on success or when there is no cloud session. */
    private fun pushCloud(
        body: JSONObject,
        onReply: (JSONObject) -> String?,
    ): String? {
        // No client or no token counts as success, so callers keep their local change.
        val api = appApi ?: return null
        if (!api.hasAccessToken()) return null
        return try {
            onReply(api.postShare(body))
        } catch (e: AuraAppException) {
            // A pending route is also treated as success, keeping the optimistic local change.
            if (e.isPendingRoute) {
                Log.i(TAG, "POST /shares pending HTTP ${e.httpStatus}")
                null
            } else {
                AuraProblem.mapShareMessage(e, app)
            }
        }
    }

    /**
     * A non-blank fail code is wrapped in an AuraAppException so it gets the same mapping as
     * thrown errors; otherwise the reply's message, or the fallback string when that is blank, is
     * returned.
     */
    private fun mapShareFail(p: JSONObject, fallbackRes: Int): String {
        val code = AuraSharePayload.failCode(p)
        if (code.isNotBlank()) {
            return AuraProblem.mapShareMessage(
                AuraAppException(code, AuraSharePayload.failMessage(p)),
                app,
            )
        }
        return AuraSharePayload.failMessage(p).ifBlank { app.getString(fallbackRes) }
    }

    /**
     * Each server item matches by id first, then by device and member phone among shares not
     * REJECTED or REVOKED, and is appended when neither matches. A server share with a new id for
     * a PENDING local invite therefore replaces that invite instead of sitting beside it.
     */
    private fun upsert(items: List<DeviceShare>) {
        val cur = _shares.value.toMutableList()
        for (s in items) {
            val i = cur.indexOfFirst { it.id == s.id }
            if (i >= 0) {
                // The replacement takes the server's id and status, keeping local text only where
                // the server left it blank.
                cur[i] = fillFromLocal(s, cur[i])
                continue
            }
            val dup = cur.indexOfFirst {
                it.deviceId == s.deviceId &&
                    AccountRepository.phonesEqual(it.memberPhone, s.memberPhone) &&
                    it.status != ShareStatus.REJECTED &&
                    it.status != ShareStatus.REVOKED
            }
            if (dup >= 0) {
                cur[dup] = fillFromLocal(s, cur[dup])
                continue
            }
            cur.add(s)
        }
        persist(cur)
    }

    // Blank fields from the server keep the locally known values.
    private fun fillFromLocal(server: DeviceShare, local: DeviceShare): DeviceShare =
        server.copy(
            deviceName = server.deviceName.ifBlank { local.deviceName },
            ownerPhone = server.ownerPhone.ifBlank { local.ownerPhone },
            ownerName = server.ownerName.ifBlank { local.ownerName },
            memberPhone = server.memberPhone.ifBlank { local.memberPhone },
            memberName = server.memberName.ifBlank { local.memberName },
        )

    /**
     * An id with no match leaves the list unchanged, yet it is still written.
     */
    private fun replace(updated: DeviceShare) {
        persist(_shares.value.map { if (it.id == updated.id) updated else it })
    }

    private fun persist(list: List<DeviceShare>) {
        val arr = JSONArray()
        list.forEach { s ->
            arr.put(
                JSONObject()
                    .put("id", s.id)
                    .put("deviceId", s.deviceId)
                    .put("deviceName", s.deviceName)
                    .put("ownerPhone", s.ownerPhone)
                    .put("ownerName", s.ownerName)
                    .put("memberPhone", s.memberPhone)
                    .put("memberName", s.memberName)
                    .put("permission", s.permission.name)
                    .put("status", s.status.name)
                    .put("createdAt", s.createdAt),
            )
        }
        // apply writes to disk in the background, while the flow is updated at once below.
        prefs.edit().putString(KEY_SHARES, arr.toString()).apply()
        _shares.value = list
    }

    private fun readAll(): List<DeviceShare> {
        // No stored value yields an empty list.
        val raw = prefs.getString(KEY_SHARES, null) ?: return emptyList()
        // One malformed entry or a missing required field makes the whole list load as empty, not
        // just that entry.
        return runCatching {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    add(
                        DeviceShare(
                            id = o.getString("id"),
                            deviceId = o.getString("deviceId"),
                            deviceName = o.getString("deviceName"),
                            ownerPhone = o.getString("ownerPhone"),
                            ownerName = o.optString("ownerName"),
                            memberPhone = o.getString("memberPhone"),
                            memberName = o.optString("memberName"),
                            permission = runCatching {
                                // An unknown permission name loads as CONTROL, and an unknown
                                // status below loads as PENDING.
                                SharePermission.valueOf(o.getString("permission"))
                            }.getOrDefault(SharePermission.CONTROL),
                            status = runCatching {
                                ShareStatus.valueOf(o.getString("status"))
                            }.getOrDefault(ShareStatus.PENDING),
                            createdAt = o.optLong("createdAt", 0L),
                        ),
                    )
                }
            }
        }.getOrElse { emptyList() }
    }

    companion object {
        private const val TAG = "ShareRepository"
        /**
         * Renaming the file or key leaves previously stored shares unread.
         */
        private const val PREFS_NAME = "xinjia_share_v1"
        private const val KEY_SHARES = "shares_json"
    }
}
