/*
 * Turns a JSON layout envelope from the JS side into an NILayout in two passes. read first runs
 * NativeIslandsBridgeValidator and the generation check, then validate walks the raw JSON for
 * referential and geometric errors. Only after both pass do the component, scrollContainer and
 * regions builders decode values with throwing getters. Each validation step reports its first
 * problem as a message string and stops, and read passes it to the failure callback and returns
 * null. Scroll containers are checked first because component paths, motion dependencies and
 * regions are all resolved against the container topology built there. Components fill a shared
 * Declared record that the paint-order and region checks then read.
 */
package io.ionic.libs.ionnativeislandslib

import org.json.JSONArray
import org.json.JSONObject

/** JS envelope -> layout. Untrusted input: [validate] runs a full referential
 *  and geometric check first, so the parsing below only sees validated values. */
internal object NILayoutPayload {
    /**
     * Returns null after calling failure once on any rejection. The hard casts below throw
     * ClassCastException if a key holds another JSON type, so they depend on the envelope having
     * passed validateLayoutOperation.
     */
    fun read(envelope: JSONObject, failure: (String, String) -> Unit): NILayout? {
        // A validator error carries its own code and message, whereas every later rejection in
        // read is reported as invalid_request.
        NativeIslandsBridgeValidator.validateLayoutOperation(envelope)?.let {
            failure(it.code, it.message)
            return null
        }
        val rawComponents = envelope.opt("components") as JSONArray
        val order = envelope.opt("order") as JSONArray
        val exclusions = envelope.opt("exclusions") as JSONObject
        val cutouts = envelope.opt("cutouts") as JSONObject
        val scrollContainers = envelope.opt("scrollContainers") as JSONArray
        // motions, tints and blurs are optional, so they are read with opt getters that yield null
        // instead of being cast.
        val rawMotions = envelope.optJSONArray("motions")
        val rawTints = envelope.optJSONObject("tints")
        val rawBlurs = envelope.optJSONObject("blurs")
        // On success, generations holds layoutSeq at index 0 and offsetSeq at index 1; null means
        // the pair was rejected.
        val generations = NativeIslandsBridgeValidator.readGenerations(
            envelope, "layoutSeq", "offsetSeq")
        if (generations == null) {
            failure("invalid_request",
                "layout generations must be non-negative integers sent together")
            return null
        }
        // Validation runs against the raw JSON before any model object is built, so a bad entry
        // never produces a partial layout.
        validate(rawComponents, order, exclusions, cutouts, scrollContainers, rawMotions, rawTints, rawBlurs)?.let {
            failure("invalid_request", it)
            return null
        }
        // The get-style accessors used from here on throw on missing or mistyped keys, which is
        // acceptable only because validate has passed.
        val components = (0 until rawComponents.length()).map { component(rawComponents.getJSONObject(it)) }
        val orderIds = stringList(order)
        val exclusionMap = regions(exclusions)
        val cutoutMap = regions(cutouts)
        // Absent tints or blurs become empty maps, so the layout never holds null region maps.
        val tintMap = rawTints?.let(::regions) ?: emptyMap()
        val blurMap = rawBlurs?.let(::regions) ?: emptyMap()
        val containers = (0 until scrollContainers.length()).map {
            scrollContainer(scrollContainers.getJSONObject(it))
        }
        val motions = NIMotionPayload.parse(rawMotions)
        // A missing or empty canvasColor becomes null.
        val canvasColor = envelope.optString("canvasColor").takeIf { it.isNotEmpty() }
        val layoutSequence = generations[0]
        val offsetSequence = generations[1]
        // sentAt is kept only when it is a JSON number; any other type, or a missing key, gives
        // null.
        val sentAt = (envelope.opt("sentAt") as? Number)?.toDouble()
        val range = documentScrollRange(envelope)
        return NILayout(components, orderIds, exclusionMap, cutoutMap, tintMap, blurMap, containers,
            motions, canvasColor, layoutSequence, offsetSequence, sentAt = sentAt,
            documentScrollRange = range)
    }

    /** Full referential + geometric check against the raw JSON (so exact
     *  integers and non-finite numbers are still detectable). */
    private fun validate(
        rawComponents: JSONArray,
        order: JSONArray,
        exclusions: JSONObject,
        cutouts: JSONObject,
        rawScrollContainers: JSONArray,
        rawMotions: JSONArray?,
        rawTints: JSONObject?,
        rawBlurs: JSONObject?,
    ): String? {
        // NIMotionPayload.validate returns the declared motion ids paired with an optional error.
        // Every later motionPath check needs those ids.
        val motion = NIMotionPayload.validate(rawMotions)
        val motionIds = motion.first
        motion.second?.let { return it }
        // Entries that are not objects are skipped here; scrollContainersError rejects them just
        // below.
        for (i in 0 until rawScrollContainers.length()) {
            val container = rawScrollContainers.optJSONObject(i) ?: continue
            motionError(container, motionIds, "scroll container $i")?.let { return it }
        }
        // Maps each container id to its own scrollPath and serves as the topology for every later
        // path check.
        val scrollContainerPaths = mutableMapOf<String, List<String>>()
        scrollContainersError(rawScrollContainers, scrollContainerPaths)?.let { return it }

        // Collects ids, active ids and motion dependencies as components are checked, so paint
        // order and regions can be validated against them afterward.
        val declared = Declared()
        for (index in 0 until rawComponents.length()) {
            componentError(index, rawComponents.opt(index), motionIds, scrollContainerPaths, declared)
                ?.let { return it }
        }

        // Paint order is exactly the active, known, unique component ids.
        val orderIds = mutableSetOf<String>()
        // Example: with component a active and b inactive, order [a] passes; [a, b] fails the
        // equality check and [a, a] fails as a duplicate.
        for (index in 0 until order.length()) {
            val id = order.opt(index) as? String ?: return "paint order entry $index must be a component id"
            if (id !in declared.ids) return "paint order references unknown component '$id'"
            if (!orderIds.add(id)) return "duplicate paint-order component '$id'"
        }
        if (orderIds != declared.activeIds)
            return "paint order must contain every active component and no inactive components"

        // tints and blurs join the check only when present. Owners in any region map must be
        // declared components, active or not.
        val regionEntries: List<Pair<String, JSONObject>> = listOfNotNull(
            "exclusion" to exclusions, "cutout" to cutouts,
            rawTints?.let { "tint" to it }, rawBlurs?.let { "blur" to it })
        for ((name, entries) in regionEntries) {
            regionsError(name, entries, declared.ids, scrollContainerPaths,
                declared.motionDependencies, motionIds)?.let { return it }
        }
        return null
    }

    /**
     * Checks one component in a fixed order and returns at the first failure. The id enters
     * declared.ids before later fields are checked, but it enters declared.activeIds only when
     * every check has passed.
     */
    private fun componentError(
        index: Int,
        raw: Any?,
        motionIds: Set<String>,
        topology: Map<String, List<String>>,
        declared: Declared,
    ): String? {
        val component = raw as? JSONObject ?: return "component $index must be an object"
        val id = component.opt("id") as? String
        if (id == null || !validIdentifier(id)) return "component $index has an invalid id"
        val type = component.opt("type") as? String
        if (type == null || !validIdentifier(type)) return "component $index has an invalid type"
        // add returns false for a repeated id, which is how duplicates are detected.
        if (!declared.ids.add(id)) return "duplicate component id '$id'"
        val active = component.opt("active") as? Boolean
            ?: return "component '$id' active must be a boolean"
        if (component.opt("interactive") !is Boolean) return "component '$id' interactive must be a boolean"
        val plane = component.opt("plane") as? String ?: return "component '$id' plane must be a string"
        if (plane != "underlay" && plane != "overlay") return "component '$id' has an invalid plane"
        val space = component.opt("coordinateSpace") as? String
            ?: return "component '$id' coordinateSpace must be a string"
        if (space != "document" && space != "viewport")
            return "component '$id' has an invalid coordinateSpace"
        // opacity is optional, but a present value must be finite and within [0, 1]; 1.2 or NaN is
        // rejected.
        if (component.has("opacity")) {
            val opacity = finiteNumber(component.opt("opacity"))
            if (opacity == null || opacity !in 0.0..1.0) return "component '$id' has an invalid opacity"
        }
        // portal and transitionTag may be absent or JSON null; any other value must be a valid
        // identifier, and portal is also capped at 128 characters.
        if (component.has("portal") && !component.isNull("portal")) {
            val portal = component.opt("portal") as? String
            if (portal == null || !validIdentifier(portal) || portal.length > 128)
                return "component '$id' has an invalid portal"
        }
        if (component.has("transitionTag") && !component.isNull("transitionTag")) {
            val tag = component.opt("transitionTag") as? String
            if (tag == null || !validIdentifier(tag))
                return "component '$id' has an invalid transitionTag"
        }
        motionError(component, motionIds, "component '$id'")?.let { return it }
        if (component.has("transform"))
            NIGeometryValidation.transformError(component.opt("transform"))?.let {
                return "component '$id' $it"
            }

        // scrollPath is required: pathError reports a missing or non-array value.
        val componentScrollPath = mutableListOf<String>()
        pathError(component.opt("scrollPath"), "component '$id' scrollPath", componentScrollPath)
            ?.let { return it }
        // The path must be a chain of declared containers, each listed after exactly its recorded
        // ancestors.
        topologyError(componentScrollPath, topology,
            "component '$id' scrollPath")?.let { return it }

        // motionDependencies must name known containers and include every container in the
        // component's own scrollPath; scrollPath [outer, inner] with dependencies [outer] fails.
        val motionDependencies = mutableListOf<String>()
        pathError(component.opt("motionDependencies"), "component '$id' motionDependencies", motionDependencies)
            ?.let { return it }
        for (container in motionDependencies)
            if (container !in topology)
                return "component '$id' motionDependencies references unknown scroll container '$container'"
        if (!motionDependencies.containsAll(componentScrollPath))
            return "component '$id' motionDependencies must include its scrollPath"
        // Recorded before clips are checked, because regionError looks up the owner's dependencies
        // in this map.
        declared.motionDependencies[id] = motionDependencies.toSet()

        if (component.has("sticky"))
            NIGeometryValidation.stickyError(component.opt("sticky"), componentScrollPath,
                space)?.let { return "component '$id' $it" }
        // Clips reuse the region rules, with this component as owner.
        if (component.has("clips")) {
            val clips = component.opt("clips") as? JSONArray
                ?: return "component '$id' clips must be an array"
            for (i in 0 until clips.length())
                regionError("clip", "clip $i for '$id'", clips.opt(i), id,
                    declared.motionDependencies, topology, motionIds)?.let { return it }
        }

        // The rect key must exist. JSON null is allowed only for inactive components, and the
        // model then gets a null rect.
        if (!component.has("rect")) return "component '$id' must include rect"
        if (component.isNull("rect")) {
            if (active) return "active component '$id' must include a valid rect"
        } else {
            val rect = component.optJSONObject("rect") ?: return "component '$id' rect must be an object"
            if (!NIGeometryValidation.validRect(rect)) return "component '$id' has an invalid rect"
        }
        // Only a component that passed every check reaches here and is recorded as active.
        if (active) declared.activeIds.add(id)
        return null
    }

    /**
     * motionOrigins is checked against the length of motionPath, taking the length as zero when
     * motionPath is not an array.
     */
    private fun motionError(value: JSONObject, motionIds: Set<String>, label: String): String? {
        NIMotionPayload.pathError(value.opt("motionPath"), motionIds, label)?.let { return it }
        return NIMotionPayload.originsError(value.opt("motionOrigins"),
            (value.opt("motionPath") as? JSONArray)?.length() ?: 0, label)
    }

    /**
     * Each key of entries is an owner component id and each value an array of regions. The plural
     * name is used in messages, as in "tints reference unknown component".
     */
    private fun regionsError(
        name: String,
        entries: JSONObject,
        componentIds: Set<String>,
        topology: Map<String, List<String>>,
        componentMotionDependencies: Map<String, Set<String>>,
        motionIds: Set<String>,
    ): String? {
        for (ownerId in entries.keys()) {
            if (ownerId !in componentIds) return "${name}s reference unknown component '$ownerId'"
            val regions = entries.optJSONArray(ownerId)
                ?: return "${name}s for '$ownerId' must be an array"
            for (i in 0 until regions.length())
                regionError(name, "$name $i for '$ownerId'", regions.opt(i), ownerId,
                    componentMotionDependencies, topology, motionIds)?.let { return it }
        }
        return null
    }

    /**
     * Shared by exclusions, cutouts, tints, blurs and clips. name selects the extra rules: color
     * and alphaStops for tints, and radius for blurs.
     */
    private fun regionError(
        name: String,
        label: String,
        raw: Any?,
        ownerId: String,
        componentMotionDependencies: Map<String, Set<String>>,
        topology: Map<String, List<String>>,
        motionIds: Set<String>,
    ): String? {
        val region = raw as? JSONObject ?: return "$label must be an object"
        val rect = region.optJSONObject("rect") ?: return "$label rect must be an object"
        if (!NIGeometryValidation.validRect(rect)) return "$label has an invalid rect"
        val space = region.opt("coordinateSpace") as? String
            ?: return "$label coordinateSpace must be a string"
        if (space != "document" && space != "viewport") return "$label has an invalid coordinateSpace"
        val paths = mutableListOf<String>()
        pathError(region.opt("scrollPath"), "$label scrollPath", paths)?.let { return it }
        topologyError(paths, topology, "$label scrollPath")?.let { return it }
        // A region's scrollPath must be covered by its owner's motionDependencies; an owner with
        // none recorded accepts only an empty path.
        val dependencies = componentMotionDependencies[ownerId] ?: emptySet()
        if (!dependencies.containsAll(paths))
            return "component '$ownerId' motionDependencies must include its $name scrollPath"
        motionError(region, motionIds, label)?.let { return it }
        // colorFrom and alphaStopsFrom also act as validators here: null means invalid. alphaStops
        // is optional, so it is decoded only when the key is present.
        if (name == "tint" && colorFrom(region.opt("color")) == null)
            return "$label has an invalid color"
        if (name == "tint" && region.has("alphaStops")
            && alphaStopsFrom(region.opt("alphaStops")) == null)
            return "$label has invalid alphaStops"
        if (name == "blur") {
            // A missing or non-finite radius counts as 0.0 and is rejected along with negative
            // values, so a blur radius must be strictly positive.
            val radius = finiteNumber(region.opt("radius")) ?: 0.0
            if (radius <= 0.0) return "$label has an invalid radius"
        }
        if (region.has("sticky"))
            NIGeometryValidation.stickyError(region.opt("sticky"), paths, space)
                ?.let { return "$label $it" }
        return null
    }

    /**
     * Fills result with each container's scrollPath while checking the fields. Topology is checked
     * in a second loop because a path may name containers that appear later in the array.
     */
    private fun scrollContainersError(
        values: JSONArray,
        result: MutableMap<String, List<String>>,
    ): String? {
        for (index in 0 until values.length()) {
            val value = values.optJSONObject(index) ?: return "scroll container $index must be an object"
            val id = value.opt("id") as? String
            if (id == null || !validIdentifier(id))
                return "scroll container $index has an invalid id"
            // Duplicate ids are rejected before the path is stored, so an earlier container's
            // entry is never overwritten.
            if (result.containsKey(id)) return "duplicate scroll container id '$id'"
            val path = mutableListOf<String>()
            pathError(value.opt("scrollPath"), "scroll container '$id' scrollPath", path)?.let { return it }
            result[id] = path

            if (value.has("coordinateSpace")) {
                val space = value.opt("coordinateSpace") as? String
                    ?: return "scroll container '$id' coordinateSpace must be a string"
                if (space != "document" && space != "viewport")
                    return "scroll container '$id' has an invalid coordinateSpace"
            }
            val rect = value.optJSONObject("rect") ?: return "scroll container '$id' rect must be an object"
            if (!NIGeometryValidation.validRect(rect)) return "scroll container '$id' has an invalid rect"
            // The sticky check uses the container's coordinateSpace, or document when that key is
            // absent.
            if (value.has("sticky"))
                NIGeometryValidation.stickyError(value.opt("sticky"), path,
                    value.optString("coordinateSpace", "document"))
                    ?.let { return "scroll container '$id' $it" }
            val contentWidth = finiteNumber(value.opt("contentWidth"))
                ?: return "scroll container '$id' has an invalid contentWidth"
            val contentHeight = finiteNumber(value.opt("contentHeight"))
                ?: return "scroll container '$id' has an invalid contentHeight"
            finiteNumber(value.opt("offsetX")) ?: return "scroll container '$id' has an invalid offsetX"
            finiteNumber(value.opt("offsetY")) ?: return "scroll container '$id' has an invalid offsetY"
            // A linear map must be exactly four finite numbers.
            if (value.has("linear")) {
                val linear = value.opt("linear") as? JSONArray
                if (linear == null || linear.length() != 4
                    || (0 until 4).any { finiteNumber(linear.opt(it)) == null })
                    return "scroll container '$id' has an invalid linear"
                // Content dimensions are only checked when there is no linear map.
                continue
            }
            // Without linear, the content must be at least as large as the rect: a 300 by 200 rect
            // with contentHeight 150 fails.
            if (contentWidth < rect.getDouble("w") || contentHeight < rect.getDouble("h")) {
                return "scroll container '$id' has invalid content dimensions"
            }
        }
        // Second pass: every container's path must agree with the recorded paths of the containers
        // it names. For example, A [], B [A] and C [A, B] pass because each entry's ancestors
        // equal the entries before it.
        for ((id, path) in result) {
            topologyError(path, result, "scroll container '$id' scrollPath")?.let { return it }
            if (id in path) return "scroll container '$id' scrollPath cannot contain itself"
        }
        return null
    }

    /**
     * Appends each valid id to into as it goes, so on success the caller's list holds the parsed
     * path. Duplicates are rejected: [a, a] fails at entry 1.
     */
    private fun pathError(raw: Any?, label: String, into: MutableList<String>): String? {
        val values = raw as? JSONArray ?: return "$label must be an array"
        for (i in 0 until values.length()) {
            val id = values.opt(i) as? String
            if (id == null || !validIdentifier(id)) return "$label entry $i has an invalid id"
            if (id in into) return "$label contains duplicate scroll container '$id'"
            into.add(id)
        }
        return null
    }

    /**
     * Each entry's recorded ancestors must equal the entries before it in path. With outer → []
     * and inner → [outer], path [outer, inner] passes, while [inner] fails because inner's
     * ancestors are [outer], not [].
     */
    private fun topologyError(
        path: List<String>,
        topology: Map<String, List<String>>,
        label: String,
    ): String? {
        for (i in path.indices) {
            val id = path[i]
            val ancestors = topology[id] ?: return "$label references unknown scroll container '$id'"
            if (ancestors != path.take(i)) return "$label is inconsistent with scroll container '$id'"
        }
        return null
    }

    /**
     * Mutable state shared by componentError calls during one validate run and read by the
     * paint-order and region checks that follow.
     */
    private class Declared {
        val ids = mutableSetOf<String>()
        val activeIds = mutableSetOf<String>()
        val motionDependencies = mutableMapOf<String, Set<String>>()
    }

    /**
     * Builds the model from already-validated JSON. active and interactive use optBoolean, and
     * opacity defaults to 1.0 when absent.
     */
    private fun component(value: JSONObject): IslandComponent {
        val space = NICoordinateSpace.of(value.getString("coordinateSpace"))
        return IslandComponent(
            id = value.getString("id"),
            type = value.getString("type"),
            rect = value.optJSONObject("rect")?.let(::rectFrom),
            interactive = value.optBoolean("interactive"),
            active = value.optBoolean("active"),
            scrollPath = stringList(value.getJSONArray("scrollPath")),
            // plane and coordinateSpace were checked by `validate` before
            // reaching model construction.
            plane = NIHostPlane.of(value.getString("plane")),
            coordinateSpace = space,
            opacity = value.optDouble("opacity", 1.0).toFloat(),
            motionPath = NIMotionPayload.path(value.opt("motionPath")),
            portal = portalFrom(value),
            transitionTag = transitionTagFrom(value),
            motionOrigins = NIMotionPayload.origins(value.opt("motionOrigins")),
            // `perspective` is optional on the wire; absent means [0, 0].
            transform = value.optJSONObject("transform")?.let {
                // size gives width and height at indices 0 and 1. matrix supplies the first six
                // NIPlaneMap arguments, and perspective supplies the last two.
                val size = it.getJSONArray("size")
                val matrix = floats(it.getJSONArray("matrix"))
                val perspective = it.optJSONArray("perspective")?.let(::floats)
                    ?: listOf(0f, 0f)
                NITransform(
                    width = size.getDouble(0).toFloat(),
                    height = size.getDouble(1).toFloat(),
                    matrix = NIPlaneMap(
                        matrix[0], matrix[1], matrix[2],
                        matrix[3], matrix[4], matrix[5],
                        perspective[0], perspective[1],
                    ),
                )
            },
            sticky = value.optJSONObject("sticky")?.let(::stickyFrom),
            // Absent = no clips.
            clips = value.optJSONArray("clips")?.let { clips ->
                (0 until clips.length()).map { region(clips.getJSONObject(it)) }
            } ?: emptyList(),
        )
    }

    /**
     * Unlike components, coordinateSpace is read with optString here because it is optional for
     * containers.
     */
    private fun scrollContainer(value: JSONObject) =
        NIScrollContainer(
            id = value.getString("id"),
            rect = rectFrom(value.getJSONObject("rect")),
            contentWidth = value.getDouble("contentWidth").toFloat(),
            contentHeight = value.getDouble("contentHeight").toFloat(),
            offsetX = value.getDouble("offsetX").toFloat(),
            offsetY = value.getDouble("offsetY").toFloat(),
            scrollPath = stringList(value.getJSONArray("scrollPath")),
            motionPath = NIMotionPayload.path(value.opt("motionPath")),
            motionOrigins = NIMotionPayload.origins(value.opt("motionOrigins")),
            coordinateSpace = NICoordinateSpace.of(value.optString("coordinateSpace")),
            // Linear offset map (optional; identity when absent).
            linear = value.optJSONArray("linear")?.let { l ->
                val f = floats(l)
                // The four linear values fill the first four NIPlaneMap arguments in array order.
                NIPlaneMap(f[0], f[1], f[2], f[3])
            } ?: NIPlaneMap.IDENTITY,
            sticky = value.optJSONObject("sticky")?.let(::stickyFrom),
        )

    /**
     * Keeps each owner's region order, but the result is a HashMap, so the order of owners is not
     * kept.
     */
    private fun regions(values: JSONObject): Map<String, List<NIRegion>> =
        values.keys().asSequence().associateWithTo(HashMap()) { id ->
            val regions = values.getJSONArray(id)
            (0 until regions.length()).map { region(regions.getJSONObject(it)) }
        }

    /**
     * Every region kind is decoded with all optional fields. color, alphaStops and radius come out
     * null when absent, so an exclusion simply carries a null color.
     */
    private fun region(value: JSONObject): NIRegion {
        val space = NICoordinateSpace.of(value.getString("coordinateSpace"))
        return NIRegion(
            rect = rectFrom(value.getJSONObject("rect")),
            scrollPath = stringList(value.getJSONArray("scrollPath")),
            coordinateSpace = space,
            motionPath = NIMotionPayload.path(value.opt("motionPath")),
            motionOrigins = NIMotionPayload.origins(value.opt("motionOrigins")),
            color = colorFrom(value.opt("color")),
            // Optional fade stops, [offset 0…1, alpha 0…1]; malformed arrays
            // decode to null.
            alphaStops = alphaStopsFrom(value.opt("alphaStops")),
            blurRadius = finiteNumber(value.opt("radius"))?.toFloat(),
            sticky = value.optJSONObject("sticky")?.let(::stickyFrom),
        )
    }

    /**
     * within is decoded recursively, giving a nested chain of sticky constraints. Each inset stays
     * null when its key is absent.
     */
    private fun stickyFrom(sticky: JSONObject): NISticky = NISticky(
        scroller = sticky.optString("scroller").takeIf { it.isNotEmpty() },
        natural = rectFrom(sticky.getJSONObject("natural")),
        bounds = rectFrom(sticky.getJSONObject("bounds")),
        top = stickyInset(sticky, "top"),
        right = stickyInset(sticky, "right"),
        bottom = stickyInset(sticky, "bottom"),
        left = stickyInset(sticky, "left"),
        within = sticky.optJSONObject("within")?.let(::stickyFrom),
    )

    /**
     * Reads the inset only when its key is present, so an absent inset is null rather than zero.
     */
    private fun stickyInset(sticky: JSONObject, name: String) =
        sticky.takeIf { it.has(name) }?.getDouble(name)?.toFloat()

    /**
     * Example: [255, 128, 0, 0.5] decodes with red 255, green 128, blue 0 and alpha 0.5. [255.5,
     * 0, 0, 1] fails the whole-number test, and [0, 0, 0, 2] fails the alpha range.
     */
    private fun colorFrom(value: Any?): NIColor? {
        val array = value as? JSONArray ?: return null
        if (array.length() != 4) return null
        val components = (0 until 4).mapNotNull { finiteNumber(array.opt(it)) }
        if (components.size != 4) return null
        if (components.take(3).any { it !in 0.0..255.0 || it % 1.0 != 0.0 } ||
            components[3] !in 0.0..1.0) return null
        return NIColor(
            red = components[0].toInt(), green = components[1].toInt(),
            blue = components[2].toInt(), alpha = components[3],
        )
    }

    // 2…8 stops, finite monotonic offsets and alphas within [0,1], endpoints
    // exactly 0 and 1.
    private fun alphaStopsFrom(value: Any?): List<Pair<Float, Double>>? {
        // Example: [[0,1],[0.5,0.2],[1,0]] passes. [[0,1],[0.6,1],[0.4,0],[1,0]] fails at 0.4, and
        // [[0.1,1],[1,0]] fails because the first offset is not 0.
        val array = value as? JSONArray ?: return null
        if (array.length() !in 2..8) return null
        val stops = mutableListOf<Pair<Float, Double>>()
        // Holds the last accepted offset, so each offset must be at least the one before it.
        var previous = 0.0
        for (i in 0 until array.length()) {
            val stop = array.optJSONArray(i) ?: return null
            if (stop.length() != 2) return null
            val offset = finiteNumber(stop.opt(0)) ?: return null
            val alpha = finiteNumber(stop.opt(1)) ?: return null
            if (offset !in previous..1.0 || alpha !in 0.0..1.0) return null
            // && binds tighter than ||, so this reads as "the first offset is not 0, or the last
            // offset is not 1".
            if (i == 0 && offset != 0.0 || i == array.length() - 1 && offset != 1.0)
                return null
            previous = offset
            stops.add(offset.toFloat() to alpha)
        }
        return stops
    }

    /**
     * Unlike the other decoders, this one is not private. When present, r must hold four numbers
     * in top-left, top-right, bottom-right, bottom-left order.
     */
    fun rectFrom(value: JSONObject) = IslandRect(
        x = value.getDouble("x").toFloat(),
        y = value.getDouble("y").toFloat(),
        width = value.getDouble("w").toFloat(),
        height = value.getDouble("h").toFloat(),
        // Per-corner radii; absent = square.
        cornerRadii = value.optJSONArray("r")?.let {
            NICornerRadii(
                topLeft = it.getDouble(0).toFloat(), topRight = it.getDouble(1).toFloat(),
                bottomRight = it.getDouble(2).toFloat(), bottomLeft = it.getDouble(3).toFloat(),
            )
        } ?: NICornerRadii.SQUARE,
    )

    // Optional string: absent/null/empty = none. Kept verbatim, not trimmed.
    fun portalFrom(value: JSONObject): String? =
        if (value.isNull("portal")) null
        else value.optString("portal").takeIf { it.isNotEmpty() }

    // Optional transitionTag: absent/null/empty = none. Verbatim like portal.
    fun transitionTagFrom(value: JSONObject): String? =
        if (value.isNull("transitionTag")) null
        else value.optString("transitionTag").takeIf { it.isNotEmpty() }

    /**
     * Throws on any non-numeric entry, so it is called only on arrays that validation has already
     * checked.
     */
    private fun floats(values: JSONArray) = (0 until values.length()).map { values.getDouble(it).toFloat() }

    /**
     * Throws on any non-string entry, so it is applied only to paths whose entries pathError has
     * already checked.
     */
    private fun stringList(values: JSONArray) = (0 until values.length()).map { values.getString(it) }
}
