package ge.senseitv.player

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf

/** Makes Robolectric's device a TV for UiModeManager too; the "television" qualifier sets only the resources. */
fun asTelevision() {
    val uiModeManager = ApplicationProvider.getApplicationContext<Context>().getSystemService(UiModeManager::class.java)
    shadowOf(uiModeManager).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
}
