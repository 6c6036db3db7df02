package amap.card

/**
 * The travel mode of the route that AMapRouteView plans.
 */
enum class RouteType {
    Walk,
    Ride,
    Bus,
    Drive
}
