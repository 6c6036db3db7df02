// Stand-in for the AMap SDK's Inputtips: suggestions for a keyword from the stand-in's place list
// (PlaceList), places in the query's city first. Answers come on the main thread.
package com.amap.api.services.help;

import android.content.Context;
import android.os.Handler;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.PlaceList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Inputtips {
    private final Handler main;
    private final InputtipsQuery query;
    private InputtipsListener listener;

    public Inputtips(Context context, InputtipsQuery query) {
        this.main = new Handler(context.getMainLooper());
        this.query = query;
    }

    public void setInputtipsListener(InputtipsListener listener) {
        this.listener = listener;
    }

    /** An empty keyword is refused as an invalid parameter. */
    public void requestInputtipsAsyn() {
        String keyword = query.getKeyword() == null ? "" : query.getKeyword().trim();
        String city = query.getCity() == null ? "" : query.getCity();
        List<PlaceList.Place> found = new ArrayList<>();
        for (PlaceList.Place p : PlaceList.all()) {
            if (!keyword.isEmpty() && p.matches(keyword) && (!query.getCityLimit() || p.inCity(city))) found.add(p);
        }
        found.sort(Comparator.comparing(p -> !p.inCity(city)));
        List<Tip> tips = new ArrayList<>();
        for (PlaceList.Place p : found) tips.add(new Tip(p));
        int code = keyword.isEmpty() ? AMapException.CODE_AMAP_CLIENT_INVALID_PARAMETER : AMapException.CODE_AMAP_SUCCESS;
        main.post(() -> {
            if (listener != null) listener.onGetInputtips(code == AMapException.CODE_AMAP_SUCCESS ? tips : null, code);
        });
    }

    public interface InputtipsListener {
        void onGetInputtips(List<Tip> tips, int rCode);
    }
}
