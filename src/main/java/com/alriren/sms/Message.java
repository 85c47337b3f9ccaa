package com.alriren.sms;

/**
 * One SMS of a conversation. type and status hold the Telephony.Sms TYPE_* and STATUS_* values.
 */
public class Message {
    public final long id;
    public final String address;
    public final String body;
    public final long date;
    public final int type;
    public final int status;
    public final boolean starred;

    public Message(long id, String address, String body, long date, int type, int status, boolean starred) {
        this.id = id;
        this.address = address;
        this.body = body;
        this.date = date;
        this.type = type;
        this.status = status;
        this.starred = starred;
    }

    public boolean isIncoming() {
        return type == android.provider.Telephony.Sms.MESSAGE_TYPE_INBOX;
    }
}
