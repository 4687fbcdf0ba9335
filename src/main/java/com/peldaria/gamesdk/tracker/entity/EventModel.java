/*
 * Envelope for one tracked event: user ids, time, data type, project and event name, with the
 * event-specific BaseModel attached as properties. toJSON serializes the whole envelope,
 * properties included, through the compact Gson. The Parcelable methods carry the scalar fields
 * between components in a fixed order.
 */
package com.peldaria.gamesdk.tracker.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.peldaria.gamesdk.tracker.EventType;
import com.peldaria.gamesdk.tracker.common.JsonUtil;

/**
 * 事件Model，所有的行为都是通过事件记录
 *
 */
public class EventModel implements Parcelable {

    public String distinct_id;//用户id
    public String original_id;//原始id
    public long time;//触发的时间
    public String type;//数据类型
    public String project;//项目名称
    public EventType event = EventType.Event;//事件名称

    public BaseModel properties;//事件的具体属性

    public static EventModel newInstance() {
        return new EventModel();
    }

    private EventModel() {
    }

    protected EventModel(Parcel in) {
        distinct_id = in.readString();
        original_id = in.readString();
        time = in.readLong();
        type = in.readString();
        // The event is read back by ordinal, so both sides must share the same EventType constant
        // order. properties is not part of the parcel and stays null after unparceling.
        event = EventType.values()[in.readInt()];
        project = in.readString();
    }

    public static final Creator<EventModel> CREATOR = new Creator<EventModel>() {
        @Override
        public EventModel createFromParcel(Parcel in) {
            return new EventModel(in);
        }

        @Override
        public EventModel[] newArray(int size) {
            return new EventModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(distinct_id);
        dest.writeString(original_id);
        dest.writeLong(time);
        dest.writeString(type);
        // The write order here must match the read order in the Parcel constructor, field for
        // field.
        dest.writeInt(event.ordinal());
        dest.writeString(project);
    }

    public String toJSON() {
        return JsonUtil.toCompactJson(this);
    }

    /**
     * 得到类型Type
     *
     * @return type 事件
     */
    protected EventType getType() {
        return this.event;
    }
}
