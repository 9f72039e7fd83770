// Stand-in for Google maps' PatternItem (com.google.android.gms.maps.model.PatternItem): one
// element of a stroke pattern.
package com.google.android.gms.maps.model;

public class PatternItem {
}
