/*
 * Stand-in for the Siemens phone's SMS API (com.siemens.mp.gsm), which no registry serves. A sent
 * text is delivered the only way this machine can, as one line "SMS <number>: <text>" on standard
 * output.
 */
package com.siemens.mp.gsm;

public class SMS {
    public static void send(String number, String text) {
        System.out.println("SMS " + number + ": " + text);
    }
}
