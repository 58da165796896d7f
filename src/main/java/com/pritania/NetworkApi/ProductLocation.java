/*
 * Works out where a product lives on disk from a base directory, a relative path and optional
 * detection entries. resolvePath picks one of three cases. With detection entries, it calls
 * resolveDir to climb from the base directory toward the root until it finds a directory
 * containing every entry, then appends the relative path.
 */
package com.pritania.NetworkApi;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ProductLocation implements Serializable {
    @SerializedName("path")
    String mPath;
    @SerializedName("detection")
    String[] mDetection;

    /**
     * Checks the current directory for each entry; at the first missing one it moves to the parent
     * and starts again. For example, for /a/b/c with detection [x], where only /a/x exists, it
     * returns /a. It throws once there are no parents left.
     */
    private static Path resolveDir(final String productDir, final String[] detection) throws Exception {
        Path path = Paths.get(productDir);
        boolean somethingWasntFound = true;
        while (somethingWasntFound) {
            if (path == null) {
                throw new Exception("Can't find necessary dir in the path: <" + productDir + "> with detection: <" + detectionToString(detection) + ">. \n"
                        + "Probably you try to update the product that is placed in an incorrect folder.");
            }
            somethingWasntFound = false;
            for (final String detectionItem : detection) {
                if (Files.notExists(Paths.get(path.toString(), detectionItem))) {
                    somethingWasntFound = true;
                    path = path.getParent();
                    break;
                }
            }
        }
        return path;
    }

    public Path resolvePath(final String productDir) throws Exception {
        if ((mPath == null) || (mPath.length() == 0) || (mPath.equals("."))) {
            return Paths.get(productDir);
        } else if ((mDetection == null) || (mDetection.length == 0)) {
            return Paths.get(productDir, mPath).normalize();
        }
        return Paths.get(resolveDir(productDir, mDetection).toString(), mPath).normalize();
    }

    private static String detectionToString(final String[] detection) {
        String out = "[";
        for (final String detectionItem : detection) {
            out += detectionItem + ",";
        }
        out += "]";
        return out;
    }
}
