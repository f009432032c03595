/*
 * Checks that VersionCheckCallback, given a 200 reply whose body is not JSON, calls its
 * continuation once with true, so the activity's start goes on. The callback is built on a created
 * activity and invoked directly with a hand-made Fuel request, response and success result, so no
 * network is used.
 */
package com.evvavel.auth

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.Headers
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.requests.DefaultBody
import com.github.kittinunf.result.Result
import com.selrilia.global.cn.bank.ShinhanChinaMainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayInputStream
import java.net.URL

/** The main activity's server status check (checkServerStatus), given the server's reply. */
@RunWith(RobolectricTestRunner::class)
class VersionCheckCallbackTest {
    @Test
    fun replyThatIsNotJsonLetsTheStartGoOn() {
        val controller = Robolectric.buildActivity(ShinhanChinaMainActivity::class.java)
        try {
            controller.create()
        } catch (stoppedAtHiddenLayout: RuntimeException) {
            // the main layout's name is hidden
        }
        // Every value the callback passes on, in order.
        val results = ArrayList<Boolean>()
        val data = "Service Unavailable".toByteArray()
        // A Fuel response built by hand: status 200, the body bytes and their length.
        val reply = Response(URL("http://127.0.0.1/"), 200, "OK", Headers(), data.size.toLong(),
            DefaultBody.from({ ByteArrayInputStream(data) }, { data.size.toLong() }))
        VersionCheckCallback(controller.get()) { results.add(it) }(Fuel.get(reply.url.toString()), reply, Result.Success(data))
        // Exactly one call, with true.
        assertEquals(listOf(true), results)
    }
}
