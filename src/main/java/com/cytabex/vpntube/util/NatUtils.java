/*
 * Loads the native library once, when the class is first used, and exposes a native call that
 * closes a file descriptor given by its number.
 */
package com.cytabex.vpntube.util;

public class NatUtils {

    static {
        System.loadLibrary("vpn-tube-lib");
    }


    public native static void closeFd(int fd);
}
