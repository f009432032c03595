/*
 * After showing, reloads the activity if its config has loaded, otherwise opens the error page;
 * the host is dismissed either way.
 */
package com.evvavel.auth


class ActionAfterShowCallback(
    private val host: AuthFragment
) : Function0<Unit> {
    override fun invoke() {
        if(host.mainActivity.isConfigLoaded()){
            host.mainActivity.reloadWithStatus()
        }
        else{
            host.mainActivity.openErrorPage()
        }
        host.dismiss()
    }
}
