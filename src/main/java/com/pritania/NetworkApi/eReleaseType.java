/*
 * Release channels, which Gson reads from the lowercase strings release, beta and alpha.
 */
package com.pritania.NetworkApi;

import com.google.gson.annotations.SerializedName;

public enum eReleaseType {
    @SerializedName("release")
    RELEASE,
    @SerializedName("beta")
    BETA,
    @SerializedName("alpha")
    ALPHA,
}
