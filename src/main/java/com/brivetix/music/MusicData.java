/*
 * A plain bean whose snake_case property names match the keys of the catalogue's JSON; nothing
 * here checks or converts the values.
 */
package com.brivetix.music;

import java.util.List;

/**
 * One upload of the catalogue, as fastjson fills it from the query's JSON. The score is kept as
 * text, since it goes straight to TextView.setText.
 */
public class MusicData {
    private String upload_name;
    private String user_name;
    /**
     * Shown as it is, for example "98" in a row.
     */
    private String upload_num_scores;
    /**
     * Callers read only element 0, using its download URL both to play and to download the upload.
     */
    private List<Files> files;

    public String getUpload_name() {
        return upload_name;
    }

    public void setUpload_name(String upload_name) {
        this.upload_name = upload_name;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public String getUpload_num_scores() {
        return upload_num_scores;
    }

    public void setUpload_num_scores(String upload_num_scores) {
        this.upload_num_scores = upload_num_scores;
    }

    public List<Files> getFiles() {
        return files;
    }

    public void setFiles(List<Files> files) {
        this.files = files;
    }
}
