// Stand-in for the phone as the app sees it: the codec list (MediaCodecList with each codec's
// capabilities and vendor parameters) and the battery (the sticky ACTION_BATTERY_CHANGED intent and
// BatteryManager's properties). The codecs behind the names are StandInCodec. Per codec type:
//  - c2.android.<id>.encoder: software only, up to 1080p60, VBR and CBR, no QP bounds, no encoding
//    statistics; the H.264 one has vendor parameters for QP bounds (vendor.c2-avc-sw.qp-*-min/max).
//  - c2.vendor.<id>.encoder: hardware vendor codec, up to 4096x2304 and 3840x2160@60, VBR, CBR and
//    CQ (quality 0-100), FEATURE_QpBounds and FEATURE_EncodingStatistics.
//  - with AV1: c2.android.av1.decoder (software) and c2.vendor.av1.decoder (hardware), which decode
//    PackedClip samples.
// While encoders run the battery current rises, and the battery warms up with each second encoded
// (software encoders more than hardware ones), cooling again over minutes.
package dev.jalnonex.encbench.stubs

import android.content.Context
import android.content.Intent
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel as PL
import android.media.MediaFormat
import android.os.BatteryManager
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.exp
import kotlin.math.roundToInt
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder
import org.robolectric.shadows.ShadowBatteryManager
import org.robolectric.shadows.ShadowMediaCodecList

object StandInDevice {
    val MIMES = listOf(
        MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_VIDEO_HEVC,
        MediaFormat.MIMETYPE_VIDEO_AV1, MediaFormat.MIMETYPE_VIDEO_VP9,
    )
    private val IDS = mapOf(MIMES[0] to "avc", MIMES[1] to "hevc", MIMES[2] to "av1", MIMES[3] to "vp9")

    internal class Spec(val name: String, val mime: String, val encoder: Boolean, val hardware: Boolean,
                        val vendorParameters: List<String> = emptyList())

    private val specs = ConcurrentHashMap<String, Spec>()
    private val refusals = ConcurrentHashMap<String, Set<String>>()
    internal fun spec(name: String): Spec? = specs[name]
    internal fun refused(name: String): Set<String> = refusals[name].orEmpty()

    /**
     * Makes encoder [name] refuse configure() (CodecException) when the format has any of [keys], as
     * some encoders refuse e.g. KEY_PREPEND_HEADER_TO_SYNC_FRAMES. Lasts until the next install().
     */
    fun refuse(name: String, vararg keys: String) { refusals[name] = refused(name) + keys }

    private val bFrameEncoders = ConcurrentHashMap.newKeySet<String>()
    internal fun bFrames(name: String): Boolean = name in bFrameEncoders

    /**
     * Makes encoder [name] code B-frames unless the format asks for "max-bframes" 0: each non-key
     * frame after a frame handed out waits for the next frame, which is handed out first (output
     * order differs from pts order). Lasts until the next install().
     */
    fun useBFrames(name: String) { bFrameEncoders.add(name) }

    /** Replaces the codec list with the stand-in codecs for [mimes] and sets up the battery. */
    fun install(
        ctx: Context,
        mimes: List<String> = MIMES,
        hardware: Boolean = true,
        software: Boolean = true,
    ) {
        ShadowMediaCodecList.reset()
        specs.clear()
        refusals.clear()
        bFrameEncoders.clear()
        fun add(s: Spec) {
            specs[s.name] = s
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(s.name).setIsEncoder(s.encoder)
                .setIsVendor(s.hardware).setIsHardwareAccelerated(s.hardware).setIsSoftwareOnly(!s.hardware)
                .setCapabilities(capabilities(s)).build())
        }
        for (mime in mimes) {
            val id = requireNotNull(IDS[mime]) { "no stand-in codec for $mime" }
            if (hardware) add(Spec("c2.vendor.$id.encoder", mime, encoder = true, hardware = true))
            if (software) add(Spec("c2.android.$id.encoder", mime, encoder = true, hardware = false,
                vendorParameters = if (id != "avc") emptyList() else
                    listOf("qp-i-min", "qp-i-max", "qp-p-min", "qp-p-max", "qp-offset", "gop-size")
                        .map { "vendor.c2-avc-sw.$it" }))
        }
        if (MediaFormat.MIMETYPE_VIDEO_AV1 in mimes) {
            if (hardware) add(Spec("c2.vendor.av1.decoder", MediaFormat.MIMETYPE_VIDEO_AV1, encoder = false, hardware = true))
            if (software) add(Spec("c2.android.av1.decoder", MediaFormat.MIMETYPE_VIDEO_AV1, encoder = false, hardware = false))
        }
        installBattery(ctx)
    }

    private fun capabilities(s: Spec): CodecCapabilities {
        val hw = s.hardware
        val f = MediaFormat().apply {
            setString(MediaFormat.KEY_MIME, s.mime)
            setString("size-range", if (hw) "64x64-4096x2304" else "2x2-2048x2048")
            setString("alignment", "2x2")
            setString("block-size", "16x16")
            // 16x16 blocks: 4096x2304 = 36864, 3840x2160@60 = 1944000/s; 1920x1088 = 8160, at 60 fps 489600/s.
            setString("block-count-range", if (hw) "1-36864" else "1-8160")
            setString("blocks-per-second-range", if (hw) "1-2073600" else "1-489600")
            setString("bitrate-range", if (hw) "1-200000000" else "1-40000000")
            setString("frame-rate-range", if (hw) "1-240" else "1-120")
            setString("measured-frame-rate-1280x720-range", if (hw) "240-300" else "90-120")
            setString("measured-frame-rate-1920x1080-range", if (hw) "120-150" else "40-60")
            if (hw) setString("measured-frame-rate-3840x2160-range", "60-75")
            setString(if (hw) "performance-point-3840x2160-range" else "performance-point-1920x1080-range", "60-60")
            if (s.encoder) {
                setString("feature-bitrate-modes", if (hw) "VBR,CBR,CQ" else "VBR,CBR")
                setString("quality-range", if (hw) "0-100" else "0-0")
                setString("complexity-range", if (hw) "0-0" else "0-10")
                if (hw) {
                    setFeatureEnabled(CodecCapabilities.FEATURE_QpBounds, true)
                    setFeatureEnabled(CodecCapabilities.FEATURE_EncodingStatistics, true)
                }
            }
        }
        fun pl(profile: Int, level: Int) = PL().also { it.profile = profile; it.level = level }
        val levels = when (s.mime) {
            MediaFormat.MIMETYPE_VIDEO_AVC -> listOf(PL.AVCProfileBaseline, PL.AVCProfileMain, PL.AVCProfileHigh)
                .map { pl(it, if (hw) PL.AVCLevel52 else PL.AVCLevel42) }
            MediaFormat.MIMETYPE_VIDEO_HEVC -> listOf(pl(PL.HEVCProfileMain, if (hw) PL.HEVCMainTierLevel52 else PL.HEVCMainTierLevel41))
            MediaFormat.MIMETYPE_VIDEO_AV1 -> listOf(pl(PL.AV1ProfileMain8, if (hw) PL.AV1Level52 else PL.AV1Level41))
            else -> listOf(pl(PL.VP9Profile0, if (hw) PL.VP9Level52 else PL.VP9Level41))
        }
        return CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(f).setIsEncoder(s.encoder).setProfileLevels(levels.toTypedArray())
            .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible,
                if (hw) CodecCapabilities.COLOR_FormatYUV420SemiPlanar else CodecCapabilities.COLOR_FormatYUV420Planar))
            .build()
    }

    // --- battery ------------------------------------------------------------------------------

    private const val IDLE_UA = -180_000L
    private var app: Context? = null
    private var battery: ShadowBatteryManager? = null
    private var heat = 0.0
    private var heatAt = 0L
    private var busyUa = 0L

    private fun installBattery(ctx: Context): Unit = synchronized(this) {
        app = ctx.applicationContext
        heat = 0.0; heatAt = System.nanoTime(); busyUa = 0
        battery = shadowOf(ctx.getSystemService(BatteryManager::class.java)).apply {
            // Capacity, status and charge counter are set once here and never change afterwards,
            // unlike a real BatteryManager, whose values follow the battery as it drains or
            // charges.
            setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 78)
            setIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
            setLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, IDLE_UA)
            setLongProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 3_900_000)
        }
        broadcast(ctx)
    }

    /** An encoder started (or stopped) taking frames: the battery current follows. */
    internal fun encoderBusy(hardware: Boolean, busy: Boolean): Unit = synchronized(this) {
        if (current() == null) return
        busyUa += (if (hardware) 120_000L else 380_000L) * (if (busy) 1 else -1)
        // The current is in microamperes and moves only with the encoder load: one busy hardware
        // encoder gives -180000 - 120000 = -300000, one busy software encoder -560000, while a
        // real device's reading also varies with everything else drawing power.
        battery?.setLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, IDLE_UA - busyUa)
    }

    /** An encoder worked for [seconds]: the battery warms up, and the new state is broadcast. */
    internal fun encoderWorked(hardware: Boolean, seconds: Double): Unit = synchronized(this) {
        val ctx = current() ?: return
        val now = System.nanoTime()
        // Only encoding warms this battery. Heat decays with a 300-second time constant, since
        // nanoseconds are divided by 300e9, and each encoded second adds 0.03 on hardware or 0.12
        // on software, so 10 software seconds from cold give 1.2.
        heat = heat * exp(-(now - heatAt) / 300e9) + seconds * (if (hardware) 0.03 else 0.12)
        heatAt = now
        broadcast(ctx)
    }

    /** The context of the running test, if install() was called in it. */
    private fun current(): Context? = app?.takeIf { RuntimeEnvironment.getApplication() === it }

    @Suppress("DEPRECATION")
    private fun broadcast(ctx: Context) {
        ctx.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).apply {
            putExtra(BatteryManager.EXTRA_PRESENT, true)
            putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
            putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
            putExtra(BatteryManager.EXTRA_LEVEL, 78)
            putExtra(BatteryManager.EXTRA_SCALE, 100)
            putExtra(BatteryManager.EXTRA_PLUGGED, 0)
            putExtra(BatteryManager.EXTRA_VOLTAGE, 3_920)
            // The temperature is in tenths of a degree Celsius, ranging from 312 at rest up to 432
            // at most: a heat of 1.2 gives 312 + 12 = 324, which is 32.4 °C. The level stays at 78
            // of 100, the voltage at 3920 mV and the status at discharging whatever the load,
            // whereas a real battery broadcast tracks these values.
            putExtra(BatteryManager.EXTRA_TEMPERATURE, (312 + 10 * heat.coerceAtMost(12.0)).roundToInt())
            putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion")
        })
    }
}
