/*
 * Describes one file for Gson, with its location, hash, real and compressed sizes, a change state
 * and named links.
 */
package com.pritania.NetworkApi;

import com.google.gson.annotations.SerializedName;
import com.pritania.hal.Link;

import java.io.Serializable;
import java.util.HashMap;

public class FileInfo implements Serializable {
    /**
     * Gson reads these states from the JSON strings "0" to "3", so each annotation value must
     * match what the data sends.
     */
    public enum eState {
        @SerializedName("0")
        NONE,
        @SerializedName("1")
        ADD,
        @SerializedName("2")
        UPDATE,
        @SerializedName("3")
        DELETE,
        ;
    }

    @SerializedName("location")
    public String mLocation;
    @SerializedName("hash")
    public String mHash;
    @SerializedName("size")
    public long mRealSize;
    @SerializedName("compressedSize")
    public long mCompressedSize;
    @SerializedName("state")
    public eState mState;
    @SerializedName("_links")
    public HashMap<String, Link> mLinks;
}
