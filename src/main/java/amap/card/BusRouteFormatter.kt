/*
 * Turns one public-transit path from the AMap route search into a flat list of string-keyed maps,
 * one map per leg, in a shape that can be sent over a message channel. buildSegments walks the
 * path's steps in order and hands each step to the walk, bus, railway and taxi formatters in turn.
 * Each formatter appends to the shared list only when its part of the step is present, so one step
 * can add several entries. The formatters build Chinese titles and subtitles, using formatDuration
 * for minute rounding and toLongValue to read loosely typed duration fields.
 */
package amap.card

import com.amap.api.services.route.BusPath
import com.amap.api.services.route.BusStep
import com.amap.api.services.route.RouteBusLineItem

internal object BusRouteFormatter {

    /**
     * Within a step the entries always come in the order walk, line, railway, taxi; a null steps
     * list yields an empty list.
     */
    fun buildSegments(busPath: BusPath): List<Map<String, Any?>> {
        val segments = mutableListOf<Map<String, Any?>>()
        busPath.steps?.forEach { busStep ->
            formatWalkSegment(busStep, segments)
            formatBusSegment(busStep, segments)
            formatRailwaySegment(busStep, segments)
            formatTaxiSegment(busStep, segments)
        }
        return segments
    }

    fun formatWalkSegment(busStep: BusStep, segments: MutableList<Map<String, Any?>>) {
        val walk = busStep.walk ?: return
        val steps = walk.steps
        if (steps.isNullOrEmpty()) {
            return
        }
        // Prefer the sum of the individual walk steps, fall back to the walk's own distance
        var totalDistance = 0f
        // For walk steps of 120 and 80 metres the title becomes 步行200米.
        steps.forEach { totalDistance += it.distance }
        if (totalDistance <= 0) {
            totalDistance = walk.distance
        }
        val duration = walk.duration.toLongValue()
        // A walk is kept only if it has some distance or some time; a zero duration leaves its
        // subtitle empty.
        if (totalDistance <= 0 && duration <= 0) {
            return
        }
        segments.add(
            mapOf(
                "type" to "walk",
                "title" to "步行${totalDistance.toInt()}米",
                "subtitle" to formatDuration(duration),
                "distance" to totalDistance.toDouble(),
                "duration" to duration
            )
        )
    }

    fun formatBusSegment(busStep: BusStep, segments: MutableList<Map<String, Any?>>) {
        val bus = busStep.busLine ?: return
        val lineName = bus.busLineName?.trim().orEmpty().ifEmpty { "公交" }
        val departure = bus.departureBusStation?.busStationName?.trim().orEmpty()
        val arrival = bus.arrivalBusStation?.busStationName?.trim().orEmpty()
        // With passStationNum of 5, the subtitle shows 6站.
        val stopCount = bus.passStationNum + 1
        // A subway line and a bus line produce the same keys and differ only in type.
        val segmentType = if (isSubwayLine(bus, busStep)) "subway" else "bus"
        val duration = bus.duration.toLongValue()
        val entranceName = busStep.entrance?.name?.trim().orEmpty()
        val exitName = busStep.exit?.name?.trim().orEmpty()

        // For departure A, arrival B, 6 stops, entrance E and 700 seconds, the full subtitle is "A
        // → B（6站） · E进站 · 12分钟".
        val routeText = when {
            departure.isNotEmpty() && arrival.isNotEmpty() -> "$departure → $arrival（${stopCount}站）"
            departure.isNotEmpty() -> "$departure 上车"
            arrival.isNotEmpty() -> "$arrival 下车"
            else -> "途经${stopCount}站"
        }
        val details = mutableListOf<String>()
        if (entranceName.isNotEmpty()) {
            details.add("${entranceName}进站")
        }
        if (exitName.isNotEmpty()) {
            details.add("${exitName}出站")
        }
        val subtitleParts = mutableListOf(routeText)
        if (details.isNotEmpty()) {
            subtitleParts.add(details.joinToString(" · "))
        }
        val durationText = formatDuration(duration)
        if (durationText.isNotEmpty()) {
            subtitleParts.add(durationText)
        }

        segments.add(
            mapOf(
                "type" to segmentType,
                "title" to lineName,
                "subtitle" to subtitleParts.joinToString(" · "),
                "lineName" to lineName,
                "departure" to departure,
                "arrival" to arrival,
                "stopCount" to stopCount,
                "entrance" to entranceName.ifEmpty { null },
                "exit" to exitName.ifEmpty { null },
                "distance" to bus.distance.toDouble(),
                "duration" to duration
            )
        )
    }

    fun formatRailwaySegment(busStep: BusStep, segments: MutableList<Map<String, Any?>>) {
        val railway = busStep.railway ?: return
        val name = railway.name?.trim().orEmpty().ifEmpty { "铁路" }
        val departure = railway.departurestop?.name?.trim().orEmpty()
        val arrival = railway.arrivalstop?.name?.trim().orEmpty()
        val timeText = railway.time?.trim().orEmpty()
        // When the railway time is not a plain integer, duration stays 0 and the raw text is shown
        // in the subtitle instead.
        val duration = timeText.toLongOrNull() ?: 0L
        val subtitle = when {
            // A numeric time is shown only through formatDuration when both stop names are
            // missing; otherwise stop names take precedence.
            departure.isNotEmpty() && arrival.isNotEmpty() -> if (timeText.isNotEmpty() && duration == 0L) {
                "$departure → $arrival · $timeText"
            } else {
                "$departure → $arrival"
            }
            timeText.isNotEmpty() && duration == 0L -> timeText
            else -> formatDuration(duration)
        }
        segments.add(
            mapOf(
                "type" to "railway",
                "title" to name,
                "subtitle" to subtitle,
                "departure" to departure.ifEmpty { null },
                "arrival" to arrival.ifEmpty { null },
                "distance" to railway.distance.toDouble(),
                "duration" to duration
            )
        )
    }

    fun formatTaxiSegment(busStep: BusStep, segments: MutableList<Map<String, Any?>>) {
        val taxi = busStep.taxi ?: return
        // Both endpoint names are needed for the arrow text; otherwise the subtitle falls back to
        // the duration, which may be empty.
        val departure = taxi.getmSname()?.trim().orEmpty()
        val arrival = taxi.getmTname()?.trim().orEmpty()
        val duration = taxi.duration.toLongValue()
        segments.add(
            mapOf(
                "type" to "taxi",
                "title" to "打车",
                "subtitle" to if (departure.isNotEmpty() && arrival.isNotEmpty()) {
                    "$departure → $arrival"
                } else {
                    formatDuration(duration)
                },
                "departure" to departure.ifEmpty { null },
                "arrival" to arrival.ifEmpty { null },
                "distance" to taxi.distance.toDouble(),
                "duration" to duration
            )
        )
    }

    /**
     * Rounds up to whole minutes, so 61 s gives 2分钟, 3600 s gives 1小时 and 3720 s (62 minutes)
     * gives 1小时2分钟; zero or negative input gives an empty string that callers drop or send as is.
     */
    fun formatDuration(seconds: Long): String {
        if (seconds <= 0) {
            return ""
        }
        val minutes = ((seconds + 59) / 60).toInt()
        if (minutes >= 60) {
            val hours = minutes / 60
            val leftMinutes = minutes % 60
            return if (leftMinutes > 0) {
                "${hours}小时${leftMinutes}分钟"
            } else {
                "${hours}小时"
            }
        }
        return "${minutes}分钟"
    }

    fun isSubwayLine(bus: RouteBusLineItem, busStep: BusStep): Boolean {
        // Lowercasing affects only the Latin check; a step with an entrance or exit counts as
        // subway even if neither the type nor the name matches.
        val lineType = bus.busLineType?.lowercase().orEmpty()
        if (lineType.contains("地铁") || lineType.contains("subway")) {
            return true
        }
        val lineName = bus.busLineName?.lowercase().orEmpty()
        if (lineName.contains("地铁") || lineName.contains("号线")) {
            return true
        }
        return busStep.entrance != null || busStep.exit != null
    }

    /**
     * Fractional numbers are truncated, so 12.9 becomes 12; blank or non-numeric strings, null and
     * any other type all become 0.
     */
    fun Any?.toLongValue(): Long {
        return when (this) {
            null -> 0L
            is Long -> this
            is Int -> this.toLong()
            is Float -> this.toLong()
            is Double -> this.toLong()
            is String -> this.trim().toLongOrNull() ?: 0L
            else -> 0L
        }
    }
}
