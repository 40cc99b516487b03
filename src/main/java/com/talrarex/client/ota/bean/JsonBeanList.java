/*
 * Gson target for the body of the "ota" response: HttpExecutor.JSONTOBean maps the body onto this
 * type, and getEffectJsonData walks the list to pick entries that fit this device. Each entry
 * keeps every value as text; fileType, versionName, macBegin, macEnd and downUrl are parsed or
 * split by HttpExecutor.
 */
package com.talrarex.client.ota.bean;

import java.util.List;

public class JsonBeanList {


    /**
     * getEffectJsonData calls getList().size() without a null check, so a body without "list"
     * throws there; onResponse catches that and reports checkUpdateFail.
     */
    private List<ListBean> list;

    public List<ListBean> getList() {
        return list;
    }

    public void setList(List<ListBean> list) {
        this.list = list;
    }

    public static class ListBean {

        private String md5;
        private String buildDate;
        private String describe;
        /**
         * HttpExecutor keeps the text after the last "/" as the file name; with no "/" the whole
         * URL is kept, because lastIndexOf gives -1 and substring(0) returns everything.
         */
        private String downUrl;
        private String updateType;
        private String modelName;
        /**
         * Parsed with Integer.parseInt, and only entries whose value is 2 or 3 are kept; a
         * non-numeric value throws and ends the whole parse as a failure.
         */
        private String fileType;
        /**
         * Dot-separated numbers with any "v" removed, compared part by part against the current
         * version in foundNewVersion.
         */
        private String versionName;
        private String wipeData;
        private String wipeMedia;
        /**
         * "0" here or in macEnd means no range limit; otherwise both must be 12 hex digits once
         * colons are removed to be compared.
         */
        private String macBegin;
        private String macEnd;

        public String getMd5() {
            return md5;
        }

        public void setMd5(String md5) {
            this.md5 = md5;
        }

        public String getBuildDate() {
            return buildDate;
        }

        public void setBuildDate(String buildDate) {
            this.buildDate = buildDate;
        }

        public String getDescribe() {
            return describe;
        }

        public void setDescribe(String describe) {
            this.describe = describe;
        }

        public String getDownUrl() {
            return downUrl;
        }

        public void setDownUrl(String downUrl) {
            this.downUrl = downUrl;
        }

        public String getUpdateType() {
            return updateType;
        }

        public void setUpdateType(String updateType) {
            this.updateType = updateType;
        }

        public String getModelName() {
            return modelName;
        }

        public void setModelName(String modelName) {
            this.modelName = modelName;
        }

        public String getFileType() {
            return fileType;
        }

        public void setFileType(String fileType) {
            this.fileType = fileType;
        }

        public String getVersionName() {
            return versionName;
        }

        public void setVersionName(String versionName) {
            this.versionName = versionName;
        }

        public String getWipeData() {
            return wipeData;
        }

        public void setWipeData(String wipeData) {
            this.wipeData = wipeData;
        }

        public String getWipeMedia() {
            return wipeMedia;
        }

        public void setWipeMedia(String wipeMedia) {
            this.wipeMedia = wipeMedia;
        }

        public String getMacBegin() {
            return macBegin;
        }

        public void setMacBegin(String macBegin) {
            this.macBegin = macBegin;
        }

        public String getMacEnd() {
            return macEnd;
        }

        public void setMacEnd(String macEnd) {
            this.macEnd = macEnd;
        }


        @Override
        public String toString() {
            // Prints fileType before updateType, unlike the declaration order, and omits no field
            // of this class.
            return "ListBean{" +
                    "md5='" + md5 + '\'' +
                    ", buildDate='" + buildDate + '\'' +
                    ", describe='" + describe + '\'' +
                    ", downUrl='" + downUrl + '\'' +
                    ", fileType='" + fileType + '\'' +
                    ", updateType='" + updateType + '\'' +
                    ", modelName='" + modelName + '\'' +
                    ", versionName='" + versionName + '\'' +
                    ", wipeData='" + wipeData + '\'' +
                    ", wipeMedia='" + wipeMedia + '\'' +
                    ", macBegin='" + macBegin + '\'' +
                    ", macEnd='" + macEnd + '\'' +
                    '}';
        }
    }
}
