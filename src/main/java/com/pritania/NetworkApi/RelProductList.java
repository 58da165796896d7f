/*
 * Gson wrapper that reads the list of RelProduct entries from the Items key.
 */
package com.pritania.NetworkApi;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class RelProductList implements Serializable {
    @SerializedName("Items")
    public ArrayList<RelProduct> mRelProducts;
}
