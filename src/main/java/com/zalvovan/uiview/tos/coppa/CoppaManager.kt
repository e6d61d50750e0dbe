package com.zalvovan.uiview.tos.coppa

import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.TermsOfServiceEventListener
import com.zalvovan.uiview.TermsOfServiceState
import com.zalvovan.uiview.tos.TosDataManager
import com.zalvovan.uiview.tos.TosNetwork
import java.lang.ref.SoftReference
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/**
 * COPPA / age gate: the age dialog, the parent e-mail page and the status of the player
 * (1 unknown, 2 adult, 3 waiting for the parent, 4 child agreed, 5 parent canceled, 7 parent e-mail not entered).
 */
internal object CoppaManager {
    internal val TAG = CoppaManager::class.java.name

    private const val STATUS_UNKNOWN = 1
    private const val STATUS_WAITING_PARENT = 3
    private const val STATUS_CHILD_AGREED = 4
    private const val STATUS_PARENT_CANCELED = 5
    private const val STATUS_EMAIL = 7

    internal var registerFailedDialog: SoftReference<AlertDialog?>? = null

    private val handler = Handler(Looper.getMainLooper())

    // the player whose status was saved by this run
    private var loadedPlayerId: String? = null

    private val context: Context? get() = ActivityManager.getInstance().applicationContext

    private val playerId: String get() = SessionImpl.getInstance().playerID ?: ""

    private val coppaUrl: String? get() = SessionImpl.getInstance().getUrl("coppaUrl")

    fun showCoppa(listener: TermsOfServiceEventListener?) {
        val signedIn = !SessionImpl.getInstance().gameToken.isNullOrEmpty()
        if (!signedIn) {
            Log.w(TAG, "[COPPA] Not be signIn")
        }
        handler.post { CoppaManagerShowCoppaClosure(listener).invoke(signedIn) }
    }

    fun getCoppaStatus(): Int = TosDataManager.getCoppaStatus(context, playerId)

    fun setDialogVisible(isVisible: Boolean) {
        AgeDialog.setVisible(isVisible)
        if (isVisible) {
            handler.post(CoppaManagerSetDialogVisibleClosure)
        } else {
            registerFailedDialog?.get()?.hide()
        }
    }

    fun loadStatusWhenChannelLoaded(productCode: Int) {
        Log.d(TAG, "loadStatusWhenChannelLoaded : $productCode")
        loadedPlayerId = null
        requestCoppaStatus { result, coppaStatus, _ ->
            // 2 is also the answer when the server has no status: the local one stays
            if (result.isSuccess && coppaStatus != 2) {
                saveCoppaStatus(coppaStatus)
            }
        }
    }

    internal fun showCoppaInternal(listener: TermsOfServiceEventListener?) {
        val status = getCoppaStatus()
        if (status == STATUS_UNKNOWN && loadedPlayerId != playerId) {
            // the player may have answered on another device
            requestCoppaStatus(CoppaManagerShowCoppaInternalClosure3(listener))
            return
        }
        when (status) {
            STATUS_UNKNOWN -> showCppAge(listener, false)
            STATUS_WAITING_PARENT -> requestCoppaStatus(CoppaManagerShowCoppaInternalClosure(listener))
            STATUS_PARENT_CANCELED -> showCppParentCanceled(listener)
            STATUS_EMAIL -> showCppEmail(listener, TosDataManager.getCoppaAge(context, playerId), false)
            else -> listener?.onEvent(TermsOfServiceState.CLOSED)
        }
    }

    internal fun showCppAge(listener: TermsOfServiceEventListener?, isFromShowCppEmail: Boolean) {
        val activity = ActivityManager.getInstance().activity
        if (activity == null) {
            listener?.onEvent(TermsOfServiceState.FAILED)
            return
        }
        AgeDialog.show(activity, CoppaManagerShowCppAgeClosure(isFromShowCppEmail, listener))
    }

    internal fun showCppEmail(listener: TermsOfServiceEventListener?, adultAge: Int, isFromShowCppAge: Boolean) {
        val baseUrl = coppaUrl
        if (baseUrl.isNullOrEmpty()) {
            Log.e(TAG, "coppaUrl is null or empty")
            listener?.onEvent(TermsOfServiceState.FAILED)
            return
        }
        val url = String.format(Locale.US, "%s/coppa?gameCode=%s&playerId=%s&language=%s&gameToken=%s&age=%d",
            baseUrl, Configuration.getGameCode(), playerId, Locale.getDefault().toString(),
            SessionImpl.getInstance().gameToken, adultAge)
        handler.post(CoppaManagerShowCppEmailClosure(url, isFromShowCppAge, listener))
    }

    internal fun showCppParentCanceled(listener: TermsOfServiceEventListener?) {
        val activity = ActivityManager.getInstance().activity
        if (activity == null) {
            listener?.onEvent(TermsOfServiceState.FAILED)
            return
        }
        handler.post(CoppaManagerShowCppParentCanceledClosure(activity, listener))
    }

    internal fun showRegisterFailedDialog(errorMessage: String) {
        val activity = ActivityManager.getInstance().activity ?: return
        handler.post(CoppaManagerShowRegisterFailedDialogClosure(activity, errorMessage))
    }

    internal fun saveCoppaStatus(status: Int) {
        val context = context ?: return
        Log.d(TAG, "saveCoppaStatus : $status")
        loadedPlayerId = playerId
        TosDataManager.setCoppaStatus(context, playerId, status)
    }

    internal fun saveCoppaAge(age: Int) {
        val context = context ?: return
        TosDataManager.setCoppaAge(context, playerId, age)
    }

    internal fun isCoppaEnabled(): Boolean = SessionImpl.getInstance().getUrl("useCoppa").equals("true", true)

    internal fun isCoppaTargetCountry(): Boolean {
        val countries = SessionImpl.getInstance().getUrl("coppaCountries")
        if (countries.isNullOrEmpty()) {
            return false
        }
        return countries.split(",").contains(SessionImpl.getInstance().joinedCountryCode)
    }

    // coppaAdultAge : {"country code": age}
    internal fun geCoppaAdultAgeByCountry(): Int {
        return try {
            JSONObject(SessionImpl.getInstance().getUrl("coppaAdultAge") ?: "{}")
                .optInt(SessionImpl.getInstance().joinedCountryCode ?: "", 13)
        } catch (e: JSONException) {
            13
        }
    }

    internal fun getAgeGateAdultAge(): Int = SessionImpl.getInstance().getUrl("ageGateAdultAge")?.toIntOrNull() ?: 16

    internal fun requestCoppaStatus(listener: (Result, Int, Boolean) -> Unit) {
        TosNetwork.requestCoppaStatus(coppaUrl, playerId, Configuration.getGameCode(), CoppaManagerRequestCoppaStatusClosure(listener))
    }

    internal fun registerChildAgreedStatus(onRegistered: (Boolean, String) -> Unit) {
        TosNetwork.registerCoppaStatus(coppaUrl, playerId, Configuration.getGameCode(), STATUS_CHILD_AGREED,
            CoppaManagerRegisterCoppaStatusClosure(CoppaManagerRegisterChildAgreedStatusClosure2(onRegistered)))
    }
}
