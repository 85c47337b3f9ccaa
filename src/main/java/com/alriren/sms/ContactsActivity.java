package com.alriren.sms;

/**
 * The Contacts tab: the phone's contacts with search, favourites first, and a chat started from
 * one, as NewChatActivity shows them.
 */
public class ContactsActivity extends NewChatActivity {
}
