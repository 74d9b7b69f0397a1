/*
 * Holds a single download URL string with a getter and setter.
 */
package com.brivetix.music;

public class Files {
    /*
    * 获取音乐下载地址使用
    * */
    private String download_url;

    public void setDownload_url(String download_url) {
        this.download_url = download_url;
    }

    public String getDownload_url() {
        return download_url;
    }
}
