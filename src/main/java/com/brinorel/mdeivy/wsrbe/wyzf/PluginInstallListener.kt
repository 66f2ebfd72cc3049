package com.brinorel.mdeivy.wsrbe.wyzf

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Forwards install and removal broadcasts only when the package of the intent's data
 * ("package:NAME") is pluginPackageName. Other packages and other actions are ignored.
 */
class PluginInstallListener(private val listener: ExtralPluginInstallListener?, private val pluginPackageName: String) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        if (action == Intent.ACTION_PACKAGE_ADDED) {
            val packageName = intent.data?.schemeSpecificPart
            if (packageName != pluginPackageName) {
                return
            }
            listener?.pluginAppInstalled(packageName)
        } else if (action == Intent.ACTION_PACKAGE_REMOVED) {
            val packageName = intent.data?.schemeSpecificPart
            if (packageName != pluginPackageName) {
                return
            }
            listener?.pluginAppRemoved(packageName)
        }
    }

    interface ExtralPluginInstallListener {
        fun pluginAppInstalled(packagename: String?)

        fun pluginAppRemoved(packagename: String?)
    }

}
