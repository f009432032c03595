/*
 * Runs the fingerprint step inside the AuthFragment flow. On view creation it reads the stored
 * retry count when authenticating, wires the close button, and asks FingerprintAuthHelper to
 * authenticate with a new key for register or change, or with the stored key for authenticate.
 * Helper events come back through FingerprintAuthListener. startFingerprintAuth passes a session
 * id to AuthPreferences together with the authCallback supplied by the parent. stayOnPause decides
 * whether leaving the screen also pops this fragment.
 */
package com.evvavel.auth

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.evvavel.auth.AuthConstants.SimpleAuthAction
import com.evvavel.auth.AuthConstants.SimpleAuthError
import com.selrilia.global.cn.bank.R
import com.selrilia.global.cn.bank.ShinhanChinaMainActivity
import com.selrilia.security.simpleauth.simpleauth_connector.authui.SAAuthType
import com.selrilia.security.simpleauth.simpleauth_connector.exception.SAOperatorException
import com.selrilia.security.simpleauth.simpleauth_connector.listener.SAAuthKeyListener

class FingerprintAuthFragment(
    val authAction: SimpleAuthAction,
    private val authCallback: (Boolean, String?, SimpleAuthError?, SimpleAuthAction) -> Unit
) : Fragment() {
    val className: String = javaClass.simpleName
    /**
     * Built while the fragment is constructed and bound to it; the helper created in onViewCreated
     * reports through it.
     */
    private val authListener: SAAuthKeyListener = FingerprintAuthListener(this)
    lateinit var mainActivity: ShinhanChinaMainActivity
    /**
     * Created in onViewCreated; onPause uses it, so it must be set by then.
     */
    lateinit var authManager: FingerprintAuthHelper
    var retryCount = 0
    var stayOnPause: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        this.mainActivity = activity as ShinhanChinaMainActivity
        return inflater.inflate(R.layout.simpleauth_fingerprint_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The retry count is read only for authenticate and defaults to 0; mode 0 is
        // Context.MODE_PRIVATE.
        this.retryCount = if (authAction == SimpleAuthAction.AUTHENTICATE) {
            getActivity()!!.getSharedPreferences(xorDecode(""), 0)!!.getInt(xorDecode(""), 0)
        } else 0
        view.findViewById<ImageButton>(R.id.fingerprint_close).setOnClickListener(
            FingerprintDialogCloseListener(this))
        this.authManager = FingerprintAuthHelper(getActivity(), authListener)
        this.resumeAuthFlow()
    }

    private fun resumeAuthFlow() {
        when (authAction) {
            // Register and change both enrol a new key; authenticate uses the key already stored.
            SimpleAuthAction.REGISTER -> authManager.authenticateWithNewKey()
            SimpleAuthAction.AUTHENTICATE -> authManager.authenticateWithStoredKey()
            SimpleAuthAction.CHANGE -> authManager.authenticateWithNewKey()
            else -> {}
        }
    }

    fun startFingerprintAuth(sessionId: String?) {
        // The caller's progress dialog is closed and then reopened for the SDK call. On
        // SAOperatorException it is closed again, and nothing else happens.
        mainActivity.dismissProgressDialog()
        when (authAction) {
            SimpleAuthAction.REGISTER -> {
                mainActivity.showProgressDialog()
                try {
                    AuthPreferences.instance.startAuthFlow(context, sessionId, SAAuthType.FINGERPRINT, authAction, authCallback)
                } catch (e: SAOperatorException) {
                    mainActivity.dismissProgressDialog()
                }
            }
            SimpleAuthAction.AUTHENTICATE -> {
                mainActivity.showProgressDialog()
                try {
                    AuthPreferences.instance.startAuthTask(context, sessionId, SAAuthType.FINGERPRINT, authAction, authCallback)
                } catch (e: SAOperatorException) {
                    mainActivity.dismissProgressDialog()
                }
            }
            SimpleAuthAction.CHANGE -> {
                mainActivity.showProgressDialog()
                try {
                    AuthPreferences.instance.startAuthFlow(context, sessionId, SAAuthType.FINGERPRINT, authAction, authCallback)
                } catch (e: SAOperatorException) {
                    mainActivity.dismissProgressDialog()
                }
            }
            else -> {}
        }
    }

    fun popBackStacks() {
        // Pops the top entry first, then everything down to and including the entry with the
        // decoded name.
        getFragmentManager()?.popBackStack()
        getFragmentManager()?.popBackStack(xorDecode(""), FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    override fun onPause() {
        super.onPause()
        // Scanning is always cancelled on pause. Unless stayOnPause is set, the fragment also pops
        // the top back-stack entry.
        authManager.cancelAuthentication()
        if (!stayOnPause) {
            getFragmentManager()?.popBackStack()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
