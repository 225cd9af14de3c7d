/*
 * Shared form checks for fragments that collect a phone number or a password. checkPhoneNumber
 * shows its own toast and returns a boolean. checkPasswordStrength shows nothing and returns a
 * code for the caller to turn into a message.
 */
package com.wa.sdk.wa;

import com.wa.sdk.common.utils.StringUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormValidationFragment extends BaseFragment {

    /**
     * 检查手机号码
     *
     * @param phone 手机号码
     * @return 是否合法
     */
    protected boolean checkPhoneNumber(String phone) {
        if (StringUtil.isEmpty(phone)) {
            showShortToastRes(R.string.wa_sdk_mobile_is_empty);
            return false;
        }
        // matches needs the whole string to be "1" followed by exactly ten digits, so 11
        // characters starting with 1 pass, while 10 or 12 digits, or a leading 2, fail.
        if (phone.length() < 11 || !phone.matches("1\\d{10}")) {
            showShortToastRes(R.string.wa_sdk_please_enter_right_phone);
            return false;
        }
        return true;
    }

    /**
     * 检查密码强度
     *
     * @param password 密码
     * @return 0 合法，1 为空，2 过短，3 过长，4 无数字，5 无字母
     */
    protected int checkPasswordStrength(String password) {
        if (StringUtil.isEmpty(password)) {
            return 1;
        }
        if (password.length() < 6) {
            return 2;
        }
        if (password.length() > 16) {
            return 3;
        }
        Matcher digitMatcher = Pattern.compile("\\d").matcher(password);
        if (!digitMatcher.find()) {
            return 4;
        }
        Matcher letterMatcher = Pattern.compile("[a-zA-Z]").matcher(password);
        if (!letterMatcher.find()) {
            return 5;
        }
        return 0;
    }

}
