/*
 * Cordova plugin that finds an audio input that actually delivers samples and streams loudness
 * measurements from it to JavaScript. A "start" call asks for RECORD_AUDIO if needed, then on
 * Cordova's thread pool tries source and sample-rate pairs until one records. The chosen
 * AudioRecord, its settings and the stream callback are kept in fields. A dedicated worker thread
 * reads PCM, computes RMS, dB and peak plus windowed-FFT band energies, and sends "level" events
 * on the kept callback at most every 120 ms. "stop", reset and destroy all tear this down through
 * one synchronized routine that clears the callback.
 */
package com.example.remotemicprobe

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.json.JSONObject

class RemoteMicProbe : CordovaPlugin() {

  /**
   * Read by the worker loop on another thread without a lock, so it is volatile; clearing it is
   * what ends readLoop.
   */
  @Volatile
  private var running = false
  /**
   * Callback kept open for "started" and "level" events; while null, events are dropped.
   */
  private var streamCallback: CallbackContext? = null
  /**
   * Holds a start request while the permission dialog is open; a second start before the answer
   * replaces it, so only the latest gets a reply.
   */
  private var pendingStartCallback: CallbackContext? = null
  private var workerThread: Thread? = null
  private var audioRecord: AudioRecord? = null

  /**
   * Settings of the last opened recorder; they remain after a stop and are what "already_running"
   * reports.
   */
  private var currentSource: Int = MediaRecorder.AudioSource.DEFAULT
  private var currentSampleRate: Int = 16000
  private var currentBufferSize: Int = 0

  /**
   * fftInput holds the latest normalized samples, oldest first; fftReal and fftImag are scratch
   * space for the transform, so no arrays are allocated per event.
   */
  private val fftInput = DoubleArray(FFT_SIZE)
  private val fftReal = DoubleArray(FFT_SIZE)
  private val fftImag = DoubleArray(FFT_SIZE)
  private val window = DoubleArray(FFT_SIZE)
  /**
   * Count of valid samples in fftInput, from 0 up to FFT_SIZE.
   */
  private var fftFill = 0

  companion object {
    /**
     * Must be a power of two for fftInPlace; at 16000 Hz each bin spans 16000 / 1024 = 15.625 Hz.
     */
    private const val FFT_SIZE = 1024
    private const val REQ_RECORD_AUDIO = 9101
    /**
     * Limits level events to about 8 per second.
     */
    private const val UPDATE_EVERY_MS = 120L
  }

  override fun pluginInitialize() {
    super.pluginInitialize()
    initWindow()
  }

  override fun execute(action: String, args: JSONArray, callbackContext: CallbackContext): Boolean {
    // Returning false for any other action lets Cordova report it as unknown.
    return when (action) {
      "devices" -> {
        callbackContext.success(buildDevicesJson())
        true
      }
      "start" -> {
        start(callbackContext)
        true
      }
      "stop" -> {
        stop(callbackContext)
        true
      }
      else -> false
    }
  }

  private fun start(callbackContext: CallbackContext) {
    // A second start while streaming completes its own callback with the current settings; the
    // first callback keeps streaming.
    if (running) {
      callbackContext.success(
        JSONObject().apply {
          put("type", "already_running")
          put("source", sourceName(currentSource))
          put("sampleRate", currentSampleRate)
        }
      )
      return
    }

    if (!hasRecordPermission()) {
      pendingStartCallback = callbackContext
      requestRecordPermission()
      return
    }

    // Opening and probing recorders blocks, so it runs off the calling thread.
    cordova.threadPool.execute {
      startCapture(callbackContext)
    }
  }

  @Synchronized
  private fun stop(callbackContext: CallbackContext) {
    // Reports whether a capture was actually active. A stop during a start's probe waits for it
    // and ends it.
    val wasRunning = running
    // Sends "stopped" on the stream callback, closing it, before this callback gets its result.
    stopInternal(notifyStream = true)
    callbackContext.success(
      JSONObject().apply { put("stopped", wasRunning) }
    )
  }

  private fun hasRecordPermission(): Boolean {
    return cordova.activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
      PackageManager.PERMISSION_GRANTED
  }

  private fun requestRecordPermission() {
    cordova.requestPermission(this, REQ_RECORD_AUDIO, Manifest.permission.RECORD_AUDIO)
  }

  override fun onRequestPermissionResult(
    requestCode: Int,
    permissions: Array<out String>,
    grantResults: IntArray
  ) {
    super.onRequestPermissionResult(requestCode, permissions, grantResults)
    if (requestCode != REQ_RECORD_AUDIO) return

    val cb = pendingStartCallback ?: return
    pendingStartCallback = null

    // Only the first grant result is checked, since exactly one permission was requested.
    val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
    if (!granted) {
      cb.error(
        JSONObject().apply {
          put("type", "error")
          put("message", "RECORD_AUDIO denied")
        }.toString()
      )
      return
    }

    cordova.threadPool.execute {
      startCapture(cb)
    }
  }

  @Synchronized
  private fun startCapture(callbackContext: CallbackContext) {
    // Releases any earlier recorder without sending "stopped" to its callback. Starts that overlap
    // run one after another.
    stopInternal(notifyStream = false)

    val opened = openBestRecorder()
    if (opened == null) {
      callbackContext.error(
        JSONObject().apply {
          put("type", "error")
          put("message", "No working AudioRecord source")
          put("devices", buildDevicesJson())
        }.toString()
      )
      return
    }

    audioRecord = opened.record
    currentSource = opened.source
    currentSampleRate = opened.sampleRate
    currentBufferSize = opened.bufferSize

    // Callback and flag are set before the worker starts, so readLoop sees a live recorder and its
    // events follow "started".
    streamCallback = callbackContext
    running = true
    fftFill = 0

    sendStreamEvent(
      JSONObject().apply {
        put("type", "started")
        put("source", sourceName(currentSource))
        put("sourceId", currentSource)
        put("sampleRate", currentSampleRate)
        put("bufferSize", currentBufferSize)
        put("devices", buildDevicesJson())
      },
      keep = true
    )

    // A plain thread rather than the pool, since readLoop blocks for the whole capture.
    workerThread = Thread {
      readLoop()
    }.apply { start() }
  }

  private fun initWindow() {
    // Hann window
    for (i in 0 until FFT_SIZE) {
      // Both i = 0 and i = 1023 give 0, so the frame's edges taper to zero, which reduces leakage
      // between bins.
      window[i] = 0.5 - 0.5 * cos((2.0 * Math.PI * i) / (FFT_SIZE - 1))
    }
  }

  private fun pushFftSamples(buffer: ShortArray, read: Int) {
    // Prosty "sliding window" do FFT.
    for (i in 0 until read) {
      if (fftFill < FFT_SIZE) {
        // Dividing by 32768 maps 16-bit samples into [-1, 1); for example -32768 becomes -1.0.
        fftInput[fftFill] = buffer[i] / 32768.0
        fftFill++
      } else {
        // przesuwaj bufor co sampel. o jeden w lewo
        System.arraycopy(fftInput, 1, fftInput, 0, FFT_SIZE - 1)
        fftInput[FFT_SIZE - 1] = buffer[i] / 32768.0
      }
    }
  }

  private data class FftMetrics(
    val totalDbFft: Double,
    val voiceDbFft: Double,
    val voiceRatioFft: Double
  )

  private fun computeFftMetrics(): FftMetrics {
    // Jeśli nie zebralo sie FFT_SIZE, nie stosuje metryk
    if (fftFill < FFT_SIZE) {
      // Until 1024 samples have arrived (64 ms at 16000 Hz), events carry -120 dB levels and a
      // ratio of 0.
      return FftMetrics(-120.0, -120.0, 0.0)
    }

    // apply window and copy
    for (i in 0 until FFT_SIZE) {
      fftReal[i] = fftInput[i] * window[i]
      // Imaginary parts are zeroed because the input is real; the transform overwrites both
      // arrays.
      fftImag[i] = 0.0
    }

    fftInPlace(fftReal, fftImag)

    /**
     * At 16000 Hz the 50-4000 Hz band is bins 4 to 256 (62.5 to 4000.0 Hz) and the 100-1400 Hz
     * band is bins 7 to 89 (109.375 to 1390.625 Hz).
     */
    val binHz = currentSampleRate.toDouble() / FFT_SIZE
    var totalEnergy = 0.0
    var voiceEnergy = 0.0

    // używam 1/2 FFT
    for (i in 1 until FFT_SIZE / 2) {
      // The loop skips bin 0 (DC) and stops at N/2, because for real input the upper bins mirror
      // the lower ones.
      val freq = i * binHz
      val mag2 = fftReal[i] * fftReal[i] + fftImag[i] * fftImag[i]

      // szerokie pasmo 50-4000
      if (freq in 50.0..4000.0) totalEnergy += mag2
      // pasmo głosu 100-1400
      if (freq in 100.0..1400.0) voiceEnergy += mag2
    }

    /**
     * Converts energy to decibels via log10; the 1e-12 floor turns zero energy into -120 dB
     * instead of negative infinity.
     */
    val totalDbFft = 10.0 * (ln(totalEnergy + 1e-12) / ln(10.0))
    val voiceDbFft = 10.0 * (ln(voiceEnergy + 1e-12) / ln(10.0))
    /**
     * The voice band lies inside the wide band, so this share stays between 0 and 1.
     */
    val voiceRatioFft = voiceEnergy / max(totalEnergy, 1e-12)

    return FftMetrics(totalDbFft, voiceDbFft, voiceRatioFft)
  }

  /**
   * Iterative radix-2 Cooley-Tukey transform that overwrites real and imag with the spectrum; n
   * must be a power of two.
   */
  private fun fftInPlace(real: DoubleArray, imag: DoubleArray) {
    val n = real.size

    // bit-reversal
    var j = 0
    // Builds j as bit-reversed i incrementally, carrying from the top bit down; for n = 8, i = 1
    // gives j = 4 and i = 3 gives j = 6, and swapping only when i < j handles each pair once.
    for (i in 1 until n) {
      var bit = n shr 1
      while (j and bit != 0) {
        j = j xor bit
        bit = bit shr 1
      }
      j = j xor bit
      if (i < j) {
        var tmp = real[i]; real[i] = real[j]; real[j] = tmp
        tmp = imag[i]; imag[i] = imag[j]; imag[j] = tmp
      }
    }

    var len = 2
    while (len <= n) {
      // The negative angle makes this the forward transform; each pass merges spectra of length
      // len/2 into length len.
      val ang = -2.0 * Math.PI / len
      val wlenCos = cos(ang)
      val wlenSin = sin(ang)
      var i = 0
      while (i < n) {
        var wCos = 1.0
        var wSin = 0.0
        for (k in 0 until len / 2) {
          val uReal = real[i + k]
          val uImag = imag[i + k]
          val vReal = real[i + k + len / 2] * wCos - imag[i + k + len / 2] * wSin
          val vImag = real[i + k + len / 2] * wSin + imag[i + k + len / 2] * wCos

          real[i + k] = uReal + vReal
          imag[i + k] = uImag + vImag
          real[i + k + len / 2] = uReal - vReal
          imag[i + k + len / 2] = uImag - vImag

          // Advances the twiddle by multiplying with the unit rotation for ang, instead of calling
          // cos and sin for each k.
          val nextWCos = wCos * wlenCos - wSin * wlenSin
          val nextWSin = wCos * wlenSin + wSin * wlenCos
          wCos = nextWCos
          wSin = nextWSin
        }
        i += len
      }
      len = len shl 1
    }
  }

  private fun readLoop() {
    val recorder = audioRecord ?: return
    // bufferSize is in bytes at two per sample, so 4096 bytes give 2048 shorts; never fewer than
    // FFT_SIZE.
    val buffer = ShortArray(max(FFT_SIZE, currentBufferSize / 2))
    // Starting at 0 makes the first successful read send an event at once.
    var lastSent = 0L

    while (running) {
      try {
        val read = recorder.read(buffer, 0, buffer.size)
        // Zero or an error code pauses the loop for 20 ms, then it retries while still running.
        if (read <= 0) {
          Thread.sleep(20)
          continue
        }

        // Czasowe metryki (stare)
        var sumSq = 0.0
        var peak = 0
        for (i in 0 until read) {
          val s = buffer[i].toInt()
          // -32768 gives 32768, so the normalized peak can reach 1.0.
          val a = if (s < 0) -s else s
          if (a > peak) peak = a
          val n = s / 32768.0
          sumSq += n * n
        }
        val rms = sqrt(sumSq / read)
        // Silence gives 20 * log10(1e-9) = -180 dB.
        val db = 20.0 * (ln(rms + 1e-9) / ln(10.0))
        val peakNorm = peak / 32768.0

        // FFT
        pushFftSamples(buffer, read)

        val now = System.currentTimeMillis()
        // Skipped reads still feed the FFT window, so each event's spectrum covers the latest 1024
        // samples.
        if (now - lastSent < UPDATE_EVERY_MS) continue
        lastSent = now

        val fft = computeFftMetrics()

        sendStreamEvent(
          JSONObject().apply {
            put("type", "level")
            put("source", sourceName(currentSource))
            put("sourceId", currentSource)
            put("sampleRate", currentSampleRate)

            // stare metryki
            put("rms", rms)
            put("db", db)
            put("peak", peakNorm)

            // FFT metryki
            put("totalDbFft", fft.totalDbFft)      // "hałas"
            put("voiceDbFft", fft.voiceDbFft)      // pasmo głosu
            put("voiceRatioFft", fft.voiceRatioFft)
          },
          keep = true
        )
      } catch (_: Throwable) {
        // Any exception, including an interrupt during the sleep, ends the worker without sending
        // an event.
        break
      }
    }
  }

  private data class OpenedRecorder(
    val record: AudioRecord,
    val source: Int,
    val sampleRate: Int,
    val bufferSize: Int
  )

  /**
   * Returns the first pair that initializes, starts and delivers data, still recording; the caller
   * then owns it and must stop and release it.
   */
  private fun openBestRecorder(): OpenedRecorder? {
    val sources = mutableListOf<Int>()
    /**
     * VOICE_PERFORMANCE exists only from API 29; distinct() below drops repeated ids.
     */
    if (Build.VERSION.SDK_INT >= 29) sources += MediaRecorder.AudioSource.VOICE_PERFORMANCE
    sources += MediaRecorder.AudioSource.UNPROCESSED
    sources += MediaRecorder.AudioSource.VOICE_RECOGNITION
    sources += MediaRecorder.AudioSource.VOICE_COMMUNICATION
    sources += MediaRecorder.AudioSource.MIC
    sources += MediaRecorder.AudioSource.DEFAULT

    /**
     * For each source the rates are tried in this order, so 16000 Hz wins whenever it works.
     */
    val sampleRates = intArrayOf(16000, 32000, 44100, 48000, 8000)

    for (source in sources.distinct()) {
      for (sr in sampleRates) {
        val minBuf = AudioRecord.getMinBufferSize(
          sr,
          AudioFormat.CHANNEL_IN_MONO,
          AudioFormat.ENCODING_PCM_16BIT
        )
        if (minBuf <= 0) continue

        // Twice the minimum gives headroom against overruns, with a floor of 4096 bytes.
        val bufSize = max(minBuf * 2, 4096)
        val record = try {
          AudioRecord(
            source,
            sr,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            bufSize
          )
        } catch (_: Throwable) {
          null
        } ?: continue

        // A failed setup can still yield an object; its state shows this, and it must be released.
        if (record.state != AudioRecord.STATE_INITIALIZED) {
          try { record.release() } catch (_: Throwable) {}
          continue
        }

        try {
          record.startRecording()
        } catch (_: Throwable) {
          try { record.release() } catch (_: Throwable) {}
          continue
        }

        if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
          try { record.release() } catch (_: Throwable) {}
          continue
        }

        // Three test reads; the source counts as working if any of them returns data
        val probe = ShortArray(256)
        var okRead = false
        for (k in 0 until 3) {
          val n = try { record.read(probe, 0, probe.size) } catch (_: Throwable) { -1 }
          if (n > 0) {
            okRead = true
          }
        }

        if (!okRead) {
          // Each rejected recorder is released before the next pair, so only the returned one
          // stays open.
          try { record.stop() } catch (_: Throwable) {}
          try { record.release() } catch (_: Throwable) {}
          continue
        }

        return OpenedRecorder(record, source, sr, bufSize)
      }
    }

    return null
  }

  @Synchronized
  private fun stopInternal(notifyStream: Boolean) {
    // The stream callback is cleared under the same lock as sendStreamEvent, so any event the
    // worker still sends is dropped instead of following "stopped".
    val cb = streamCallback
    streamCallback = null
    running = false

    // The interrupt wakes a worker sleeping after an empty read; the loop itself ends because
    // running is false.
    try { workerThread?.interrupt() } catch (_: Throwable) {}
    workerThread = null

    try { audioRecord?.stop() } catch (_: Throwable) {}
    try { audioRecord?.release() } catch (_: Throwable) {}
    audioRecord = null
    // Reset so the next capture doesn't compute a spectrum from the previous recorder's samples.
    fftFill = 0

    if (notifyStream && cb != null) {
      val res = PluginResult(
        PluginResult.Status.OK,
        JSONObject().apply { put("type", "stopped") }
      )
      // keepCallback false closes the JavaScript stream callback with this final event.
      res.keepCallback = false
      cb.sendPluginResult(res)
    }
  }

  @Synchronized
  private fun sendStreamEvent(json: JSONObject, keep: Boolean) {
    val cb = streamCallback ?: return
    val res = PluginResult(PluginResult.Status.OK, json)
    // With keep true, the callback stays open for further results.
    res.keepCallback = keep
    cb.sendPluginResult(res)
  }

  private fun buildDevicesJson(): JSONArray {
    val arr = JSONArray()
    val am = cordova.activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    val inputs = am.getDevices(AudioManager.GET_DEVICES_INPUTS)
    for (d in inputs) {
      arr.put(
        JSONObject().apply {
          put("id", d.id)
          put("type", d.type)
          put("typeName", deviceTypeName(d))
          // A null productName becomes an empty string.
          put("productName", d.productName?.toString() ?: "")
          put("isSource", d.isSource)
        }
      )
    }

    return arr
  }

  private fun deviceTypeName(device: AudioDeviceInfo): String {
    return when (device.type) {
      AudioDeviceInfo.TYPE_BUILTIN_MIC -> "BUILTIN_MIC"
      AudioDeviceInfo.TYPE_WIRED_HEADSET -> "WIRED_HEADSET"
      AudioDeviceInfo.TYPE_USB_DEVICE -> "USB_DEVICE"
      AudioDeviceInfo.TYPE_USB_HEADSET -> "USB_HEADSET"
      AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "BLUETOOTH_SCO"
      AudioDeviceInfo.TYPE_HDMI -> "HDMI"
      else -> {
        // The SDK check limits TYPE_BLE_HEADSET to API 31 and up; any other type becomes "TYPE_"
        // plus its number.
        if (Build.VERSION.SDK_INT >= 31 && device.type == AudioDeviceInfo.TYPE_BLE_HEADSET) "BLE_HEADSET"
        else "TYPE_${device.type}"
      }
    }
  }

  /**
   * Unknown ids map to names such as "SOURCE_99".
   */
  private fun sourceName(source: Int): String {
    return when (source) {
      MediaRecorder.AudioSource.DEFAULT -> "DEFAULT"
      MediaRecorder.AudioSource.MIC -> "MIC"
      MediaRecorder.AudioSource.VOICE_RECOGNITION -> "VOICE_RECOGNITION"
      MediaRecorder.AudioSource.VOICE_COMMUNICATION -> "VOICE_COMMUNICATION"
      MediaRecorder.AudioSource.UNPROCESSED -> "UNPROCESSED"
      MediaRecorder.AudioSource.VOICE_PERFORMANCE -> "VOICE_PERFORMANCE"
      else -> "SOURCE_$source"
    }
  }

  override fun onReset() {
    // Sends no "stopped" event, so a running stream callback simply receives nothing more.
    stopInternal(notifyStream = false)
    super.onReset()
  }

  override fun onDestroy() {
    stopInternal(notifyStream = false)
    super.onDestroy()
  }
}
