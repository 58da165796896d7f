package com.pritania.hal;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

// A single link entry in a HAL "_links" section.
public class Link implements Serializable {

    @SerializedName("href")
    public String mHref;

    /**
     * Stays false when the JSON omits "templated".
     */
    @SerializedName("templated")
    public boolean mTemplate;

    @SerializedName("method")
    public String mMethod;
}
