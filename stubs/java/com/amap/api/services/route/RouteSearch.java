// Stand-in for the AMap SDK's RouteSearch: walk, ride, transit and drive routes planned as plain paths,
// straight legs from the start (through any via points) to the end, instead of by AMap's servers. A leg's
// length is the great-circle distance, its time that length at the mode's speed (walk 1.2 m/s, ride 4 m/s,
// bus 6 m/s, drive 10 m/s). A transit route is one ride on an unnamed line with a stop every kilometre,
// between the listed places nearest its ends (no name when none is within 1 km). Results come on the
// main thread, after the request returns.
package com.amap.api.services.route;

import android.content.Context;
import android.os.Handler;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PlaceList;

import java.util.ArrayList;
import java.util.List;

public class RouteSearch {
    private static final float WALK_SPEED = 1.2f, RIDE_SPEED = 4f, BUS_SPEED = 6f, DRIVE_SPEED = 10f;
    private static final String[] DIRECTIONS = {"北", "东北", "东", "东南", "南", "西南", "西", "西北"};

    private final Handler main;
    private OnRouteSearchListener listener;

    public RouteSearch(Context context) {
        main = new Handler(context.getMainLooper());
    }

    public void setRouteSearchListener(OnRouteSearchListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike the SDK, which plans on a worker thread, each calculate method here builds its whole
     * result on the caller's thread before returning, and only the listener call is posted.
     */
    public void calculateWalkRouteAsyn(WalkRouteQuery query) {
        FromAndTo ft = query.getFromAndTo();
        List<WalkStep> steps = steps(List.of(ft.getFrom(), ft.getTo()), "步行", WALK_SPEED, WalkStep::new);
        WalkRouteResult result = new WalkRouteResult(ft.getFrom(), ft.getTo(),
                List.of(new WalkPath(distance(steps), duration(steps), steps)));
        main.post(() -> {
            // The code passed is always success, where the SDK passes an error code when its
            // search fails.
            if (listener != null) listener.onWalkRouteSearched(result, AMapException.CODE_AMAP_SUCCESS);
        });
    }

    public void calculateRideRouteAsyn(RideRouteQuery query) {
        FromAndTo ft = query.getFromAndTo();
        List<RideStep> steps = steps(List.of(ft.getFrom(), ft.getTo()), "骑行", RIDE_SPEED, RideStep::new);
        RideRouteResult result = new RideRouteResult(ft.getFrom(), ft.getTo(),
                List.of(new RidePath(distance(steps), duration(steps), steps)));
        main.post(() -> {
            if (listener != null) listener.onRideRouteSearched(result, AMapException.CODE_AMAP_SUCCESS);
        });
    }

    public void calculateDriveRouteAsyn(DriveRouteQuery query) {
        FromAndTo ft = query.getFromAndTo();
        List<LatLonPoint> points = new ArrayList<>();
        points.add(ft.getFrom());
        if (query.getPassedByPoints() != null) points.addAll(query.getPassedByPoints());
        points.add(ft.getTo());
        List<DriveStep> steps = steps(points, "行驶", DRIVE_SPEED, DriveStep::new);
        DriveRouteResult result = new DriveRouteResult(ft.getFrom(), ft.getTo(),
                List.of(new DrivePath(distance(steps), duration(steps), steps)));
        main.post(() -> {
            if (listener != null) listener.onDriveRouteSearched(result, AMapException.CODE_AMAP_SUCCESS);
        });
    }

    public void calculateBusRouteAsyn(BusRouteQuery query) {
        LatLonPoint from = query.getFromAndTo().getFrom(), to = query.getFromAndTo().getTo();
        float d = distance(from, to);
        long time = Math.round(d / BUS_SPEED);
        // Unlike the SDK's named lines, the name and type here are empty, and the stop count comes
        // from the length alone rather than from the line's stops: 3.4 km gives round(3.4) − 1 = 2
        // stops passed, and anything under 1.5 km gives 0.
        RouteBusLineItem line = new RouteBusLineItem("", "", station(from), station(to),
                Math.max(0, Math.round(d / 1000) - 1), d, time, List.of(from, to));
        BusStep step = new BusStep(null, line, null, null, null, null);
        BusRouteResult result = new BusRouteResult(from, to, List.of(new BusPath(d, time, List.of(step))));
        main.post(() -> {
            if (listener != null) listener.onBusRouteSearched(result, AMapException.CODE_AMAP_SUCCESS);
        });
    }

    private interface StepMaker<S> {
        S make(String instruction, String road, String action, float distance, long duration, List<LatLonPoint> polyline);
    }

    /** One straight step per leg, e.g. "向东北步行250米"; the plain path knows no road names. */
    private static <S extends RouteStep> List<S> steps(List<LatLonPoint> points, String verb, float speed,
                                                       StepMaker<S> maker) {
        List<S> steps = new ArrayList<>();
        for (int i = 1; i < points.size(); i++) {
            LatLonPoint a = points.get(i - 1), b = points.get(i);
            float d = distance(a, b);
            double bearing = Math.toDegrees(Math.atan2(
                    (b.getLongitude() - a.getLongitude()) * Math.cos(Math.toRadians(a.getLatitude())),
                    b.getLatitude() - a.getLatitude()));
            // The action is a compass heading plus the verb, such as 向东步行 for a bearing of 80°
            // ((80 + 360) / 45 rounds to 10, and 10 % 8 = 2), where the SDK's action names a
            // manoeuvre such as a turn.
            String action = "向" + DIRECTIONS[(int) Math.round((bearing + 360) / 45) % 8] + verb;
            steps.add(maker.make(action + Math.round(d) + "米", "", action, d, Math.round(d / speed), List.of(a, b)));
        }
        return steps;
    }

    private static float distance(LatLonPoint a, LatLonPoint b) {
        return (float) PlaceList.distance(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude());
    }

    private static float distance(List<? extends RouteStep> steps) {
        float sum = 0;
        for (RouteStep s : steps) sum += s.getDistance();
        return sum;
    }

    private static long duration(List<? extends RouteStep> steps) {
        long sum = 0;
        for (RouteStep s : steps) sum += s.getDuration();
        return sum;
    }

    private static BusStationItem station(LatLonPoint p) {
        PlaceList.Place near = PlaceList.nearest(p.getLatitude(), p.getLongitude());
        boolean named = near.distanceTo(p.getLatitude(), p.getLongitude()) <= 1000;
        return new BusStationItem(named ? near.name : "", p);
    }

    public interface OnRouteSearchListener {
        void onBusRouteSearched(BusRouteResult result, int errorCode);

        void onDriveRouteSearched(DriveRouteResult result, int errorCode);

        void onWalkRouteSearched(WalkRouteResult result, int errorCode);

        void onRideRouteSearched(RideRouteResult result, int errorCode);
    }

    public static class FromAndTo {
        private final LatLonPoint from, to;

        public FromAndTo(LatLonPoint from, LatLonPoint to) {
            this.from = from;
            this.to = to;
        }

        public LatLonPoint getFrom() {
            return from;
        }

        public LatLonPoint getTo() {
            return to;
        }
    }

    public static class WalkRouteQuery {
        private final FromAndTo fromAndTo;

        public WalkRouteQuery(FromAndTo fromAndTo) {
            this.fromAndTo = fromAndTo;
        }

        public FromAndTo getFromAndTo() {
            return fromAndTo;
        }
    }

    public static class RideRouteQuery {
        private final FromAndTo fromAndTo;

        public RideRouteQuery(FromAndTo fromAndTo) {
            this.fromAndTo = fromAndTo;
        }

        public FromAndTo getFromAndTo() {
            return fromAndTo;
        }
    }

    /** Mode (which routes to prefer), city and whether night lines count are kept; a plain path needs none. */
    public static class BusRouteQuery {
        private final FromAndTo fromAndTo;
        private final int mode, nightFlag;
        private final String city;

        public BusRouteQuery(FromAndTo fromAndTo, int mode, String city, int nightFlag) {
            this.fromAndTo = fromAndTo;
            this.mode = mode;
            this.city = city;
            this.nightFlag = nightFlag;
        }

        public FromAndTo getFromAndTo() {
            return fromAndTo;
        }

        public int getMode() {
            return mode;
        }

        public String getCity() {
            return city;
        }

        public int getNightFlag() {
            return nightFlag;
        }
    }

    /** The route goes through the via points in order; mode, areas and road to avoid and extensions are kept. */
    public static class DriveRouteQuery {
        private final FromAndTo fromAndTo;
        private final int mode;
        private final List<LatLonPoint> passedByPoints;
        private final List<List<LatLonPoint>> avoidpolygons;
        private final String avoidRoad;
        private String extensions = "base";

        public DriveRouteQuery(FromAndTo fromAndTo, int mode, List<LatLonPoint> passedByPoints,
                               List<List<LatLonPoint>> avoidpolygons, String avoidRoad) {
            this.fromAndTo = fromAndTo;
            this.mode = mode;
            this.passedByPoints = passedByPoints;
            this.avoidpolygons = avoidpolygons;
            this.avoidRoad = avoidRoad;
        }

        public FromAndTo getFromAndTo() {
            return fromAndTo;
        }

        public int getMode() {
            return mode;
        }

        public List<LatLonPoint> getPassedByPoints() {
            return passedByPoints;
        }

        public List<List<LatLonPoint>> getAvoidpolygons() {
            return avoidpolygons;
        }

        public String getAvoidRoad() {
            return avoidRoad;
        }

        public String getExtensions() {
            return extensions;
        }

        public void setExtensions(String extensions) {
            this.extensions = extensions;
        }
    }
}
