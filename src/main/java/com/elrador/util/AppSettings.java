/*
 * Keeps one process-wide registry of base URLs, one per environment name, each stored as a Setting
 * with a regex that matches its host. Callers register URLs with addNew, pick one with
 * setEnvironmentTo, then read it through getCurrentSettings. The same slash-based host parser
 * serves both the regex and Setting.getDomain.
 */
package com.elrador.util;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class AppSettings {
    private static AppSettings  instance        = null;
    private Map<String, Setting> appSettingMap  = new HashMap<>();
    private String currentEnv                   = "";

    protected AppSettings() {}

    public static AppSettings getInstance() {
        if(instance == null) {
            instance = new AppSettings();
        }

        return instance;
    }

    public static Setting getCurrentSettings() {
        return getInstance()._getSettings();
    }

    public static void setEnvironmentTo(String env) {
        getInstance()._setEnvironmentTo(env);
    }

    public void addNew(String env, String url) {
        String regexPattern = _regexifyDomain( url );
        appSettingMap.put(env, new Setting(url, regexPattern));
    }

    private void _setEnvironmentTo(String env) {
        this.currentEnv = env;
    }

    private Setting _getSettings() {

        // Adding the same environment name again replaces the earlier Setting; an unregistered
        // name makes this null, so getCurrentSettings returns null too.
        return appSettingMap.get(currentEnv);
    }

    private String _regexifyDomain( String url ) {
        return _getDomainFromUrl( url, false ).replace( ".", "\\." );
    }

    private String _getDomainFromUrl( String url, boolean withProtocol ) {
        StringTokenizer tokens = new StringTokenizer( url, "/" );
        int counter = 0;
        String domain = "";

        while ( tokens.hasMoreElements() ) {
            String token = tokens.nextElement().toString();

            if ( withProtocol ) {
                domain += token;
                if ( counter == 0 ) {
                    domain += "//";
                }
            } else {
                domain = token;
            }

            if ( counter == 1 ) {
                break;
            }

            counter++;
        }

        return domain;
    }

    public class Setting {
        private String url;
        private String regexPattern;

        public Setting( String url, String regexPattern ) {
            this.url = url;
            this.regexPattern = regexPattern;
        }

        public String getUrl() {
            return this.url;
        }

        public String getRegexPattern() {
            return this.regexPattern;
        }

        public String getDomain() {
            return AppSettings.this._getDomainFromUrl(url, true);
        }
    }
}
