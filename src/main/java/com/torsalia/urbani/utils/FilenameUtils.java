package com.torsalia.urbani.utils;

public class FilenameUtils {

    /**
     * The last segment of a path, after any '/' or '\'. Null stays null.
     */
    public static String getName(String path) {
        if (path == null) {
            return null;
        }
        return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
    }

    /**
     * The text after the last dot of the file name, without the dot; "" when there is none.
     * "dir.v2/report.pdf" gives "pdf". Null stays null.
     */
    public static String getExtension(String path) {
        String name = getName(path);
        if (name == null) {
            return null;
        }
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }
}
