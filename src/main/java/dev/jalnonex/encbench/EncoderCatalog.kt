/*
 * Lists the device's real video encoders from MediaCodecList and reports them either as sorted
 * EncoderInfo entries or as a JSON capability dump. encoderInfos drops decoders and aliases, and
 * videoTypes keeps only the types found in MIMES, so list and dump both walk the same
 * encoder-by-MIME pairs. describe builds one JSON object per pair and takes its QP details from
 * QpControl. Ranges go through range and num, so non-finite doubles become strings. Nothing is
 * cached: each call builds a fresh MediaCodecList.
 */
package dev.jalnonex.encbench

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.util.Range
import org.json.JSONArray
import org.json.JSONObject

object EncoderCatalog {

    /** MIME types we enumerate, in display order. */
    val MIMES = listOf(
        MediaFormat.MIMETYPE_VIDEO_AVC,          // H.264
        MediaFormat.MIMETYPE_VIDEO_HEVC,         // H.265
        MediaFormat.MIMETYPE_VIDEO_AV1,          // AV1
        MediaFormat.MIMETYPE_VIDEO_VP9,
        MediaFormat.MIMETYPE_VIDEO_VP8,
    )

    /**
     * Any MIME not listed here falls back to the raw MIME string, and EncoderInfo.codec relies on
     * this too.
     */
    fun codecLabel(mime: String) = when (mime) {
        MediaFormat.MIMETYPE_VIDEO_AVC -> "H.264"
        MediaFormat.MIMETYPE_VIDEO_HEVC -> "H.265"
        MediaFormat.MIMETYPE_VIDEO_AV1 -> "AV1"
        MediaFormat.MIMETYPE_VIDEO_VP9 -> "VP9"
        MediaFormat.MIMETYPE_VIDEO_VP8 -> "VP8"
        else -> mime
    }

    /** Real (non-alias) encoders only. */
    private fun encoderInfos(): List<MediaCodecInfo> =
        MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos.filter { it.isEncoder && !it.isAlias }

    /**
     * Types are lowercased before matching because the MIMES constants are lowercase strings; any
     * type outside MIMES is dropped.
     */
    private fun videoTypes(ci: MediaCodecInfo): List<String> =
        ci.supportedTypes.map { it.lowercase() }.filter { it in MIMES }

    /** Flat list of (encoder, mime) entries, sorted by codec, HW first, then by name. */
    fun list(): List<EncoderInfo> {
        // An encoder that supports several MIMES yields one entry per MIME. The sort puts hardware
        // first because false sorts before true; for example, a hardware AVC encoder precedes a
        // software one, and both precede any HEVC entry.
        return encoderInfos().flatMap { ci ->
            videoTypes(ci).map { mime ->
                EncoderInfo(
                    name = ci.name,
                    mime = mime,
                    hardware = ci.isHardwareAccelerated,
                    softwareOnly = ci.isSoftwareOnly,
                    vendor = ci.isVendor,
                )
            }
        }.sortedWith(
            compareBy({ MIMES.indexOf(it.mime) }, { !it.hardware }, { it.name })
        )
    }

    /**
     * Matches by name only and returns null when no encoder has that name; unlike describe,
     * exceptions from getCapabilitiesForType reach the caller.
     */
    fun capabilities(name: String, mime: String): MediaCodecInfo.CodecCapabilities? =
        encoderInfos().firstOrNull { it.name == name }?.getCapabilitiesForType(mime)

    /** Full capability dump of every codec. */
    fun dump(): JSONArray {
        val arr = JSONArray()
        // Entries stay in MediaCodecList order, without list()'s sorting.
        for (ci in encoderInfos()) for (mime in videoTypes(ci)) {
            arr.put(describe(ci, mime))
        }
        return arr
    }

    private fun describe(ci: MediaCodecInfo, mime: String): JSONObject {
        val j = JSONObject()
        j.put("name", ci.name)
        j.put("canonical_name", ci.canonicalName)
        j.put("mime", mime)
        j.put("codec", codecLabel(mime))
        j.put("hardware", ci.isHardwareAccelerated)
        j.put("software_only", ci.isSoftwareOnly)
        j.put("vendor", ci.isVendor)
        // If this fails, the object keeps only the identity fields plus "error", and every
        // capability key below is left out.
        val caps = try {
            ci.getCapabilitiesForType(mime)
        } catch (e: Exception) {
            j.put("error", e.toString())
            return j
        }
        j.put("max_instances", caps.maxSupportedInstances)
        j.put("color_formats", JSONArray(caps.colorFormats.toList()))
        j.put("profile_levels", JSONArray(caps.profileLevels.map {
            JSONObject().put("profile", it.profile).put("level", it.level)
        }))
        val feats = JSONObject()
        for (f in FEATURES) feats.put(f, caps.isFeatureSupported(f))
        j.put("features", feats)
        j.put("vendor_parameters", JSONArray(QpControl.vendorParameters(ci.name)))
        // JSONObject.NULL keeps the key present, because putting a plain null would remove it.
        j.put("qp_control", QpControl.method(ci.name, caps) ?: JSONObject.NULL)

        // When there are no video capabilities, all size, rate and alignment keys are omitted.
        caps.videoCapabilities?.let { vc ->
            j.put("bitrate_range", range(vc.bitrateRange))
            j.put("widths", range(vc.supportedWidths))
            j.put("heights", range(vc.supportedHeights))
            j.put("width_alignment", vc.widthAlignment)
            j.put("height_alignment", vc.heightAlignment)
            j.put("frame_rates", range(vc.supportedFrameRates))
            // A null performance-point list is written as an empty array rather than left out.
            j.put("performance_points", JSONArray(
                vc.supportedPerformancePoints?.map { it.toString() } ?: emptyList<String>()))
            // Probe a few standard sizes: does the size itself fit, and at 30/60 fps?
            j.put("sizes", JSONArray(STD_SIZES.map { (w, h) ->
                JSONObject().apply {
                    put("w", w); put("h", h)
                    put("supported", vc.isSizeSupported(w, h))
                    put("ok_30", vc.areSizeAndRateSupported(w, h, 30.0))
                    put("ok_60", vc.areSizeAndRateSupported(w, h, 60.0))
                    // If this throws or returns null, "achievable_fps" is simply left out of that
                    // size's entry.
                    val ach: Range<Double>? = try {
                        vc.getAchievableFrameRatesFor(w, h)
                    } catch (_: Exception) {
                        null
                    }
                    if (ach != null) {
                        put("achievable_fps", range(ach))
                    }
                }
            }))
        }
        // Without encoder capabilities, the complexity, quality and bitrate-mode keys are all
        // absent.
        caps.encoderCapabilities?.let { ec ->
            j.put("complexity_range", range(ec.complexityRange))
            j.put("quality_range", range(ec.qualityRange))
            // Only the modes in BITRATE_MODES that the encoder accepts are listed, each by its
            // bitrateModeName.
            j.put("bitrate_modes", JSONArray(BITRATE_MODES.filter { ec.isBitrateModeSupported(it) }
                .map { bitrateModeName(it) }))
        }
        return j
    }

    /**
     * Width-by-height pairs from 720p to 2160p, probed for every encoder in describe.
     */
    private val STD_SIZES = listOf(1280 to 720, 1920 to 1080, 2560 to 1440, 3840 to 2160)
    /**
     * Each feature is written under "features" as a true or false flag.
     */
    private val FEATURES = listOf(
        MediaCodecInfo.CodecCapabilities.FEATURE_IntraRefresh,
        MediaCodecInfo.CodecCapabilities.FEATURE_QpBounds,
        MediaCodecInfo.CodecCapabilities.FEATURE_EncodingStatistics,
        MediaCodecInfo.CodecCapabilities.FEATURE_HdrEditing,
        MediaCodecInfo.CodecCapabilities.FEATURE_MultipleFrames,
        MediaCodecInfo.CodecCapabilities.FEATURE_DynamicColorAspects,
        MediaCodecInfo.CodecCapabilities.FEATURE_Roi,
    )

    val BITRATE_MODES = buildList {
        add(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ)
        add(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)
        add(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR)
        // CBR_FD is added only on API level S and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) add(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR_FD)
    }

    /**
     * A value that is no BITRATE_MODE_* constant becomes e.g. "mode7".
     */
    fun bitrateModeName(mode: Int) = when (mode) {
        MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ -> "CQ"
        MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR -> "VBR"
        MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR -> "CBR"
        MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR_FD -> "CBR_FD"
        else -> "mode$mode"
    }

    /**
     * Produces a two-element array of lower and upper bounds; for example, a bitrate range of 1 to
     * 40000000 becomes [1,40000000].
     */
    private fun <T : Comparable<T>> range(r: Range<T>): JSONArray =
        JSONArray().put(num(r.lower)).put(num(r.upper))

    // JSON can't hold Infinity/NaN; stringify those.
    private fun num(v: Any): Any = when (v) {
        is Double -> if (v.isFinite()) v else v.toString()
        else -> v
    }
}
