/*
 * Plain data holder for one push-notification message: twelve string fields with matching getters
 * and setters, and constants for two service routes and the field key names. The routes carry %@
 * placeholders that this class never fills. Nothing here parses, formats or checks values.
 */
package net.selbevo.android.appcenter.model;

public class Message {

    // messages route
    public static final String SERVICE_ROUTE_NOTIFICATIONS = "/users/%@/pushnotifications";

    // specific message detail service route
    public static final String SERVICE_ROUTE_NOTIFICATION_DETAIL = "/users/%@1/pushnotificationbynid/%@2";

    /**
     * Key names that match the fields below, one per field, except PUSH_NAME, which has no field
     * in this class.
     */
    public static final String MESSAGEID_NAME = "messageIDs";
    public static final String CONTACTID_NAME = "contactId";
    public static final String NOTIFICATIONID_NAME = "notificationId";
    public static final String TITLE_NAME = "title";
    public static final String PUSH_NAME = "push";
    public static final String SUBJECT_NAME = "subject";
    public static final String MODE_NAME = "mode";
    public static final String TYPE_NAME = "type";
    /**
     * The key for sendDateTime is dateTimeToShow, so the key and the field name differ here.
     */
    public static final String SENDDATETIME_NAME = "dateTimeToShow";
    public static final String SENDERNAME_NAME = "senderName";
    public static final String SENDERINSTITUTION_NAME = "senderInstitution";
    public static final String SENDERINSTITUTIONID_NAME = "senderInstitutionID";
    public static final String CONTENT_NAME = "content";

    /**
     * All fields start null and stay null until a setter runs; the getters return them unchanged,
     * so callers must handle null.
     */
    private String contactID;
    private String messageID;
    private String notificationID;
    private String title;
    private String subject;
    private String mode;
    private String type;
    /**
     * Kept as the raw string, not a Date, so no parsing or time-zone conversion happens in this
     * class.
     */
    private String sendDateTime;
    private String senderName;
    private String senderInstitution;
    private String senderInstitutionID;
    /**
     * Holds the message body text as given, with no length or encoding limit applied.
     */
    private String content;

    /**
     * Leaves every field null; the other constructor sets only messageID.
     */
    public Message() {
        super();
    }

    public Message(String messageID) {
        this.messageID = messageID;
    }

    public String GetMessageID() {
        return messageID;
    }

    public String GetContactID() {
        return contactID;
    }

    public String GetNotificationID() {
        return notificationID;
    }

    public String GetTitle() {
        return title;
    }

    public String GetSubject() {
        return subject;
    }

    public String GetMode() {
        return mode;
    }

    public String GetType() {
        return type;
    }

    public String GetSendDateTime() {
        return sendDateTime;
    }

    public String GetSenderName() {
        return senderName;
    }

    public String GetSenderInstitution() {
        return senderInstitution;
    }

    public String GetSenderInstitutionID() {
        return senderInstitutionID;
    }

    public String GetContent() {
        return content;
    }

    /**
     * Setters accept any value, including null or empty strings, without checks.
     */
    public void SetMessageID(String messageID) {
        this.messageID = messageID;
    }

    public void SetContactID(String contactID) {
        this.contactID = contactID;
    }

    public void SetNotificationID(String notificationID) {
        this.notificationID = notificationID;
    }

    public void SetTitle(String title) {
        this.title = title;
    }

    public void SetSubject(String subject) {
        this.subject = subject;
    }

    public void SetMode(String mode) {
        this.mode = mode;
    }

    public void SetType(String type) {
        this.type = type;
    }

    public void SetSendDateTime(String sendDateTime) {
        this.sendDateTime = sendDateTime;
    }

    public void SetSenderName(String senderName) {
        this.senderName = senderName;
    }

    public void SetSenderInstitution(String senderInstitution) {
        this.senderInstitution = senderInstitution;
    }

    public void SetSenderInstitutionID(String senderInstitutionID) {
        this.senderInstitutionID = senderInstitutionID;
    }

    public void SetContent(String content) {
        this.content = content;
    }
}
