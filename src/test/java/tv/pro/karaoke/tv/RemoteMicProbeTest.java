/*
 * Tests the microphone probe plugin against a simulated audio stack: two fake input devices and a
 * recorder source that plays a sine tone. Each test calls the plugin through a Page and waits for
 * numbered results. For start, the first result is the started event or an error, and the level
 * events that follow arrive on the same callback. The tone frequency, the probe delay and the
 * latch are fields that the recorder thread reads, so a test can change the signal or hold the
 * probe mid-read. tearDown destroys the plugin after every test.
 */
package tv.pro.karaoke.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRecord;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.LockSupport;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class RemoteMicProbeTest {

  private final RunningApp app = new RunningApp();
  private CordovaPlugin probe;
  /**
   * Two devices of different types, so the tests can check device order and the typeName each type
   * maps to.
   */
  private final List<AudioDeviceInfo> inputs = Arrays.asList(
      AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build(),
      AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_USB_DEVICE).build());
  /** The microphone: a sine tone of this frequency and amplitude 0.5, at the recorder's sample rate. */
  private volatile double toneHz = 440;
  /**
   * The source provider adds every AudioRecord the plugin builds, possibly from another thread,
   * hence the copy-on-write list; recorder() reads the last one.
   */
  private final List<AudioRecord> recorders = new CopyOnWriteArrayList<>();
  /** How long each recorder's first read, the probe's, takes; it counts down {@code probing}. */
  private volatile long probeMs;
  /**
   * A test replaces this before a new start so that a later probe read can be awaited again;
   * volatile because the recorder thread reads the field.
   */
  private volatile CountDownLatch probing = new CountDownLatch(1);

  @Before
  public void setUp() throws Exception {
    probe = app.plugin("RemoteMicProbe");
    shadowOf(app.activity.getSystemService(AudioManager.class)).setInputDevices(inputs);
    // The provider runs once per AudioRecord, so each recorder gets its own sample counter n and
    // its tone starts at phase zero.
    ShadowAudioRecord.setSourceProvider(record -> {
      recorders.add(record);
      return new ShadowAudioRecord.AudioRecordSource() {
        long n;

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
          // Only a recorder's very first read counts down the latch and then parks for probeMs,
          // zero by default, so a test can act while that read is still in progress.
          if (n == 0) {
            probing.countDown();
            LockSupport.parkNanos(probeMs * 1_000_000);
          }
          for (int i = 0; i < size; i++, n++) {
            // Amplitude 16384 is half of the 16-bit full scale 32768, so the tone peaks at 0.5.
            // For example, at n = rate/(4·toneHz) the sine is 1 and the sample is 16384.
            data[offset + i] = (short) (16384 * Math.sin(2 * Math.PI * toneHz * n / record.getSampleRate()));
          }
          // Always fills the whole request, so every read looks like a full buffer of data.
          return size;
        }
      };
    });
  }

  @After
  public void tearDown() {
    // Ends any capture a test left running before the next test starts.
    probe.onDestroy();
  }

  /** The recorder made last. */
  private AudioRecord recorder() {
    return recorders.get(recorders.size() - 1);
  }

  private static JSONObject json(PluginResult result) throws Exception {
    // A result built from a String carries it in getStrMessage; one built from a JSONObject leaves
    // that null, so getMessage is used instead.
    return new JSONObject(result.getStrMessage() != null ? result.getStrMessage() : result.getMessage());
  }

  private RunningApp.Page call(String action) throws Exception {
    RunningApp.Page page = app.new Page();
    // execute must accept every action used here; replies arrive later on the returned Page.
    assertTrue(probe.execute(action, new JSONArray(), page));
    return page;
  }

  /** Waits, at most ten seconds, for a level event after the started event whose voice ratio lies in [min, max]. */
  private JSONObject awaitLevel(RunningApp.Page page, double min, double max) throws Exception {
    long end = System.currentTimeMillis() + 10_000;
    // Starts at result 2 because result 1 is the started event. Each await blocks until that
    // result exists, so the loop walks the stream in order until a match or the deadline.
    for (int i = 2; System.currentTimeMillis() < end; i++) {
      JSONObject event = json(page.await(i));
      if (event.getDouble("voiceRatioFft") >= min && event.getDouble("voiceRatioFft") <= max) {
        return event;
      }
    }
    throw new AssertionError("no level event with a voice ratio in [" + min + ", " + max + "]");
  }

  @Test
  public void devicesListsTheInputDevices() throws Exception {
    // The device list arrives as one JSON array in the first result.
    JSONArray devices = new JSONArray(call("devices").await(1).getMessage());
    assertEquals(2, devices.length());
    for (int i = 0; i < 2; i++) {
      JSONObject device = devices.getJSONObject(i);
      assertEquals(inputs.get(i).getId(), device.getInt("id"));
      assertEquals(inputs.get(i).getType(), device.getInt("type"));
      assertEquals(inputs.get(i).isSource(), device.getBoolean("isSource"));
      assertEquals(inputs.get(i).getProductName().toString(), device.getString("productName"));
    }
    assertEquals("WIRED_HEADSET", devices.getJSONObject(0).getString("typeName"));
    assertEquals("USB_DEVICE", devices.getJSONObject(1).getString("typeName"));
    assertFalse(probe.execute("unknown", new JSONArray(), app.new Page()));
  }

  /** Answers the last permission request as the system does. */
  private void answerPermission(int grantResult) {
    // Robolectric records a permission request instead of showing a dialog; this reads the last
    // one recorded.
    ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
    assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
    // The who string and extras mirror how the platform returns a permissions result, so the
    // activity handles it as a real answer.
    shadowOf(app.activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
        Activity.RESULT_OK, new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {grantResult}));
  }

  @Test
  public void startAsksForRecordAudioAndStartsOnAGrant() throws Exception {
    RunningApp.Page denied = call("start");
    // Nothing is sent before the permission request is answered.
    assertTrue(denied.sent().isEmpty());
    answerPermission(PackageManager.PERMISSION_DENIED);
    PluginResult error = denied.await(1);
    assertEquals(PluginResult.Status.ERROR.ordinal(), error.getStatus());
    assertEquals("RECORD_AUDIO denied", json(error).getString("message"));

    RunningApp.Page granted = call("start");
    // The grant is applied to the application first, so that a later permission check also passes.
    shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    answerPermission(PackageManager.PERMISSION_GRANTED);
    assertEquals("started", json(granted.await(1)).getString("type"));
  }

  @Test
  public void startStreamsLevelsThatFollowTheSamples() throws Exception {
    shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    RunningApp.Page stream = call("start");
    JSONObject started = json(stream.await(1));
    assertEquals("started", started.getString("type"));
    // keepCallback on the started event keeps the callback open for the level events that follow
    // on the same Page.
    assertTrue(stream.await(1).getKeepCallback());
    assertEquals(recorder().getSampleRate(), started.getInt("sampleRate"));
    assertEquals(2, started.getJSONArray("devices").length());

    JSONObject voice = awaitLevel(stream, 0.95, 1);
    assertEquals("level", voice.getString("type"));
    // A sine of amplitude 0.5 has RMS 0.5/√2 ≈ 0.354, which gives db = 20·log10(0.354) ≈ -9.03.
    assertEquals(0.5 / Math.sqrt(2), voice.getDouble("rms"), 0.01);
    assertEquals(0.5, voice.getDouble("peak"), 0.01);
    assertEquals(20 * Math.log10(0.5 / Math.sqrt(2)), voice.getDouble("db"), 0.2);
    // With the whole 440 Hz tone counted as voice, voice and total dB agree within 0.2.
    assertEquals(voice.getDouble("totalDbFft"), voice.getDouble("voiceDbFft"), 0.2);

    // A start while a capture runs must reply already_running with the same source instead of
    // opening another capture.
    JSONObject already = json(call("start").await(1));
    assertEquals("already_running", already.getString("type"));
    assertEquals(started.getString("source"), already.getString("source"));

    // The recorder thread picks up the new frequency through the volatile field. Levels must then
    // fall to a voice ratio of at most 0.05.
    toneHz = 2500;
    awaitLevel(stream, 0, 0.05);
  }

  @Test
  public void startFailsWhenNoSourceGivesData() throws Exception {
    // Every read returns zero samples, so no source the probe tries yields data.
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      @Override
      public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
        return 0;
      }
    });
    shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    PluginResult error = call("start").await(1);
    assertEquals(PluginResult.Status.ERROR.ordinal(), error.getStatus());
    assertEquals("No working AudioRecord source", json(error).getString("message"));
    assertEquals(2, json(error).getJSONArray("devices").length());
  }

  @Test
  public void stopEndsTheCaptureAndDestroyReleasesIt() throws Exception {
    shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    RunningApp.Page stream = call("start");
    stream.await(2);
    assertTrue(json(call("stop").await(1)).getBoolean("stopped"));
    // The stopped event is found by its text because it need not be the last result sent.
    PluginResult stopped = stream.sent().stream()
        .filter(r -> r.getMessage().contains("\"stopped\"")).findFirst().get();
    // A result without keepCallback closes the callback.
    assertFalse(stopped.getKeepCallback());
    assertEquals(AudioRecord.STATE_UNINITIALIZED, recorder().getState());
    // A stop with nothing running replies stopped false.
    assertFalse(json(call("stop").await(1)).getBoolean("stopped"));

    stream = call("start");
    stream.await(2);
    // Destroying the activity must release the capture without sending a stopped event.
    app.controller.pause().stop().destroy();
    assertEquals(AudioRecord.STATE_UNINITIALIZED, recorder().getState());
    assertTrue(stream.sent().stream().noneMatch(r -> r.getMessage().contains("\"stopped\"")));
  }

  @Test
  public void startsAndStopsDuringTheProbeLeaveOneCaptureThatStops() throws Exception {
    shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    // Holds each first read for 300 ms, so the second start arrives while the first probe is still
    // running.
    probeMs = 300;
    RunningApp.Page first = call("start");
    RunningApp.Page second = call("start");
    first.await(1);
    second.await(1);
    assertTrue(json(call("stop").await(1)).getBoolean("stopped"));
    // Every recorder made, by either start, must end released.
    for (AudioRecord record : recorders) {
      assertEquals(AudioRecord.STATE_UNINITIALIZED, record.getState());
    }

    probing = new CountDownLatch(1);
    RunningApp.Page stream = call("start");
    // Waits until the probe's first read has begun, so that stop lands mid-probe; the stream's
    // last result must still be the stopped event.
    probing.await();
    assertTrue(json(call("stop").await(1)).getBoolean("stopped"));
    List<PluginResult> sent = stream.sent();
    assertEquals("stopped", json(sent.get(sent.size() - 1)).getString("type"));
    assertEquals(AudioRecord.STATE_UNINITIALIZED, recorder().getState());
  }
}
