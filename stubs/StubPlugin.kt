// Stand-in for the phone host, used only for tests and the start command: a Robolectric plugin that gives Retrofit
// the main-looper callbacks it has on a phone and starts the replacement for the app's backend (stubs/Stub.kt).
package stubs

import android.os.Looper
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

class StubPlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        if (Looper.getMainLooper() == null) Looper.prepareMainLooper()
        // retrofit2.Platform picks its callback executor once, from java.vm.name: make it the Android one.
        val vm = System.getProperty("java.vm.name")
        System.setProperty("java.vm.name", "Dalvik")
        try {
            Class.forName("retrofit2.Platform", true, StubPlugin::class.java.classLoader)
        } finally {
            System.setProperty("java.vm.name", vm)
        }
        StubServer.ensure()
    }
}
