// Stand-in for the AMap SDK's PoiSearch: keyword search, a page at a time, on the stand-in's place list
// (PlaceList); places in the query's city come first. Answers come on the main thread.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.PlaceList;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class PoiSearch {
    private final Handler main;
    private final Query query;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.main = new Handler(context.getMainLooper());
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    /** A search with neither keyword nor type is refused as an invalid parameter. */
    public void searchPOIAsyn() {
        String keyword = query.getQueryString() == null ? "" : query.getQueryString().trim();
        String type = query.getCategory() == null ? "" : query.getCategory().trim();
        String city = query.getCity() == null ? "" : query.getCity();
        List<PlaceList.Place> found = new ArrayList<>();
        for (PlaceList.Place p : PlaceList.all()) {
            if ((keyword.isEmpty() || p.matches(keyword)) && (type.isEmpty() || p.matches(type))) found.add(p);
        }
        found.sort(Comparator.comparing(p -> !p.inCity(city)));
        int size = query.getPageSize(), from = (query.getPageNum() - 1) * size;
        ArrayList<PoiItem> page = new ArrayList<>();
        for (int i = from; i >= 0 && i < Math.min(found.size(), from + size); i++) page.add(new PoiItem(found.get(i)));
        boolean valid = !keyword.isEmpty() || !type.isEmpty();
        PoiResult result = valid ? new PoiResult(query, page, (found.size() + size - 1) / size) : null;
        int code = valid ? AMapException.CODE_AMAP_SUCCESS : AMapException.CODE_AMAP_CLIENT_INVALID_PARAMETER;
        main.post(() -> {
            if (listener != null) listener.onPoiSearched(result, code);
        });
    }

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemSearched(PoiItem item, int rCode);
    }

    /** A keyword, a type ("" for any) and a city, with the page to give (from 1) and its size. */
    public static class Query {
        private final String queryString, category, city;
        private int pageSize = 20;
        private int pageNum = 1;

        public Query(String queryString, String category, String city) {
            this.queryString = queryString;
            this.category = category;
            this.city = city;
        }

        public String getQueryString() {
            return queryString;
        }

        public String getCategory() {
            return category;
        }

        public String getCity() {
            return city;
        }

        public int getPageSize() {
            return pageSize;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public int getPageNum() {
            return pageNum;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }
    }
}
