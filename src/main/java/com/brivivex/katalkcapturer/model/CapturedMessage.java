package com.brivivex.katalkcapturer.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of the older msg_data table: the group is its group_id, the app its app_name. It travels
 * in intents and over EventBus.
 */
public class CapturedMessage implements Parcelable {
    private final int id;
    private final String message;
    private final String senderName;
    private final String appName;
    private final String groupName;
    private final long receiveTime;

    public CapturedMessage(int id, String message, String senderName, String appName, String groupName, long receiveTime) {
        this.id = id;
        this.message = message;
        this.senderName = senderName;
        this.appName = appName;
        this.groupName = groupName;
        this.receiveTime = receiveTime;
    }

    /** A message not stored yet, such as a reply, has no row id. */
    public CapturedMessage(String message, String senderName, String groupName, String appName, long receiveTime) {
        this(0, message, senderName, appName, groupName, receiveTime);
    }

    protected CapturedMessage(Parcel in) {
        this(in.readInt(), in.readString(), in.readString(), in.readString(), in.readString(), in.readLong());
    }

    public int getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getAppName() {
        return appName;
    }

    public String getGroupName() {
        return groupName;
    }

    public long getReceiveTime() {
        return receiveTime;
    }

    /** Names the message in the favourites: its group, sender and time. */
    public String getKey() {
        return groupName + "/" + senderName + "/" + receiveTime;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(message);
        dest.writeString(senderName);
        dest.writeString(appName);
        dest.writeString(groupName);
        dest.writeLong(receiveTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CapturedMessage> CREATOR = new Creator<CapturedMessage>() {
        @Override
        public CapturedMessage createFromParcel(Parcel in) {
            return new CapturedMessage(in);
        }

        @Override
        public CapturedMessage[] newArray(int size) {
            return new CapturedMessage[size];
        }
    };
}
