/*
 * Starts the app once and checks that it stays open, that Cordova's plugin manager resolves each
 * of the four feature names to its plugin class, and that the app name string, config.xml and
 * splash theme resources are bundled.
 */
package tv.pro.karaoke.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.example.remotemicprobe.RemoteMicProbe;
import com.ixnenex.uniqueid.UniqueDeviceId;
import com.synenex.appexit.AppExit;
import com.synenex.deviceformfactor.DeviceFormFactor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void startsWithTheFourPluginsAndTheAppsResources() throws Exception {
    RunningApp app = new RunningApp();
    assertFalse(app.activity.isFinishing());
    // Exact class equality rather than instanceof, so a subclass registered under the feature name
    // fails the test.
    assertEquals(RemoteMicProbe.class, app.plugin("RemoteMicProbe").getClass());
    assertEquals(UniqueDeviceId.class, app.plugin("UniqueDeviceId").getClass());
    assertEquals(AppExit.class, app.plugin("AppExit").getClass());
    assertEquals(DeviceFormFactor.class, app.plugin("DeviceFormFactor").getClass());

    assertEquals("Karaoke TV", app.activity.getString(R.string.app_name));
    // getResourceEntryName maps an id back to its name, showing that R.xml.config and
    // R.style.Theme_App_SplashScreen point at the expected entries.
    assertEquals("config", app.activity.getResources().getResourceEntryName(R.xml.config));
    assertEquals("Theme.App.SplashScreen", app.activity.getResources().getResourceEntryName(R.style.Theme_App_SplashScreen));
  }
}
