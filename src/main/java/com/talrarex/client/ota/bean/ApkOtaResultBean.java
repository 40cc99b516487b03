/*
 * Plain data holder for a parsed list of update package entries, each with its checksum, build
 * date, description, download URL, update type, model, file type, version, wipe flags, MAC range
 * and a time string. Every entry field is a String, so any numeric meaning must be parsed by the
 * reader. ListBean has the same fields as JsonBeanList.ListBean plus timeJson.
 */
package com.talrarex.client.ota.bean;

import java.util.List;

public class ApkOtaResultBean {


    /**
     * Stays null until setList is called, and Gson also leaves it null when the JSON has no "list"
     * key, so callers must check it before iterating.
     */
    private List<ListBean> list;

    public List<ListBean> getList() {
        return list;
    }

    public void setList(List<ListBean> list) {
        this.list = list;
    }

    /**
     * One package entry as a static nested class, so Gson can build it without an outer instance.
     */
    public static class ListBean {

        /**
         * Checksum text as sent, kept as a string and never computed or compared here.
         */
        private String md5;
        private String buildDate;
        private String describe;
        /**
         * Full download address of the package.
         */
        private String downUrl;
        private String updateType;
        private String modelName;
        /**
         * Numeric code carried as text; the FILE_TYPE values in Constant are ints, so the reader
         * must parse it before comparing.
         */
        private String fileType;
        private String versionName;
        private String wipeData;
        private String wipeMedia;
        /**
         * With macEnd this bounds a range of board addresses; both are raw strings, possibly with
         * colons between byte pairs.
         */
        private String macBegin;
        private String macEnd;
        /**
         * Kept as an unparsed string, even if it holds JSON, and it is the only field not found in
         * JsonBeanList.ListBean.
         */
        private String timeJson;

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

        public String getTimeJson() {
            return timeJson;
        }

        public void setTimeJson(String timeJson) {
            this.timeJson = timeJson;
        }

        @Override
        public String toString() {
            // Lists every field in declaration order inside single quotes, so a null field prints
            // as 'null', for example md5='null'.
            return "ListBean{" +
                    "md5='" + md5 + '\'' +
                    ", buildDate='" + buildDate + '\'' +
                    ", describe='" + describe + '\'' +
                    ", downUrl='" + downUrl + '\'' +
                    ", updateType='" + updateType + '\'' +
                    ", modelName='" + modelName + '\'' +
                    ", fileType='" + fileType + '\'' +
                    ", versionName='" + versionName + '\'' +
                    ", wipeData='" + wipeData + '\'' +
                    ", wipeMedia='" + wipeMedia + '\'' +
                    ", macBegin='" + macBegin + '\'' +
                    ", macEnd='" + macEnd + '\'' +
                    ", timeJson='" + timeJson + '\'' +
                    '}';
        }
    }
}
