/*
 * One log line with its level and the uuid it belongs to, written by Gson as the log-item upload
 * body; the private fields are set only through the three-argument constructor.
 */
package com.cytabex.vpntube.api.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LogItem implements Serializable {

    private static final long serialVersionUID = -7788615210991948083L;

    @SerializedName("uuid")
    private String uuid;

    @SerializedName("logText")
    private String logText;

    @SerializedName("logLevel")
    private String logLevel;


    public LogItem(){
    }

    public LogItem(String uuid, String logText, String level){
        this.uuid = uuid;
        this.logText = logText;
        this.logLevel = level;
    }

}
