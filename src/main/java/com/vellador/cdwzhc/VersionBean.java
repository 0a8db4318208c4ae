/*
 * Read-only form of the version-check reply: the nested AndroidVersion carries version, download
 * url and title in private fields that only the parser fills, since no constructor or setter sets
 * them.
 */
package com.vellador.cdwzhc;

/**
 * 更新服务器 /api/App/CheckAndroidVersion 的应答，由 Gson 解析
 */
public class VersionBean {

    private AndroidVersion androidVersion;

    public AndroidVersion getAndroidVersion() {
        return androidVersion;
    }

    public static class AndroidVersion {
        private String version;
        private String url;
        private String title;

        public String getVersion() {
            return version;
        }

        public String getUrl() {
            return url;
        }

        public String getTitle() {
            return title;
        }
    }
}
