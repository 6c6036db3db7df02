// Part of the AMap SDK stand-in, with no SDK counterpart: the small place list (places.tsv, shipped in
// stubs/resources) on which geocoding, reverse geocoding, keyword search, input tips and the address of a
// location fix work, in place of AMap's servers. Coordinates are taken as they come: the stand-in makes no
// shift between GPS (WGS84) and AMap (GCJ-02) coordinates.
package com.amap.api.services.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class PlaceList {
    /** A point further than this from every listed place lies in no known city. */
    public static final double AREA_RADIUS_METRES = 50_000;

    public static final class Place {
        public final String id, name, typeCode, typeName, address, district, city, cityCode, adCode, province;
        public final double latitude, longitude;

        Place(String[] f) {
            id = f[0];
            name = f[1];
            typeCode = f[2];
            typeName = f[3];
            address = f[4];
            district = f[5];
            city = f[6];
            cityCode = f[7];
            adCode = f[8];
            province = f[9];
            latitude = Double.parseDouble(f[10]);
            longitude = Double.parseDouble(f[11]);
        }

        /** Province, city (when it is not the province itself), district and street address. */
        public String formatAddress() {
            return province + (city.equals(province) ? "" : city) + district + address;
        }

        /** The keyword is part of the name, the type or the address (letters in any case). */
        public boolean matches(String keyword) {
            String k = keyword.trim().toLowerCase(Locale.ROOT);
            return name.toLowerCase(Locale.ROOT).contains(k) || typeName.contains(k) || typeCode.equals(k)
                    || formatAddress().toLowerCase(Locale.ROOT).contains(k);
        }

        /** The city given by name ("北京" or "北京市"), city code or area code. */
        public boolean inCity(String c) {
            String given = c.trim();
            return !given.isEmpty() && (city.startsWith(given) || given.startsWith(city)
                    || given.equals(cityCode) || given.equals(adCode));
        }

        public double distanceTo(double lat, double lon) {
            return distance(latitude, longitude, lat, lon);
        }
    }

    private static List<Place> places;

    private PlaceList() {}

    public static synchronized List<Place> all() {
        if (places == null) {
            List<Place> list = new ArrayList<>();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    PlaceList.class.getResourceAsStream("places.tsv"), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    if (!line.isEmpty() && !line.startsWith("#")) list.add(new Place(line.split("\t")));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            places = Collections.unmodifiableList(list);
        }
        return places;
    }

    /** The listed place nearest to the point. */
    public static Place nearest(double lat, double lon) {
        Place best = null;
        for (Place p : all()) {
            if (best == null || p.distanceTo(lat, lon) < best.distanceTo(lat, lon)) best = p;
        }
        return best;
    }

    /** Great-circle distance in metres. */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6_371_000 * Math.asin(Math.sqrt(a));
    }
}
