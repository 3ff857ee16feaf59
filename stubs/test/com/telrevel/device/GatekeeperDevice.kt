/*
 * STAND-IN for the phone around the app, set up through Robolectric as a device would be: a few
 * installed launchable apps with their uids, what the installer gives Gatekeeper itself (the
 * packaged APK as its base APK and that APK's one signing certificate), the Android Keystore, a
 * physical network whose DNS server is on this machine, the user's VPN permission already granted,
 * the Android system starting the services the app asks for, and a document picker that saves
 * each created document as a file. Used by the start run
 * and the tests alike.
 */
package com.telrevel.device

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Uri
import com.telrevel.app.GatekeeperVpnService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.util.jar.JarFile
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
        installGatekeeper(app)
        AndroidKeyStoreProvider.install()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        connectivity.activeNetwork?.let { network ->
            shadowOf(connectivity).setLinkProperties(network, LinkProperties().apply {
                addDnsServer(InetAddress.getByName("127.0.0.53"))
            })
        }
    }

    /** The installed base APK and its signer, as the package manager reports them for the app. */
    private fun installGatekeeper(app: Application) {
        val apk = File(System.getProperty("gatekeeper.apk") ?: "target/gatekeeper.apk").absoluteFile
        val certificate = JarFile(apk, true).use { jar ->
            val entry = jar.getJarEntry("AndroidManifest.xml")
            jar.getInputStream(entry).use { it.readBytes() }
            checkNotNull(entry.certificates?.singleOrNull()) { "the APK is not signed by one certificate" }
        }
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        info.signingInfo = SigningInfo().also {
            Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(certificate.encoded)))
        }
        listOfNotNull(info.applicationInfo, app.applicationInfo).forEach { it.sourceDir = apk.path }
    }

    /** Answers the app's create-document request with a new file in [directory]. */
    fun createRequestedDocument(activity: Activity, directory: File): File? {
        val shadow = shadowOf(activity)
        val request = shadow.nextStartedActivityForResult ?: return null
        check(request.intent.action == Intent.ACTION_CREATE_DOCUMENT) { "not a document request: ${request.intent}" }
        val file = File(directory, request.intent.getStringExtra(Intent.EXTRA_TITLE) ?: "document").also { it.parentFile?.mkdirs() }
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        return file
    }

    /** Starts the services the app asked for, as the system would, and ends a stopped one. */
    fun deliverServiceIntents(app: Application): GatekeeperVpnService? {
        val shadow = shadowOf(app)
        while (true) {
            val intent = shadow.nextStartedService ?: break
            val controller = service ?: Robolectric.buildService(GatekeeperVpnService::class.java, intent).create()
            service = controller
            controller.get().onStartCommand(intent, 0, 1)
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
