/*
 * Builds the list of countries with their dialing codes, with preferred countries moved to the
 * front. initDialingCodeData reads a JSON array bundled in the assets. It then takes the user's
 * country and a comma-separated country list from the online client parameters, fills those
 * entries with the name and code from the JSON, and places them ahead of all other countries.
 * getFlagResId maps a country code to a drawable named after it.
 */
package com.wa.sdk.wa.common.utils;

import android.content.Context;
import android.text.TextUtils;

import com.wa.sdk.common.utils.LogUtil;
import com.wa.sdk.common.utils.WAUtil;
import com.wa.sdk.wa.core.WASdkOnlineParameter;
import com.wa.sdk.wa.LogTags;
import com.wa.sdk.wa.DialingCodeBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class IntlDialingCodeUtils {


    public static int getFlagResId(Context context, String nation) {
        // Locale.ROOT makes the lowercasing independent of the device language. For example, "US"
        // looks up the drawable wa_flag_us through WAUtil.getIdentifier.
        String resName = "wa_flag_" + nation.toLowerCase(Locale.ROOT);
        return WAUtil.getIdentifier(context, resName, "drawable");
    }

    public static List<DialingCodeBean> initDialingCodeData(Context context) {
        List<DialingCodeBean> result = new ArrayList<>();
        //解析JSON
        try {
            String json = WAUtil.loadDataFromAsset(context, "data/IntlDialingCode.json");
            JSONArray jsonArray = new JSONArray(json);
            String name;
            String iso2;
            String dialCode;
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                name = jsonObject.optString("name");
                iso2 = jsonObject.optString("iso2");
                dialCode = jsonObject.optString("dialCode");
                result.add(new DialingCodeBean(name, iso2, dialCode));
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(LogTags.TAG, "国家区号JSON解析异常：" + e.getMessage());
            return result;
        }

        String userCountry = WAUtil.getUserCountry(context);
        String mobileCountry = WASdkOnlineParameter.getInstance().getClientParameter().getMobileCountry();
        String[] mobileCountryList;
        if (TextUtils.isEmpty(mobileCountry)) {
            mobileCountryList = new String[0];
        } else {
            mobileCountryList = mobileCountry.split(",");
        }
        LogUtil.v(LogTags.TAG, "用户国家：" + userCountry + ",后台配置：" + mobileCountry);
        ArrayList<DialingCodeBean> customizedCountryList = new ArrayList<>();
        // The user's country goes first, then the backend countries in their listed order,
        // skipping any equal to the user's country. The comparison is case-sensitive, so "US" and
        // "us" would both be kept.
        if (!TextUtils.isEmpty(userCountry)) {
            customizedCountryList.add(new DialingCodeBean("", userCountry, ""));
        }
        if (mobileCountryList.length > 0) {
            for (String country : mobileCountryList) {
                if (!country.equals(userCountry)) {
                    customizedCountryList.add(new DialingCodeBean("", country, ""));
                }
            }
        }

        ArrayList<DialingCodeBean> tempList = new ArrayList<>();
        for (DialingCodeBean bean : result) {
            boolean flag = true;
            for (int i = 0; i < customizedCountryList.size(); i++) {
                DialingCodeBean target = customizedCountryList.get(i);
                // A JSON entry matches only if its iso2 equals the preferred code lowercased, so
                // the JSON codes must be lowercase. Matched JSON entries stay out of tempList, so
                // each country appears once, at the front. If a code is duplicated, only the first
                // copy gets filled.
                if (bean.getIso2().equals(target.getIso2().toLowerCase())) {
                    target.setName(bean.getName());
                    target.setDialCode(bean.getDialCode());
                    flag = false;
                    break;
                }
            }
            if (flag) {
                tempList.add(bean);
            }
        }

        ArrayList<DialingCodeBean> delList = new ArrayList<>();
        for (DialingCodeBean bean : customizedCountryList) {
            //删除不正确的国家偏好数据
            if (TextUtils.isEmpty(bean.getName())) {
                delList.add(bean);
            }
        }
        customizedCountryList.removeAll(delList);
        tempList.addAll(0, customizedCountryList);
        return tempList;
    }
}
