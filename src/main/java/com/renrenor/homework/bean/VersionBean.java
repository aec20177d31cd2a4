/*
 * Wraps a VersionBody under data; VersionBody carries version, versionNum, updateContent and url,
 * all Strings and all read-only.
 */
package com.renrenor.homework.bean;

/**
 * 版本检查结果
 */
public class VersionBean {

    private VersionBody data;

    public VersionBody getData() {
        return data;
    }

    /** 新版本信息 */
    public static class VersionBody {
        /**
         * Both version and versionNum are Strings; nothing in this class compares or parses them.
         */
        private String version;
        private String versionNum;
        private String updateContent;
        private String url;

        public String getVersion() {
            return version;
        }

        public String getVersionNum() {
            return versionNum;
        }

        public String getUpdateContent() {
            return updateContent;
        }

        public String getUrl() {
            return url;
        }
    }
}
