/*
 * Drives three of the app's Cordova plugins inside a running activity and checks what each one
 * sends back on its callback: the locale fields, the device id with its fallback, the activity
 * ending, and the refusal of an action the plugin does not know. Each call gets a fresh Page so
 * its results stay apart from the other calls.
 */
package tv.pro.karaoke.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DevicePluginsTest {

  private final RunningApp app = new RunningApp();

  @Test
  @Config(qualifiers = "fr-rCA")
  public void getInfoRepliesTheSystemLocale() throws Exception {
    RunningApp.Page page = app.new Page();
    assertTrue(app.plugin("DeviceFormFactor").execute("getInfo", new JSONArray(), page));
    JSONObject info = new JSONObject(page.await(1).getMessage());
    assertEquals("fr", info.getString("systemLang"));
    assertEquals("CA", info.getString("systemCountry"));
    assertEquals("fr-CA", info.getString("systemLangTag"));
  }

  @Test
  public void getUniqueIdRepliesAndroidIdOrUnknown() throws Exception {
    // The id is written into the shadow secure settings and must come back verbatim.
    Settings.Secure.putString(app.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
    RunningApp.Page page = app.new Page();
    assertTrue(app.plugin("UniqueDeviceId").execute("getUniqueId", new JSONArray(), page));
    assertEquals("9774d56d682e549c", page.await(1).getStrMessage());

    // With ANDROID_ID cleared to null, the plugin is expected to reply the literal string unknown
    // rather than fail.
    Settings.Secure.putString(app.activity.getContentResolver(), Settings.Secure.ANDROID_ID, null);
    page = app.new Page();
    app.plugin("UniqueDeviceId").execute("getUniqueId", new JSONArray(), page);
    assertEquals("unknown", page.await(1).getStrMessage());
  }

  @Test
  public void closeAndRemoveTaskFinishesTheActivity() throws Exception {
    RunningApp.Page page = app.new Page();
    assertTrue(app.plugin("AppExit").execute("closeAndRemoveTask", new JSONArray(), page));
    // Compared by ordinal because PluginResult.getStatus returns an int.
    assertEquals(PluginResult.Status.OK.ordinal(), page.await(1).getStatus());
    assertTrue(app.activity.isFinishing());
  }

  @Test
  public void pluginsRefuseAnUnknownAction() throws Exception {
    for (String feature : new String[] {"DeviceFormFactor", "UniqueDeviceId", "AppExit"}) {
      // Returning false from execute is how a Cordova plugin refuses an action.
      assertFalse(feature, app.plugin(feature).execute("unknown", new JSONArray(), app.new Page()));
    }
  }
}
