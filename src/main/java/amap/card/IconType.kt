package amap.card

/**
 * The kind of place a marker shows; MarkerUtils picks the marker icon by it. Location, which has no icon
 * of its own, takes the generic one.
 */
enum class IconType {
    Food,
    Hotel,
    Attraction,
    Location
}
