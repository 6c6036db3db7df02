package y2;

import com.cmcc.travelerdialer.R;

/** Drawable ids of the map plug-in under the names that the code reads them by. */
public final class DrawableRes {
    public static final int altRouteNode = R.drawable.map_route_node_alt;
    public static final int attraction = R.drawable.map_marker_attraction;
    public static final int food = R.drawable.map_marker_food;
    public static final int hotel = R.drawable.map_marker_hotel;
    public static final int other = R.drawable.map_marker_other;
    public static final int polylineTexture = R.drawable.map_route_texture;
    public static final int rideStep = R.drawable.map_ride_step;
    public static final int routeNode = R.drawable.map_route_node;
    public static final int walkStep = R.drawable.map_walk_step;

    private DrawableRes() {}
}
