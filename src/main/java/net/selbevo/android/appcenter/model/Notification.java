/*
 * Parcelable model of one notification: an int id, a Date, three text fields, and three Boolean
 * flags for priority, read and received. It can be passed between Android components because
 * writeToParcel writes the fields in a fixed order, and the private Parcel constructor, reached
 * through CREATOR, reads them back in that same order. getDate and getUnixDate derive a display
 * string and an epoch-seconds value from the stored Date.
 */
package net.selbevo.android.appcenter.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Notification implements Parcelable {

    // notification route
    public static final String SERVICE_ROUTE_NOTIFICATIONS = "/messages/receiver/%U/id/%D";

    private int id;
    private Date date;
    private String title;
    private String description;
    private String sender;

    /**
     * Boxed Booleans: the no-argument constructor leaves them null, and writeToParcel unboxes
     * them, so they must be set before parceling.
     */
    private Boolean isHighPriority;
    private Boolean read;
    private Boolean received;

    public Notification(int id, Date date, String title, String description, String sender, Boolean isHighPriority) {
        this.id = id;
        this.date = date;
        this.title = title;
        this.description = description;
        this.sender = sender;

        this.isHighPriority = isHighPriority;
        // The full constructor always starts a notification as unread and not received.
        this.read = false;
        this.received = false;
    }
    public Notification() {
        super();
    }

    public String getDate() {
        // Formats in UTC with a 12-hour clock and an AM/PM marker; for example, epoch 0 gives Thu,
        // Jan 01 1970, 12:00 AM. Day and month names follow the default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM dd yyyy, hh:mm aaa");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(this.date);
    }

    /**
     * Whole seconds since the epoch; integer division drops the milliseconds, so 1500 ms gives 1.
     */
    public Long getUnixDate() { return this.date.getTime() / 1000; }

    public int getId() {
        return this.id;
    }

    public String getTitle() {
        return this.title;
    }

    public String getDescription() {
        return this.description;
    }

    public String getSender() {
        return this.sender;
    }

    public Boolean getPriority() {
        return this.isHighPriority;
    }

    public Boolean getReadStatus() {
        return this.read;
    }

    public Boolean getReceivedStatus() {
        return this.received;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setDate(Date date){
        this.date = date;
    }

    public void setUnixDate(Long unixDate) {
        // Inverse of getUnixDate: seconds are multiplied back to milliseconds, so any sub-second
        // part is lost on a round trip.
        this.date = new Date(unixDate * 1000);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setPriority(Boolean isHighPriority) {this.isHighPriority = isHighPriority;}

    public void setReadStatus(Boolean readStatus) {
        this.read = readStatus;
    }

    public void setReceivedStatus(Boolean receivedStatus) {
        this.received = receivedStatus;
    }


    public static final Parcelable.Creator<Notification> CREATOR = new Parcelable.Creator<Notification>() {
        @Override
        public Notification createFromParcel(Parcel in) {
            return new Notification(in);
        }

        @Override
        public Notification[] newArray(int size) {
            return new Notification[size];
        }
    };

    /**
     * Reads the fields in exactly the order writeToParcel wrote them; changing the order on either
     * side would put values in the wrong fields. Each flag byte means true when nonzero.
     */
    private Notification(Parcel in) {
        this.id = in.readInt();
        this.title = in.readString();
        this.description = in.readString();
        this.sender = in.readString();
        this.date = new Date(in.readLong());
        this.isHighPriority = in.readByte() != 0;
        this.read = in.readByte() != 0;
        this.received = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.sender);
        // The date is written as epoch milliseconds, so it keeps full precision through parceling,
        // unlike the seconds-based accessors.
        dest.writeLong(this.date.getTime());
        dest.writeByte((byte) (this.isHighPriority ? 1 : 0));
        dest.writeByte((byte) (this.read ? 1 : 0));
        dest.writeByte((byte) (this.received ? 1 : 0));
    }
}
