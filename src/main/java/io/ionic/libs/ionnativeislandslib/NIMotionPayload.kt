/*
 * Checks and converts a JSON motion payload. validate walks every motion and returns the ids it
 * accepted together with the first error message, or null; pathError and originsError then check a
 * motion path and its origin rows against those ids. parse, path, origins and the private builders
 * read the same JSON with throwing getters, so input that validate would reject can raise a
 * JSONException there. Each private check returns a message fragment that its caller prefixes with
 * the motion, animation or keyframe position.
 */
package io.ionic.libs.ionnativeislandslib

import org.json.JSONArray
import org.json.JSONObject

internal object NIMotionPayload {
  /**
   * A missing direction reads as null, which is not in this set, so the key is required.
   */
  private val directions = setOf("normal", "reverse", "alternate", "alternate-reverse")
  /**
   * Likewise a missing jump fails, so every steps easing must name one of these.
   */
  private val jumps = setOf("start", "end", "none", "both")

  /**
   * A null payload means no motions and no error; on failure the ids accepted before the bad
   * motion are still returned.
   */
  fun validate(value: Any?): Pair<Set<String>, String?> {
    if (value == null) return emptySet<String>() to null
    val motions = value as? JSONArray ?: return emptySet<String>() to "motions must be an array"
    val ids = mutableSetOf<String>()
    for (index in 0 until motions.length()) {
      val motion = motions.optJSONObject(index) ?: return ids to "motion $index must be an object"
      val id = motion.opt("id") as? String
      if (id == null || !validIdentifier(id)) return ids to "motion $index has an invalid id"
      // add returns false for an id already seen, which catches duplicates.
      if (!ids.add(id)) return ids to "duplicate motion id '$id'"
      val animations = motion.opt("animations") as? JSONArray
        ?: return ids to "motion '$id' animations must be an array"
      // Drag is checked before the count test so that a drag-only motion may have an empty
      // animations array.
      if (motion.has("drag")) {
        dragError(motion.opt("drag"))?.let { return ids to "motion '$id' $it" }
      }
      if ((animations.length() == 0) && !motion.has("drag")) {
        return ids to "motion '$id' has an invalid number of animations"
      }
      // Tracked per motion, so each channel may appear at most once within one motion.
      val channels = mutableSetOf<String>()
      for (animationIndex in 0 until animations.length()) {
        val animation = animations.optJSONObject(animationIndex)
          ?: return ids to "motion '$id' animation $animationIndex must be an object"
        animationError(animation, channels)?.let {
          return ids to "motion '$id' animation $animationIndex $it"
        }
      }
    }
    return ids to null
  }

  private fun animationError(animation: JSONObject, channels: MutableSet<String>): String? {
    val channel = animation.opt("channel") as? String
      ?: return "has an invalid channel"
    if (channel != "translate" && channel != "opacity" && channel != "scale") {
      return "has an invalid channel"
    }
    if (!channels.add(channel)) return "repeats a channel"
    val frames = animation.opt("keyframes") as? JSONArray
      ?: return "keyframes must be an array"
    // Two frames are the minimum that can satisfy both the 0 start and the 1 end rule below.
    if (frames.length() < 2) return "has an invalid number of keyframes"
    var previous = 0.0
    for (frameIndex in 0 until frames.length()) {
      val frame = frames.optJSONObject(frameIndex) ?: return "keyframe $frameIndex must be an object"
      val offset = finiteNumber(frame.opt("offset")) ?: return "keyframe $frameIndex has an invalid offset"
      // Equal offsets are allowed: 0, 0.5, 0.5, 1 passes, while 0, 0.6, 0.4, 1 fails at keyframe
      // 2.
      if (offset < previous || offset > 1.0) return "keyframe offsets must ascend within 0 to 1"
      if ((frameIndex == 0 && offset != 0.0) || (frameIndex == frames.length() - 1 && offset != 1.0)) {
        return "keyframes must span 0 to 1"
      }
      previous = offset
      val numbers = frame.opt("value") as? JSONArray ?: return "keyframe $frameIndex value must be an array"
      // Opacity takes one number; translate and scale take two.
      val expected = if (channel == "opacity") 1 else 2
      if (numbers.length() != expected) return "keyframe $frameIndex has an invalid value"
      for (valueIndex in 0 until expected) {
        val number = finiteNumber(numbers.opt(valueIndex)) ?: return "keyframe $frameIndex has an invalid value"
        // Translate accepts any finite number, scale any non-negative one, and opacity only 0 to
        // 1.
        val valid = if (channel == "translate") true else if (channel == "scale") number >= 0.0 else number in 0.0..1.0
        if (!valid) return "keyframe $frameIndex has an invalid value"
      }
      if (frame.has("easing")) easingError(frame.opt("easing"))?.let { return "keyframe $frameIndex $it" }
    }
    if (animation.has("easing")) easingError(animation.opt("easing"))?.let { return it }
    // These three only need to be finite; negative values pass.
    for (key in listOf("startTime", "sampledTime", "delay")) {
      finiteNumber(animation.opt(key)) ?: return "has an invalid $key"
    }
    val duration = finiteNumber(animation.opt("duration")) ?: return "has an invalid duration"
    if (duration <= 0.0) return "has an invalid duration"
    val iterations = animation.opt("iterations")
    // An explicit JSON null passes here and parse turns it into infinite repetition; any other
    // value must be a finite number of at least 0.
    if (iterations != JSONObject.NULL && (finiteNumber(iterations) ?: return "has an invalid iterations") < 0.0) {
      return "has an invalid iterations"
    }
    val iterationStart = finiteNumber(animation.opt("iterationStart")) ?: return "has an invalid iterationStart"
    if (iterationStart < 0.0) return "has an invalid iterationStart"
    val playbackRate = finiteNumber(animation.opt("playbackRate")) ?: return "has an invalid playbackRate"
    // Negative rates pass; only zero is rejected.
    if (playbackRate == 0.0) return "has an invalid playbackRate"
    if (animation.opt("direction") !in directions) return "has an invalid direction"
    if (animation.has("timeline")) timelineError(animation.opt("timeline"))?.let { return it }
    return null
  }

  /**
   * The drag axis must be "x" or "y", and the point must be exactly two finite numbers.
   */
  private fun dragError(value: Any?): String? {
    val drag = value as? JSONObject ?: return "drag must be an object"
    if (drag.opt("axis") != "x" && drag.opt("axis") != "y") return "has an invalid drag axis"
    val at = drag.opt("at") as? JSONArray
    if (at == null || at.length() != 2 || (0 until 2).any { finiteNumber(at.opt(it)) == null }) {
      return "has an invalid drag point"
    }
    return null
  }

  /**
   * The scroller is optional, but when present it must be a valid identifier; end must be strictly
   * greater than start, so start 0 with end 0 fails.
   */
  private fun timelineError(value: Any?): String? {
    val timeline = value as? JSONObject ?: return "timeline must be an object"
    if (timeline.has("scroller")) {
      val scroller = timeline.opt("scroller") as? String
      if (scroller == null || !validIdentifier(scroller)) return "has an invalid timeline scroller"
    }
    if (timeline.opt("axis") != "x" && timeline.opt("axis") != "y") return "has an invalid timeline axis"
    val start = finiteNumber(timeline.opt("start"))
    val end = finiteNumber(timeline.opt("end"))
    if (start == null || end == null || end <= start) return "has an invalid timeline range"
    return null
  }

  private fun easingError(value: Any?): String? {
    val easing = value as? JSONObject ?: return "easing must be an object"
    // Bezier and points count only when they are arrays, while steps counts as any present value;
    // for example, a non-array bezier beside a steps entry counts as one function.
    val functions = listOfNotNull(easing.opt("bezier") as? JSONArray, easing.opt("steps"), easing.opt("points") as? JSONArray)
    if (functions.size != 1) return "easing must name exactly one function"
    (easing.opt("bezier") as? JSONArray)?.let { bezier ->
      if (bezier.length() != 4) return "has an invalid cubic Bézier"
      val numbers = (0 until 4).map { finiteNumber(bezier.opt(it)) ?: return "has an invalid cubic Bézier" }
      // The first and third numbers must lie in 0 to 1; the second and fourth may be any finite
      // value.
      if (numbers[0] !in 0.0..1.0 || numbers[2] !in 0.0..1.0) return "has an invalid cubic Bézier"
    }
    easing.opt("steps")?.let { steps ->
      val count = finiteNumber(steps)
      val jump = easing.opt("jump") as? String
      // The count must be a whole number of at least 1: 2.5 fails because 2.5 % 1 is 0.5.
      if (count == null || count % 1.0 != 0.0 || count < 1.0 || jump !in jumps) return "has invalid steps"
      // With no jump at either end, a single step could not move, so at least two are required.
      if (jump == "none" && count < 2.0) return "has invalid steps"
    }
    (easing.opt("points") as? JSONArray)?.let { stops ->
      if (stops.length() % 2 != 0 || stops.length() < 4) return "has invalid linear stops"
      // Only inputs at even indices must not decrease; outputs only need to be finite. For
      // example, 0,0, 0.5,1, 0.4,1 fails at index 4.
      var input = Double.NEGATIVE_INFINITY
      for (index in 0 until stops.length()) {
        val value = finiteNumber(stops.opt(index)) ?: return "has invalid linear stops"
        if (index % 2 != 0) continue
        if (value < input) return "has invalid linear stops"
        input = value
      }
    }
    return null
  }

  /**
   * Every entry must be a known motion id and may appear only once; a null path passes, and label
   * prefixes each message.
   */
  fun pathError(value: Any?, ids: Set<String>, label: String): String? {
    if (value == null) return null
    val path = value as? JSONArray ?: return "$label motionPath must be an array"
    val seen = mutableSetOf<String>()
    for (index in 0 until path.length()) {
      val id = path.opt(index) as? String
        ?: return "$label motionPath entry $index has an invalid id"
      if (id !in ids) return "$label motionPath references unknown motion '$id'"
      if (!seen.add(id)) return "$label motionPath repeats motion '$id'"
    }
    return null
  }

  /**
   * pathLength comes from the caller, so there must be one origin row per path entry, each with
   * two finite numbers.
   */
  fun originsError(value: Any?, pathLength: Int, label: String): String? {
    if (value == null) return null
    val rows = value as? JSONArray ?: return "$label motionOrigins must be an array"
    if (rows.length() != pathLength) return "$label motionOrigins must match its motionPath"
    for (index in 0 until rows.length()) {
      val row = rows.opt(index) as? JSONArray
      if (row == null || row.length() != 2 || (0 until 2).any { finiteNumber(row.opt(it)) == null }) {
        return "$label motionOrigins entry $index is invalid"
      }
    }
    return null
  }

  /**
   * No checks are made here: a malformed row throws, and anything other than an array yields an
   * empty list.
   */
  fun origins(value: Any?): List<Pair<Float, Float>> {
    val rows = value as? JSONArray ?: return emptyList()
    return (0 until rows.length()).map {
      val row = rows.getJSONArray(it)
      row.getDouble(0).toFloat() to row.getDouble(1).toFloat()
    }
  }

  /**
   * A later motion with a repeated id would replace the earlier one in the map.
   */
  fun parse(value: JSONArray?): Map<String, NIMotion> {
    if (value == null) return emptyMap()
    val motions = mutableMapOf<String, NIMotion>()
    for (index in 0 until value.length()) {
      val motion = value.getJSONObject(index)
      val rows = motion.getJSONArray("animations")
      val id = motion.getString("id")
      motions[id] = NIMotion(
        (0 until rows.length()).map { animation(rows.getJSONObject(it)) },
        motion.optJSONObject("drag")?.let {
          val at = it.getJSONArray("at")
          // Only axis "y" makes the drag vertical; any other string is horizontal.
          NIMotionDrag(it.getString("axis") == "y", at.getDouble(0), at.getDouble(1))
        }
      )
    }
    return motions
  }

  fun path(value: Any?): List<String> {
    val path = value as? JSONArray ?: return emptyList()
    return (0 until path.length()).map { path.getString(it) }
  }

  private fun animation(value: JSONObject): NIMotionAnimation {
    val keyframes = value.getJSONArray("keyframes")
    // Any channel other than opacity or scale falls through to translate.
    val channel = when (value.getString("channel")) {
      "opacity" -> NIMotionChannel.OPACITY
      "scale" -> NIMotionChannel.SCALE
      else -> NIMotionChannel.TRANSLATE
    }
    val frames = (0 until keyframes.length()).map { index ->
      val frame = keyframes.getJSONObject(index)
      val numbers = frame.getJSONArray("value")
      NIMotionKeyframe(
        frame.getDouble("offset"),
        DoubleArray(numbers.length()) { i -> numbers.getDouble(i) },
        easing(frame.optJSONObject("easing"))
      )
    }
    return NIMotionAnimation(
      channel,
      frames,
      easing(value.optJSONObject("easing")),
      value.getDouble("delay"),
      value.getDouble("duration"),
      // A null iteration count repeats forever.
      if (value.isNull("iterations")) Double.POSITIVE_INFINITY else value.getDouble("iterations"),
      value.getDouble("iterationStart"),
      value.getString("direction"),
      value.getDouble("startTime"),
      value.getDouble("playbackRate"),
      value.getDouble("sampledTime"),
      value.optJSONObject("timeline")?.let { timeline ->
        NIMotionTimeline(
          timeline.optString("scroller").takeIf { timeline.has("scroller") },
          timeline.getString("axis") == "y",
          timeline.getDouble("start"),
          timeline.getDouble("end")
        )
      }
    )
  }

  /**
   * Checks bezier first, then points, then steps, and returns Linear for a missing easing or one
   * that names none of them. For example, points 0,0, 0.5,1, 1,1 give inputs 0, 0.5, 1 and outputs
   * 0, 1, 1.
   */
  private fun easing(value: JSONObject?): NIEasing {
    if (value == null) return NIEasing.Linear
    value.optJSONArray("bezier")?.let {
      return NIEasing.CubicBezier(it.getDouble(0), it.getDouble(1), it.getDouble(2), it.getDouble(3))
    }
    value.optJSONArray("points")?.let {
      // Integer division drops a trailing unpaired number.
      val count = it.length() / 2
      val inputs = DoubleArray(count) { index -> it.getDouble(index * 2) }
      val outputs = DoubleArray(count) { index -> it.getDouble(index * 2 + 1) }
      return NIEasing.Points(inputs, outputs)
    }
    if (value.has("steps")) {
      // getInt also accepts whole doubles such as 2.0 and reads them as 2.
      return NIEasing.Steps(value.getInt("steps"), value.getString("jump"))
    }
    return NIEasing.Linear
  }
}
