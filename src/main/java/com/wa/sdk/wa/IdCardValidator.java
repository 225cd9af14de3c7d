package com.wa.sdk.wa;

import java.util.Calendar;
import java.util.regex.Pattern;

/**
 * Checks the name and the number of a Chinese resident identity card (GB 11643, 18 characters).
 */
public class IdCardValidator {

    /**
     * Weights of the first 17 digits for the check digit.
     */
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};

    /**
     * Check characters by (weighted sum mod 11).
     */
    private static final char[] CHECK_CODES = {'1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2'};

    /**
     * 17 digits, the first one not 0, then a digit or X.
     */
    private static final Pattern ID_PATTERN = Pattern.compile("^[1-9]\\d{16}[0-9Xx]$");

    /**
     * Han characters, optionally in parts joined by a middle dot, as in "阿依古丽·买买提".
     */
    private static final Pattern NAME_PATTERN =
            Pattern.compile("^[\\u3400-\\u4dbf\\u4e00-\\u9fa5]+(·[\\u3400-\\u4dbf\\u4e00-\\u9fa5]+)*$");

    private static final int NAME_MIN_LENGTH = 2;
    private static final int NAME_MAX_LENGTH = 30;

    private IdCardValidator() {
    }

    /**
     * An 18-character resident ID number: a province code from 11 to 82, a real birth date from
     * 1900 up to today at positions 7 to 14, and the check character (X in either case) that the
     * first 17 digits give.
     */
    public static boolean isValidIdNumber(String idNumber) {
        if (idNumber == null || !ID_PATTERN.matcher(idNumber).matches()) {
            return false;
        }
        int province = Integer.parseInt(idNumber.substring(0, 2));
        if (province < 11 || province > 82) {
            return false;
        }
        if (!isValidBirthDate(idNumber.substring(6, 14))) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (idNumber.charAt(i) - '0') * WEIGHTS[i];
        }
        char check = Character.toUpperCase(idNumber.charAt(17));
        return CHECK_CODES[sum % 11] == check;
    }

    /**
     * A name of 2 to 30 characters: Han characters, with middle dots only between parts.
     */
    public static boolean isValidName(String name) {
        if (name == null) {
            return false;
        }
        int length = name.length();
        if (length < NAME_MIN_LENGTH || length > NAME_MAX_LENGTH) {
            return false;
        }
        return NAME_PATTERN.matcher(name).matches();
    }

    /**
     * @param date yyyyMMdd
     */
    private static boolean isValidBirthDate(String date) {
        int year = Integer.parseInt(date.substring(0, 4));
        int month = Integer.parseInt(date.substring(4, 6));
        int day = Integer.parseInt(date.substring(6, 8));
        if (year < 1900 || month < 1 || month > 12 || day < 1) {
            return false;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, 1);
        if (day > calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            return false;
        }
        calendar.set(Calendar.DAY_OF_MONTH, day);
        // A birth date in the future is not valid.
        return !calendar.after(Calendar.getInstance());
    }
}
