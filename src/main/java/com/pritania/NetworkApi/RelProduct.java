/*
 * Holds, for Gson, a title, an href, a directory restriction string and detection entries, all
 * read from capitalized JSON keys.
 */
package com.pritania.NetworkApi;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class RelProduct implements Serializable {
    @SerializedName("Title")
    public String mTitle;
    @SerializedName("Href")
    public String mHref;
    @SerializedName("DirRestriction")
    public String mDirRestriction;
    @SerializedName("Detection")
    public ArrayList<String> mDetection;
}
