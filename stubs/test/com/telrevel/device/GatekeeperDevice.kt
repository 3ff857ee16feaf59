/*
 * STAND-IN for the phone around the app, set up through Robolectric as a device would be: a few
 * installed launchable apps with their uids, a physical network whose DNS server is on this
 * machine, the user's VPN permission already granted, and the Android system starting the
 * services the app asks for. Used by the start run
 * and the tests alike.
 */
package com.telrevel.device

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.LinkProperties
import com.telrevel.app.GatekeeperVpnService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import java.net.InetAddress

object GatekeeperDevice {
    /** Launchable apps on the phone: package to (label, uid). */
    val apps = linkedMapOf(
        "org.example.browser" to ("Browser" to 10_101),
        "com.openai.chatgpt" to ("ChatGPT" to 10_102),
        "org.example.maps" to ("maps" to 10_103),
    )

    private var service: ServiceController<GatekeeperVpnService>? = null

    fun setUp(app: Application) {
        service = null
        ShadowVpnService.setPrepareResult(null)
        val packages = shadowOf(app.packageManager)
        apps.forEach { (name, entry) ->
            val (label, uid) = entry
            packages.installPackage(PackageInfo().apply {
                packageName = name
                applicationInfo = ApplicationInfo().apply {
                    packageName = name
                    this.uid = uid
                    nonLocalizedLabel = label
                }
            })
            packages.setPackagesForUid(uid, name)
            val launcher = ComponentName(name, "$name.Launcher")
            packages.addActivityIfNotPresent(launcher)
            packages.addIntentFilterForActivity(
                launcher,
                IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
            )
        }
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        connectivity.activeNetwork?.let { network ->
            shadowOf(connectivity).setLinkProperties(network, LinkProperties().apply {
                addDnsServer(InetAddress.getByName("127.0.0.53"))
            })
        }
    }

    /** Starts the services the app asked for, as the system would, and ends a stopped one. */
    fun deliverServiceIntents(app: Application): GatekeeperVpnService? {
        val shadow = shadowOf(app)
        while (true) {
            val intent = shadow.nextStartedService ?: break
            val controller = service ?: Robolectric.buildService(GatekeeperVpnService::class.java, intent).create()
            service = controller
            controller.withIntent(intent).startCommand(0, 1)
        }
        service?.let { controller ->
            if (shadowOf(controller.get()).isStoppedBySelf) {
                controller.destroy()
                service = null
            }
        }
        return service?.get()
    }
}
