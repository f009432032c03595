/*
 * Checks that the service started by the InstanceID action posts the device's instance id and sets
 * FileCrypto.password only when the reply is non-empty. Before each test, Fuel's shared client is
 * replaced by one that records each request as method, URL and body and answers 200 with the
 * current reply. The callback executor is replaced by one that runs each callback in place and
 * counts it. After each test both are put back. The test starts the service twice, waiting on that
 * count and changing the reply in between.
 */
package syvitec.selvolio.service

import android.content.Intent
import com.github.kittinunf.fuel.core.Client
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.Headers
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.requests.DefaultBody
import com.google.android.gms.iid.InstanceID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import syvitec.selvolio.plugin.PageBridge.Companion.waitFor
import syvitec.selvolio.utility.FileCrypto
import syvitec.selvolio.utility.Utility
import java.io.ByteArrayInputStream
import java.util.concurrent.Executor

/**
 * The app's token service, started as Play services starts it: by the InstanceID action that the manifest
 * declares it for. The address it posts to is not reachable here, so Fuel's client answers inside the test.
 */
@RunWith(RobolectricTestRunner::class)
class SelvoLioTokenServiceTest {
    private val fuel = FuelManager.instance
    private val client = fuel.client
    private val callbackExecutor = fuel.callbackExecutor
    private val posted = ArrayList<String>()
    private var reply = ""
    /**
     * Volatile because waitFor reads it on the test thread, while the callback executor may
     * increment it on whatever thread Fuel runs it on.
     */
    @Volatile private var answered = 0

    @Before
    fun answerInsideTheTest() {
        fuel.client = object : Client {
            override fun executeRequest(request: Request): Response {
                posted.add("${request.method} ${request.url} ${String(request.body.toByteArray())}")
                val data = reply.toByteArray()
                return Response(request.url, 200, "OK", Headers(), data.size.toLong(),
                    DefaultBody.from({ ByteArrayInputStream(data) }, { data.size.toLong() }))
            }
        }
        // The count goes up only after the callback has run, so answered == n means the handler
        // for the nth reply has finished, including any password it sets.
        fuel.callbackExecutor = Executor { it.run(); answered++ }
    }

    @After
    fun restoreFuel() {
        fuel.client = client
        fuel.callbackExecutor = callbackExecutor
    }

    private fun startByItsAction() {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent("com.google.android.gms.iid.InstanceID").setPackage(app.packageName)
        // Resolving the action through the package manager proves the manifest declares this
        // service for it, rather than building the class directly.
        val declared = app.packageManager.resolveService(intent, 0)!!.serviceInfo.name
        assertEquals(com.selrilia.global.cn.bank.service.SelvoLioTokenService::class.java.name, declared)
        Robolectric.buildService(com.selrilia.global.cn.bank.service.SelvoLioTokenService::class.java, intent).create().startCommand(0, 1)
    }

    @Test
    fun tokenIsPostedAndOnlyANonEmptyReplySetsThePassword() {
        // Cleared first, so the first run, whose reply is the empty string, can be shown to leave
        // it unset.
        FileCrypto.password = null
        val id = InstanceID.getInstance(RuntimeEnvironment.getApplication(), null).id!!

        startByItsAction()
        assertTrue(waitFor { answered == 1 })
        assertEquals("POST https://hybrid-api.example/user {\"deviceToken\":\"$id\"}", posted.single())
        assertNull(FileCrypto.password)

        reply = "{\"result\":\"OK\"}"
        startByItsAction()
        assertTrue(waitFor { answered == 2 })
        // The second run's non-empty reply sets the password to the SHA-1 hex of the same id that
        // was posted.
        assertEquals(Utility.HashUtils.HexDigest.sha1Hex(id), FileCrypto.password)
    }
}
