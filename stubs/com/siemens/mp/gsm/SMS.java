/*
 * Stand-in for the Siemens phone's SMS API (com.siemens.mp.gsm), which no registry serves; only
 * the member that the program calls.
 */
package com.siemens.mp.gsm;

public class SMS {
    public static void send(String number, String text) {
    }
}
