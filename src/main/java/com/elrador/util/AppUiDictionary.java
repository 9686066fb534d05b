/*
 * Reads named, space-separated lists from the activity's text resources and can turn each
 * "key=>value" entry into a map; initialize must run before any lookup because getGroup uses the
 * stored activity directly.
 */
package com.elrador.util;

import com.elrador.BaseActivity;

import java.util.HashMap;
import java.util.Map;

public class AppUiDictionary {
    private static AppUiDictionary  dictionary;
    private String                  LOG_TAG         = "";
    private BaseActivity            activity;

    public static AppUiDictionary getInstance() {
        if( dictionary == null ) {
            dictionary = new AppUiDictionary();
        }

        return dictionary;
    }

    public static void initialize( BaseActivity activity ) {
        AppUiDictionary instance = getInstance();
        instance.activity = activity;
        instance.LOG_TAG = "TV5APP";
    }

    public static String[] getViewGroup( String group ) {
        return getInstance().getGroup(group);
    }

    public static Map<String, String> getViewGroupMapping( String group ) {
        return getInstance().getGroupWithMapping(group);
    }

    public Map<String, String> getGroupWithMapping( String group ) {
        String[] uiGroup = getGroup(group);
        Map<String, String> groupMapping = new HashMap<>();

        for( int i = 0; i < uiGroup.length; i++ ) {
            // Each entry must contain "=>", e.g. "email=>emailField" maps email to emailField; a
            // repeated key keeps the last value.
            String[] fieldMap = uiGroup[i].split("=>");
            groupMapping.put(fieldMap[0], fieldMap[1]);
        }

        return groupMapping;
    }

    public String[] getGroup( String group ) {
        // The text is split on a single space, so two spaces in a row produce an empty entry.
        return activity.getText(group).split(" ");
    }
}
