/*
 * Describes one product snapshot for Gson: its channel type string, a number, short and full
 * descriptions, and named links.
 */
package com.pritania.NetworkApi;

import com.google.gson.annotations.SerializedName;
import com.pritania.hal.Link;

import java.io.Serializable;
import java.util.HashMap;

public class ProductInfoSnapshot implements Serializable {
    @SerializedName("type")
    public String mType;
    @SerializedName("number")
    public long mNumber;
    @SerializedName("shortDesc")
    public String mShortDesc;
    @SerializedName("fullDesc")
    public String mFullDesc;
    @SerializedName("_links")
    public HashMap<String, Link> mLinks;
}
