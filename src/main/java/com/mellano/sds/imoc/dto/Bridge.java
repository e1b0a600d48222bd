/*
 * Holds a dial-in phone number and builds tel: URIs from it, optionally replacing a placeholder
 * with a device identifier converted to digits.
 */
package com.mellano.sds.imoc.dto;

import android.annotation.SuppressLint;
import android.net.Uri;

import java.io.Serializable;

public class Bridge implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String UID_PLACEHOLDER = "_PHONE_UID_";

    public String phoneNumber;

    public boolean uidRequired;

    /**
     * Lower-cases the identifier, keeps digits as they are, and turns every other character into
     * its code minus 96, zero-padded to two digits; for example "A1b" gives "01" + "1" + "02" =
     * "01102". A null uid throws.
     */
    @SuppressLint("DefaultLocale")
    public static String convertUid(String uid) {
        StringBuilder builder = new StringBuilder();

        for (char ch : uid.toLowerCase().toCharArray()) {
            if (Character.isDigit(ch) == true) {
                builder.append(ch);
            } else {
                // letters become their two-digit position in the alphabet
                int val = (byte) ch - 96;
                builder.append(String.format("%02d", val));
            }
        }
        return builder.toString();
    }

    /**
     * Every placeholder occurrence is replaced by the converted uid, then the whole number is
     * percent-encoded with Uri.encode before the tel: scheme is added.
     */
    public String getURI(String uid) {
        String val = convertUid(uid);
        return String.format("tel:%s", Uri.encode(phoneNumber.replace(UID_PLACEHOLDER, val)));
    }

    public String getURI() {
        return String.format("tel:%s", Uri.encode(phoneNumber));
    }
}
