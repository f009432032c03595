/*
 * Holds the four views of one server row: the clickable background and three text fields. Each
 * view is found in the inflated item view by resource names looked up at runtime, not by generated
 * R ids. The fields are nullable, and the adapter only touches them through safe calls, so a
 * layout missing one of these ids leaves that part blank instead of failing.
 */
package syvitec.selvolio.serverlist

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class ServerViewHolder(context: Context, itemView: View) : RecyclerView.ViewHolder(itemView) {
    val layout: LinearLayout?
    val titleView: TextView?
    val appIdView: TextView?
    val serverView: TextView?

    init {
        layout =
                itemView.findViewById<LinearLayout>(
                    getResourceId(
                        context,
                        "select_server_list_background",
                        "id"
                    )
                )
        titleView =
                itemView.findViewById<TextView>(
                    getResourceId(
                        context,
                        "select_server_list_title",
                        "id"
                    )
                )
        appIdView =
                itemView.findViewById<TextView>(
                    getResourceId(
                        context,
                        "select_server_list_appID",
                        "id"
                    )
                )
        serverView =
                itemView.findViewById<TextView>(
                    getResourceId(
                        context,
                        "select_server_list_server",
                        "id"
                    )
                )
    }

    /**
     * Looks up the id through the Resources of the app's own package, found by its package name.
     * getIdentifier returns 0 when no resource has this name and type.
     */
    private fun getResourceId(context: Context, name: String, type: String): Int {
        val res = context.packageName
        val pm = context.packageManager
        return pm.getResourcesForApplication(res).getIdentifier(name, type, res)
    }
}
