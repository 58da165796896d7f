/*
 * Holds a major.minor.patch version as three mutable ints that both Java serialization and Gson
 * can carry, with Gson reading and writing them under lowercase JSON keys.
 */
package com.pritania.Domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Version implements Serializable {
    public Version(int inMajor, int inMinor, int inPatch)
    {
        mMajor = inMajor;
        mMinor = inMinor;
        mPatch = inPatch;
    }
    public int getMajor() {
        return mMajor;
    }

    public void setMajor(int inMajor) {
        this.mMajor = inMajor;
    }

    public int getMinor() {
        return mMinor;
    }

    public void setMinor(int inMinor) {
        this.mMinor = inMinor;
    }

    public int getPatch() {
        return mPatch;
    }

    public void setPatch(int inPatch) {
        this.mPatch = inPatch;
    }

    @Override
    public String toString() {
        // Joins the parts with dots, so new Version(1, 4, 0) gives "1.4.0".
        return mMajor + "." + mMinor + "." + mPatch;
    }

   /**
    * Gson uses these names rather than the field names, so JSON looks like
    * {"major":1,"minor":4,"patch":0}.
    */
   @SerializedName("major")
   int mMajor;
   @SerializedName("minor")
   int mMinor;
   @SerializedName("patch")
   int mPatch;
}
