// Stand-in support shared by the search SDK stand-ins (AMap search, Baidu search): the online POI
// database is a small file shipped beside this class (pois.json), searched by keyword, category,
// city and distance, in pages.
package com.syvonix.stubs.poi;

import com.google.gson.Gson;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class PoiStore {
    public static final class Entry {
        public String name, address, province, city, district, type;
        public double lat, lng;
    }

    private static List<Entry> entries;

    private PoiStore() { }

    public static synchronized List<Entry> all() {
        if (entries == null) {
            try (Reader r = new InputStreamReader(PoiStore.class.getResourceAsStream("pois.json"), StandardCharsets.UTF_8)) {
                entries = Collections.unmodifiableList(Arrays.asList(new Gson().fromJson(r, Entry[].class)));
            } catch (Exception e) {
                throw new IllegalStateException("POI file unreadable", e);
            }
        }
        return entries;
    }

    /** Great-circle distance in metres. */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    public static boolean inCity(Entry e, String city) {
        if (city == null || city.isEmpty()) return true;
        String c = city.replace("市", ""), own = e.city.replace("市", "");
        return !c.isEmpty() && (own.contains(c) || c.contains(own));
    }

    /**
     * Entries that contain the keyword (name, address or type) and one of the '|'-separated
     * categories, each when given. With a centre, only those within radius (metres, above 0)
     * stay, nearest first. A city keeps only its entries when cityLimit, else comes first.
     */
    public static List<Entry> search(String keyword, String categories, final String city, boolean cityLimit,
                                     final Double lat, final Double lng, int radius) {
        List<Entry> out = new ArrayList<>();
        for (Entry e : all()) {
            if (keyword != null && !keyword.isEmpty()
                    && !(e.name.contains(keyword) || e.address.contains(keyword) || e.type.contains(keyword))) continue;
            if (categories != null && !categories.isEmpty() && !matchesCategory(e, categories)) continue;
            if (cityLimit && !inCity(e, city)) continue;
            if (lat != null && lng != null && radius > 0 && distance(lat, lng, e.lat, e.lng) > radius) continue;
            out.add(e);
        }
        Collections.sort(out, new Comparator<Entry>() {
            @Override public int compare(Entry a, Entry b) {
                int c = Boolean.compare(!inCity(a, city), !inCity(b, city));
                if (c != 0 || lat == null || lng == null) return c;
                return Double.compare(distance(lat, lng, a.lat, a.lng), distance(lat, lng, b.lat, b.lng));
            }
        });
        return out;
    }

    private static boolean matchesCategory(Entry e, String categories) {
        for (String c : categories.split("\\|")) if (!c.isEmpty() && e.type.contains(c)) return true;
        return false;
    }

    /** The page at 0-based index, empty past the end. */
    public static <T> List<T> page(List<T> list, int index, int size) {
        int from = Math.max(index, 0) * size;
        if (from >= list.size() || size <= 0) return new ArrayList<>();
        return new ArrayList<>(list.subList(from, Math.min(from + size, list.size())));
    }
}
