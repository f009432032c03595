package syvitec.selvolio.serverlist

import android.widget.FrameLayout
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ServerListAdapterTest {
    @Test
    fun rowsShowEachServerAndReportTheChosenOne() {
        val context = RuntimeEnvironment.getApplication()
        val servers = JSONArray("""[{"Name":"Release","AppID":"a1","ServerURL":"http://127.0.0.1:18080"},
            {"Name":"Development","AppID":"a2","ServerURL":"http://127.0.0.1:18080"}]""")
        val adapter = ServerListAdapter(context, servers)
        var chosen = -1
        adapter.setListener(object : ServerListAdapter.ServerClickListener {
            override fun onServerSelected(position: Int) { chosen = position }
        })

        val holder = adapter.onCreateViewHolder(FrameLayout(context), 0)
        adapter.onBindViewHolder(holder, 1)

        assertEquals(2, adapter.itemCount)
        assertEquals("Development", holder.titleView!!.text.toString())
        assertEquals("AppID = a2", holder.appIdView!!.text.toString())
        assertEquals("Server URL = http://127.0.0.1:18080", holder.serverView!!.text.toString())
        holder.layout!!.performClick()
        assertEquals(1, chosen)
    }
}
