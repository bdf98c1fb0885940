/*
 * Starts MainActivity through Robolectric and hands tests the Cordova plugins it registered, plus
 * a CallbackContext that records every reply. Plugins may reply from their own threads, so Page
 * guards its list with its own monitor. Tests then wait for a given count while the main looper is
 * drained.
 */
package tv.pro.karaoke.tv;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Plays the web page: starts the app and calls its plugins through Cordova's PluginManager. */
final class RunningApp {

  /**
   * setup() takes the activity through create, start and resume, so onCreate has already loaded
   * the web view and its plugins.
   */
  final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
  final MainActivity activity = controller.get();

  CordovaWebView webView() throws ReflectiveOperationException {
    // appView is a non-public field of CordovaActivity, so it is read by reflection on each call.
    java.lang.reflect.Field appView = CordovaActivity.class.getDeclaredField("appView");
    appView.setAccessible(true);
    return (CordovaWebView) appView.get(activity);
  }

  CordovaPlugin plugin(String feature) throws ReflectiveOperationException {
    return webView().getPluginManager().getPlugin(feature);
  }

  /** Records what the plugin sends back to the page. */
  final class Page extends CallbackContext {
    private final List<PluginResult> results = new ArrayList<>();

    Page() throws ReflectiveOperationException {
      // The callback id is fixed because results are recorded here rather than sent to a page.
      super("callback", webView());
    }

    @Override
    public void sendPluginResult(PluginResult result) {
      synchronized (results) {
        results.add(result);
        // Wakes any await blocked on this list.
        results.notifyAll();
      }
    }

    List<PluginResult> sent() {
      synchronized (results) {
        // Returns a copy, so callers can iterate while a plugin thread keeps adding.
        return new ArrayList<>(results);
      }
    }

    /** Waits, at most ten seconds, until the plugin has sent {@code count} results, and returns the last. */
    PluginResult await(int count) throws InterruptedException {
      long end = System.currentTimeMillis() + 10_000;
      synchronized (results) {
        while (results.size() < count && System.currentTimeMillis() < end) {
          // wait releases the monitor so plugin threads can add results. Every 50 ms the main
          // looper is drained, so results posted to the main thread, such as permission answers,
          // get to run.
          results.wait(50);
          ShadowLooper.idleMainLooper();
        }
        if (results.size() < count) {
          throw new AssertionError("expected " + count + " results, got " + results);
        }
        // count is 1-based, and results are kept, so await(1) returns the first result however
        // often it is called.
        return results.get(count - 1);
      }
    }
  }
}
