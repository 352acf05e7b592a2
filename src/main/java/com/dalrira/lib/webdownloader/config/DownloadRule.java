package com.dalrira.lib.webdownloader.config;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.dalrira.lib.webdownloader.Request;

import java.util.Map;

/**
 * The download rules: the remote config of ConfigCenter, or the defaults when there is no request.
 * Bits of the white list scope say which switches only apply to white-listed urls; an empty white
 * list lets every url through.
 */
public class DownloadRule {
    private static final int SCOPE_DOWNLOAD = 1;
    private static final int SCOPE_SILENT_PORTER = 1 << 1;
    private static final int SCOPE_AUTO_OPEN = 1 << 2;
    /**
     * All 28 low bits are set, so by default download, silent porter and auto open are all limited
     * to white-listed urls.
     */
    private static final int DEFAULT_SCOPE = 0x0FFFFFFF;

    private final Request mRequest;
    private final ConfigCenter mConfigCenter;

    public DownloadRule(Context context, Request request) {
        mRequest = request;
        // Without a request there is no config center, and every switch takes its built-in
        // default.
        mConfigCenter = request == null ? null : new ConfigCenter(context, request);
    }

    public Request getRequest() {
        return mRequest;
    }

    public void tryRequestConfig(boolean alwaysRequest) {
        if (mConfigCenter != null) {
            mConfigCenter.tryRequestConfig(!alwaysRequest);
        }
    }

    private Map<String, String> whiteList() {
        return mConfigCenter == null ? null : mConfigCenter.getWhiteListWithOwners();
    }

    /**
     * The white list entry matching the url: its host, a parent domain of it, or a url prefix.
     */
    private String findEntry(String url) {
        Map<String, String> list = whiteList();
        // A null list or an empty url matches nothing.
        if (list == null || TextUtils.isEmpty(url)) {
            return null;
        }
        String host = Uri.parse(url).getHost();
        // Entries are tried in the map's iteration order, and the first match wins.
        for (String entry : list.keySet()) {
            if (TextUtils.isEmpty(entry)) {
                continue;
            }
            // A host match covers the entry and any subdomain: entry "b.com" matches host
            // "a.b.com" but not "ab.com".
            if (matchesPrefix(url, entry) || (host != null && (host.equals(entry) || host.endsWith("." + entry)))) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Whether the url starts with the entry and, when the entry ends inside the host part,
     * the url's host part ends there too.
     */
    private static boolean matchesPrefix(String url, String entry) {
        if (!url.startsWith(entry)) {
            return false;
        }
        // Prefix checks begin past the entry's scheme, if it has one.
        int start = entry.indexOf("://");
        start = start < 0 ? 0 : start + 3;
        if (start >= entry.length()) {
            return true;
        }
        // If the entry already reaches into the path, query or fragment, the plain prefix is
        // enough.
        for (int i = start; i < entry.length(); i++) {
            if ("/?#".indexOf(entry.charAt(i)) >= 0) {
                return true;
            }
        }
        return url.length() == entry.length() || "/?#:".indexOf(url.charAt(entry.length())) >= 0;
    }

    public String getUrlOwner(String url) {
        String entry = findEntry(url);
        // Null when no entry matches or there is no config center.
        return entry == null ? null : whiteList().get(entry);
    }

    private boolean inScope(String url, int scopeBit) {
        int scope = mConfigCenter == null ? DEFAULT_SCOPE : mConfigCenter.getWhiteListFlag(DEFAULT_SCOPE);
        // A switch whose scope bit is clear applies to every url.
        if ((scope & scopeBit) == 0) {
            return true;
        }
        Map<String, String> list = whiteList();
        // When the bit is set, a missing or empty white list still lets every url through.
        return list == null || list.isEmpty() || findEntry(url) != null;
    }

    public boolean isDownloadEnable(String url) {
        // Both the global switch and the white-list scope must allow the url.
        boolean enable = mConfigCenter == null || mConfigCenter.isDownloadEnable();
        return enable && inScope(url, SCOPE_DOWNLOAD);
    }

    public boolean isCoverInstall() {
        return mConfigCenter == null || mConfigCenter.isCoverInstall(true);
    }

    /**
     * Permit and wifi-only default to false and the other switches to true, both without a config
     * center and as the value handed to it.
     */
    public boolean isDownloadPermitNeeded() {
        return mConfigCenter != null && mConfigCenter.isDownloadPermitNeeded(false);
    }

    public boolean isWifiOnly() {
        return mConfigCenter != null && mConfigCenter.isTrafficOptimized(false);
    }

    public boolean isSilentPorter(String url) {
        boolean silent = mConfigCenter == null || mConfigCenter.isSilentPorter(true);
        return silent && inScope(url, SCOPE_SILENT_PORTER);
    }

    public boolean isAutoDelete() {
        return mConfigCenter == null || mConfigCenter.isAutoDelete(true);
    }

    public boolean isAutoOpen(String url) {
        boolean open = mConfigCenter == null || mConfigCenter.isAutoOpen(true);
        return open && inScope(url, SCOPE_AUTO_OPEN);
    }
}
