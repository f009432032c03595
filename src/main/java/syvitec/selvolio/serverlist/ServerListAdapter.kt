/*
 * Shows each JSONObject in a JSONArray of servers as one RecyclerView row, with its Name, AppID
 * and ServerURL. The row layout and view ids are found by name at runtime through the app's own
 * package resources. A click reports the row position to the listener set through setListener, so
 * the caller maps it back into the same array.
 */
package syvitec.selvolio.serverlist

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONArray

class ServerListAdapter(private val context: Context, private val servers: JSONArray) : RecyclerView.Adapter<ServerViewHolder>() {
    private var listener: ServerClickListener? = null

    override fun onBindViewHolder(holder: ServerViewHolder, position: Int) {
        bindServerViewHolder(holder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ServerViewHolder {
        return createServerViewHolder(parent, viewType)
    }

    fun createServerViewHolder(parent: ViewGroup, viewType: Int): ServerViewHolder {
        // getIdentifier returns 0 when no layout has this name, and inflating id 0 then throws
        // Resources.NotFoundException.
        val resourceId: Int = this.getResourceId("selvolio_select_server_item", "layout")
        val view = LayoutInflater.from(context).inflate(resourceId, parent, false)
        return ServerViewHolder(context, view)
    }

    override fun getItemCount(): Int {
        return servers.length()
    }

    fun bindServerViewHolder(viewHolder: ServerViewHolder, position: Int) {
        // Each getString throws JSONException if the server object lacks that key. The safe calls
        // on the views only skip views that were not found.
        viewHolder.titleView?.text = servers.getJSONObject(position).getString("Name")
        viewHolder.appIdView?.text = "AppID = " + servers.getJSONObject(position)
            .getString("AppID")
        viewHolder.serverView?.text = "Server URL = " + servers.getJSONObject(position)
            .getString("ServerURL")
        // The listener field is read when the click happens, not at bind time, so calling
        // setListener after rows are bound still works. While it is null, clicks do nothing. The
        // position is captured at bind time.
        viewHolder.layout?.setOnClickListener { listener?.onServerSelected(position) }
    }

    private fun getResourceId(name: String, type: String): Int {
        val res = context.packageName
        val pm = context.packageManager
        return pm.getResourcesForApplication(res).getIdentifier(name, type, res)
    }

    fun setListener(onClick: ServerClickListener) {
        listener = onClick
    }

    interface ServerClickListener {
        fun onServerSelected(position: Int)
    }
}
