// Stand-in for AMap's search SDK (com.amap.api.services.help.InputtipsQuery).
package com.amap.api.services.help;

import com.amap.api.services.core.LatLonPoint;

public class InputtipsQuery {
    final String keyword, city;
    private boolean cityLimit;
    private LatLonPoint location;

    public InputtipsQuery(String keyword, String city) {
        this.keyword = keyword;
        this.city = city;
    }

    public String getKeyword() { return keyword; }
    public boolean getCityLimit() { return cityLimit; }
    public void setCityLimit(boolean limit) { cityLimit = limit; }
    public LatLonPoint getLocation() { return location; }
    public void setLocation(LatLonPoint location) { this.location = location; }
}
