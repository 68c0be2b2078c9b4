package com.obsatix.util;

/**
 * Reads the strings that the code keeps hidden. No decoding is done here: de hands its argument
 * back unchanged.
 */
public class ZZDEUtil {
    public static String de(String s) {
        return s;
    }
}
