/*
 * Picks the update server's base host from the DOMAIN_VERSION meta-data value and builds the
 * version-check and language URLs from it. init must run first. It sets DOMAIN_VERSION, which the
 * is...Domain checks read, replaces VERSION_PROTOCOL_HOST with the resolved host and creates
 * STRICT_HOSTNAME_VERIFIER. Each URL getter appends a relative path to that host and passes the
 * result through HostNameResolver again. The nested verifier logs the certificate names before
 * applying Apache's strict name check.
 */
package com.ralsadex.update.utils;

import android.content.Context;
import android.text.TextUtils;

import com.ralsadex.framework.log.NLog;
import com.ralsadex.framework.network.HostNameResolver;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ssl.AbstractVerifier;

public class UrlConfig {

    private static final String VERSION_PROTOCOL_HOST_CHINA = "http://update-domestic.example/";
    private static final String VERSION_PROTOCOL_HOST_TESTING = "http://update-testing.example/";
    private static final String VERSION_PROTOCOL_HOST_GLOBAL = "http://update-global.example/";

    /**
     * Starts as the domestic host, so a URL built before init uses that host even though the
     * default domain is GLOBAL.
     */
    public static String VERSION_PROTOCOL_HOST = VERSION_PROTOCOL_HOST_CHINA;

    private static final String UPDATE_URL = "version/updateVersion";

    private static final String APK_LANGUAGE_URL = "version/getApkLanguageJson";

    /**
     * Null until init runs.
     */
    public static HostnameVerifier STRICT_HOSTNAME_VERIFIER = null;

    static final String DOMAIN_GLOBAL = "GLOBAL";

    static final String DOMAIN_CHINA = "CHINA";

    private static final String DOMAIN_TESTING = "TESTING";

    private static final String DOMAIN_DEFAULT = DOMAIN_GLOBAL;

    /**
     * Null until init; equalsIgnoreCase(null) is false, so before init every is...Domain method
     * returns false.
     */
    private static String DOMAIN_VERSION = null;

    public static void init(Context context) {
        context = context.getApplicationContext();
        String domain = ContextUtils.getMetaData(context, "DOMAIN_VERSION");
        // Missing or empty meta-data falls back to GLOBAL. The matches below ignore case, so
        // "china" still selects the domestic host.
        if (TextUtils.isEmpty(domain)) {
            domain = DOMAIN_DEFAULT;
        }
        DOMAIN_VERSION = domain;
        // A value matching none of the three names, such as "EUROPE", is still stored in
        // DOMAIN_VERSION but leaves VERSION_PROTOCOL_HOST as it was, and all three is...Domain
        // checks then return false.
        if (DOMAIN_GLOBAL.equalsIgnoreCase(domain)) {
            VERSION_PROTOCOL_HOST = VERSION_PROTOCOL_HOST_GLOBAL;
        } else if (DOMAIN_CHINA.equalsIgnoreCase(domain)) {
            VERSION_PROTOCOL_HOST = VERSION_PROTOCOL_HOST_CHINA;
        }else if(DOMAIN_TESTING.equalsIgnoreCase(domain)){
            VERSION_PROTOCOL_HOST = VERSION_PROTOCOL_HOST_TESTING;
        }
        // Host configuration is loaded before the resolve, and the flag is true only around this
        // one call. The getters later call resovleURL while it is false.
        HostNameResolver.NEED_HOST_RESOVLING = true;
        HostNameResolver.loadHostConfiguration();
        VERSION_PROTOCOL_HOST = HostNameResolver.resovleURL(UrlConfig.VERSION_PROTOCOL_HOST);
        HostNameResolver.NEED_HOST_RESOVLING = false;
        // Each init call creates a new verifier, replacing any earlier one.
        STRICT_HOSTNAME_VERIFIER = new HostnameVerifier();
    }

    /**
     * Tell whether the general locale is global.
     *
     * @return true, if the general locale is global. Otherwise false.
     */
    public static boolean isGlobalDomain() {
        return DOMAIN_GLOBAL.equalsIgnoreCase(DOMAIN_VERSION);
    }

    /**
     * Tell whether the general locale is in china domain.
     *
     * @return true, if the general locale is CHINA. Otherwise false.
     */
    public static boolean isDomesticDomain() {
        return DOMAIN_CHINA.equalsIgnoreCase(DOMAIN_VERSION);
    }

    public static boolean isTestingDomain(){
        return DOMAIN_TESTING.equalsIgnoreCase(DOMAIN_VERSION);
    }

    /**
     * 获取检查软件更新的地址
     */
    public static String getUpdateVersionURL() {
        // Joined by plain concatenation, so the result relies on the base host ending in "/" and
        // UPDATE_URL having no leading slash. For the global domain, the result is the global host
        // followed by version/updateVersion.
        StringBuffer buffer = new StringBuffer(VERSION_PROTOCOL_HOST);
        buffer.append(UPDATE_URL);
        return HostNameResolver.resovleURL(buffer.toString());
    }

    /**
     * 获取语言更新的地址
     */
    public static String getApkLanguageURL() {
        // Built the same way as getUpdateVersionURL, using the language JSON path.
        StringBuffer buffer = new StringBuffer(VERSION_PROTOCOL_HOST);
        buffer.append(APK_LANGUAGE_URL);
        return HostNameResolver.resovleURL(buffer.toString());
    }

    /**
     * Keeps AbstractVerifier's certificate handling and overrides only the final name comparison.
     * The protected constructor limits creation to this package and subclasses, so other callers
     * use STRICT_HOSTNAME_VERIFIER.
     */
    public static class HostnameVerifier extends AbstractVerifier {

        protected HostnameVerifier() {
        }

        @Override
        public void verify(String host, String[] cns, String[] subjectAlts)
                throws SSLException {
            NLog.i("UrlConfig", "host: %s", host);
            // Null arrays are skipped only for logging; both are passed on unchanged to the strict
            // check.
            if (cns != null) {
                for (int i = 0; i < cns.length; ++i) {
                    NLog.i("UrlConfig", "CN[%d]: %s", i, cns[i]);
                }
            }
            if (subjectAlts != null) {
                for (int i = 0; i < subjectAlts.length; ++i) {
                    NLog.i("UrlConfig", "SA[%d]: %s", i, subjectAlts[i]);
                }
            }
            // Passing true selects AbstractVerifier's strict mode, where a wildcard covers one
            // label only. Under it, *.b.example matches a.b.example but not x.a.b.example, and a
            // host that matches no name throws SSLException.
            verify(host, cns, subjectAlts, true);
        }
    }
}
