/*
 * Checks the parameters of tracking events before they are reported and prepares the check result
 * for display. getRequiredKeys maps an event name to the keys it must carry, returning null for
 * events it has no rule for. validateContext and findParamRanges take such a key array: the first
 * builds the error text, and the second finds where each key and its value sit in a rendered info
 * string so they can be coloured. stripInternalLines removes the lines of internal fields from a
 * result message, working on a copy.
 */
package com.wa.sdk.wa;

import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.wa.sdk.core.WASdkProperties;
import com.wa.sdk.wa.track.model.Event;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public abstract class EventCheckUtils {
    
    /**
     * 根据事件类型定义其必传项
     * @param event 事件类型
     */
    public static String[] getRequiredKeys(String event) {
        // Exact names match case-sensitively, while the default branch lower-cases first; a null
        // event name throws NullPointerException at this switch.
        switch (event) {
            case "ghw_level_achieved":
                return new String[]{"level"};
            case "ghw_user_create":
                return new String[]{"serverId","gameUserId","level","nickname","registerTime"};
            case "ghw_initiated_purchase":
                // An empty array means the event is checked but needs no keys, so validateContext
                // returns its success text; this differs from null, which means there is no rule.
                return new String[]{};
            case "ghw_purchase":
                return new String[]{"itemName","itemAmount","price"};
            case "ghw_user_import":
                return new String[]{"serverId","gameUserId","isFirstEnter"};
            case "ghw_user_info_update":
                return new String[]{"serverId","gameUserId","nickname"};
            default:
                String event_lowercase = event.toLowerCase(Locale.ROOT);
                // Both matches ignore case. For example "GHW_SELF_LV5" requires level, and
                // "GHW_SELF_TUTORIAL_COMPLETED" is checked with no required keys.
                if(event_lowercase.contains("ghw_self_lv")){
                    return new String[]{"level"};
                }else if(event_lowercase.contains("ghw_self_tutorial_completed")){
                    return new String[]{};
                }else {
                    // Null means no rule exists for this event, so callers have to tell it apart
                    // from an empty array.
                    return null;
                }
        }
    }

    /**
     * 对当前事件的参数进行校验，具体规则如下：<br>
     * 1.必传项不能为空<br>
     * 2.serverId,gameUserId,userId不能为空<br>
     * 3.账号创建时间必须为13位
     * @param event 事件
     * @param requireKeys 必传项
     */
    public static String validateContext(Event event, String... requireKeys) {
        Map<String, Object> context = event.getContext();
        StringBuilder errors = new StringBuilder();
        // Keys with no case below, such as "level", add nothing to the result, so they always
        // pass.
        for (String param : requireKeys) {
            switch (param) {
                case "registerTime":{
                    Object value = context.get(param);
                    // Only the length of the string form is checked, so 1234567890123 (13 digits)
                    // passes, 1234567890 (10 digits) fails, and so does a missing value.
                    if(value == null || value.toString().length() != 13){
                        errors.append("\n◆" + param + "：长度不等于13；当前值：").append(value);
                    }
                    break;
                }
                case "userId":{
                    // userId, serverId and gameUserId come from the event's own getters, not from
                    // the context map.
                    String value = event.getUserId();
                    if(TextUtils.isEmpty(value) || "-1".equals(value)){
                        errors.append("\n◆" + param + "：未设置；当前值：").append(value);
                    }
                    break;
                }
                case "serverId":{
                    String value = event.getServerId();
                    // "_unknown" counts as unset here, as "-1" does for the two id checks.
                    if(TextUtils.isEmpty(value) || "_unknown".equals(value)){
                        errors.append("\n◆" + param + "：未设置；当前值：").append(value);
                    }
                    break;
                }
                case "gameUserId":{
                    String value = event.getGameUserId();
                    if(TextUtils.isEmpty(value) || "-1".equals(value)){
                        errors.append("\n◆" + param + "：未设置；当前值：").append(value);
                    }else if(value.equals(WASdkProperties.getInstance().getUserId())){//GameUserID不应与SdkUid一致
                        errors.append("\n◆" + param + "：设置异常，当前与SdkUid一致，建议使用游戏角色ID；当前值：").append(value);
                    }
                    break;
                }
                case "price":{
                    Object value = context.get(param);
                    // Any Number passes, so Integer 5 and Double 9.99 pass, while the string
                    // "9.99" fails.
                    if(!(value instanceof Number)){
                        errors.append("\n◆" + param + "：不为float；当前值：").append(value);
                    }
                    break;
                }
                case "itemName":
                case "nickname":{
                    Object value = context.get(param);
                    // Only null and "" fail; whitespace-only text and non-string objects pass.
                    if(value == null || "".equals(value)){
                        errors.append("\n◆" + param + "：为空；当前值：").append(value);
                    }
                    break;
                }
                case "itemAmount":{
                    Object value = context.get(param);
                    // Only Integer passes, so a Long 2 or a string "2" fails.
                    if(!(value instanceof Integer)){
                        errors.append("\n◆" + param + "：不为int；当前值：").append(value);
                    }
                    break;
                }
                case "isFirstEnter":{
                    // String.valueOf turns a missing value into "null", which fails; Integer 1 and
                    // string "1" both pass, Boolean true fails.
                    String value = String.valueOf(context.get(param));
                    if(!"1".equals(value) && !"0".equals(value)){
                        errors.append("\n◆" + param + "：非0或1；当前值：").append(value);
                    }
                    break;
                }
            }
        }
        // Each error line starts with a newline, so an empty builder means every key passed.
        return TextUtils.isEmpty(errors.toString()) ? "校验正常" : errors.toString();
    }

    /**
     * 获取必传项的颜色显示位置
     * @param event 事件
     * @param info 输出信息
     * @param requireKeys 必传项
     */
    public static ArrayList<int[]> findParamRanges(Event event,String info, String... requireKeys) {
        Map<String, Object> context = event.getContext();
        ArrayList<int[]> ranges = new ArrayList<>();
        for (String param : requireKeys) {
            // 找到keyInfo的起始位置
            int keyStartIndex = info.indexOf(param);
            if (keyStartIndex != -1) {
                String valueText = "";
                switch (param){
                    case "userId":
                        valueText = event.getUserId();
                        break;
                    case "serverId":
                        valueText = event.getServerId();
                        break;
                    case "gameUserId":
                        valueText = event.getGameUserId();
                        break;
                    default:
                        Object value = context.get(param);
                        valueText = value!=null?value.toString():"";
                        break;
                }
                // 找到对应值的结束位置
                int valueStartIndex = keyStartIndex - 1;
                // Worked case: "price" found at 10 gives start 9 and keyEnd 14; if "9.99" is found
                // at 16, the end is 20, giving range [9,20]. If the value is not found, indexOf
                // gives -1, so the minimum end, keyEnd + 3 = 17, wins.
                int valueEndIndex = info.indexOf(valueText, valueStartIndex) + valueText.length();
                int keyEndIndex = valueStartIndex + param.length();
                ranges.add(new int[]{valueStartIndex, Math.max(valueEndIndex,keyEndIndex + 3)});
            }
        }
        return ranges;
    }

    /**
     * 删除校验结果消息中不需显示的行
     * @param sb 校验结果消息
     */
    public static SpannableStringBuilder stripInternalLines(SpannableStringBuilder sb) {
        // The SpannableStringBuilder copy constructor copies text and spans, so the caller's
        // builder is left unchanged.
        SpannableStringBuilder clone = new SpannableStringBuilder(sb);
        String text = String.valueOf(clone);
        ArrayList<int[]> deleteRanges = new ArrayList<>();
        // where the current line starts, so that a repeated line is found where it stands
        int lineStart = 0;
        //确定哪些行需要被删除
        for (String line : text.split("\n")) {
            if (line.contains("sessionId：") || line.contains("deviceId：")
                    || line.contains("fingerId：") || line.contains("serialVersionUID：")
                    || line.contains("publishChannel：") || line.contains("appId：")
                    || line.contains("sdkVersion：") || line.contains("appSessionId：")
                    || line.contains("sdkTime：") || line.contains("value：")
                    || line.contains("platform：") || line.contains("event：")
            ) {
                // Starts one character earlier to take the preceding newline with the line; the
                // first line takes its trailing newline instead.
                int startIndex = Math.max(lineStart - 1, 0);
                // Example: in "a\nsdkTime：1\nb" the line starts at 2, so range [1,11) removes
                // "\nsdkTime：1" and leaves "a\nb".
                int endIndex = startIndex + line.length() + 1;
                deleteRanges.add(new int[]{startIndex, endIndex});
            }else if (line.contains("发送平台：")) {
                // This line keeps its preceding newline and takes its trailing one instead, so the
                // text around it joins on the earlier break.
                int startIndex = lineStart;
                int endIndex = startIndex + line.length() + 1;
                deleteRanges.add(new int[]{startIndex, endIndex});
            }
            // Plus one for the newline that split removed.
            lineStart += line.length() + 1;
        }
        //从末尾向前删除行
        for (int i = deleteRanges.size() - 1; i >= 0; i--) {
            int start = deleteRanges.get(i)[0];
            // The last line has no newline after it, and a line's newline may already be gone
            // with the line after it.
            int end = Math.min(deleteRanges.get(i)[1], clone.length());
            clone.delete(start, end);
        }
        return clone;
    }
}
