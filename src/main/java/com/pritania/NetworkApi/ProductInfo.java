/*
 * Describes a product for Gson: its identity, location, a nested tree of sub-products and a list
 * of typed snapshots. removeUnnecessarySnapshots cuts the snapshot array down to one entry per
 * product. It picks that entry by release channel, with fallback, and then repeats the same choice
 * through the sub-products. getSnapshotByType and containsSnapshotType do the lookups it needs.
 */
package com.pritania.NetworkApi;

import com.google.gson.annotations.SerializedName;
import com.pritania.hal.Link;

import java.io.Serializable;
import java.util.HashMap;

public class ProductInfo implements Serializable {
    /**
     * These are the snapshot type strings that are compared against ProductInfoSnapshot.mType.
     */
    public static String typeRelease = "release";
    public static String typeBeta = "beta";
    public static String typeAlpha = "alpha";

    @SerializedName("id")
    public String mId;
    @SerializedName("name")
    public String mName;
    @SerializedName("distributor")
    public String mDistributor;
    @SerializedName("location")
    public ProductLocation mLocation;
    @SerializedName("blockMessage")
    public String mBlocked;
    @SerializedName("subProducts")
    public ProductInfo mSubProducts[];
    @SerializedName("snapshots")
    public ProductInfoSnapshot mSnapshots[];
    @SerializedName("_links")
    public HashMap<String, Link> mLinks;

    /**
     * Searches in order and returns the first snapshot whose type equals the argument exactly,
     * case included. Returns null when none matches or the array was absent from the JSON.
     */
    public ProductInfoSnapshot getSnapshotByType(final String in) {
        if (mSnapshots != null) {
            for (final ProductInfoSnapshot item : mSnapshots) {
                if (item.mType.equals(in)) {
                    return item;
                }
            }
        }
        return null;
    }

    public boolean containsSnapshotType(final String type) {
        return getSnapshotByType(type) != null;
    }

    /**
     * Replaces mSnapshots with a one-element array holding the most preferred snapshot that
     * exists. The alpha flag takes priority over beta: alpha falls back to beta and then release,
     * beta falls back to release, and with neither flag only release is accepted. For example,
     * with useBetaRelease and snapshots [release, alpha], the result is [release]. It throws when
     * no acceptable type exists.
     */
    public void removeUnnecessarySnapshots(boolean useAlphaRelease, boolean useBetaRelease) throws Exception {
        if (useAlphaRelease) {
            if (containsSnapshotType(ProductInfo.typeAlpha)) {
                mSnapshots = new ProductInfoSnapshot[]{getSnapshotByType(ProductInfo.typeAlpha)};
            } else if (containsSnapshotType(ProductInfo.typeBeta)) {
                mSnapshots = new ProductInfoSnapshot[]{getSnapshotByType(ProductInfo.typeBeta)};
            } else if (containsSnapshotType(ProductInfo.typeRelease)) {
                mSnapshots = new ProductInfoSnapshot[]{getSnapshotByType(ProductInfo.typeRelease)};
            } else {
                throw new Exception("Could't retrieve the necessary snapshot");
            }
        } else if (useBetaRelease) {
            if (containsSnapshotType(ProductInfo.typeBeta)) {
                mSnapshots = new ProductInfoSnapshot[]{getSnapshotByType(ProductInfo.typeBeta)};
            } else if (containsSnapshotType(ProductInfo.typeRelease)) {
                mSnapshots = new ProductInfoSnapshot[]{getSnapshotByType(ProductInfo.typeRelease)};
            } else {
                throw new Exception("Could't retrieve the necessary snapshot");
            }
        } else {
            if (containsSnapshotType(ProductInfo.typeRelease)) {
                mSnapshots = new ProductInfoSnapshot[]{getSnapshotByType(ProductInfo.typeRelease)};
            } else {
                throw new Exception("Could't retrieve the necessary snapshot");
            }
        }

        for (final ProductInfo sub : mSubProducts) {
            sub.removeUnnecessarySnapshots(useAlphaRelease, useBetaRelease);
        }
    }
}
