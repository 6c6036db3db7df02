// Stand-in for the AMap SDK's Doorway: a station entrance or exit (the stand-in's plain routes hold none).
package com.amap.api.services.route;

public class Doorway {
    private final String name;

    Doorway(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
