/*
 * Gson root object holding the array of product descriptions under the products key.
 */
package com.pritania.NetworkApi;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Products implements Serializable {
    @SerializedName("products")
    public ProductInfo mProductsInfo[];
}
