/*
 * Lets the user pick a phone contact, or type a number, to open a ChatActivity. onCreate binds
 * views and wires listeners and search. It then loads contacts at once if READ_CONTACTS is
 * granted, or after the permission result. Loading runs on one background thread that reads phone
 * rows and starred ids, then hands the list to the main thread, where allContacts is replaced and
 * filterContacts rebuilds filteredContacts, the list the adapter draws. Selection lives in
 * selectedContact plus each item's isSelected flag, and both the item click and filtering keep
 * these in step with the bottom bar.
 */
package com.alriren.sms;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NewChatActivity extends Activity {

    /**
     * Request code sent with the contacts permission request and matched again in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CONTACTS = 200;

    private ListView contactListView;
    private EditText searchInput;
    private ImageButton btnBack;
    private ImageButton btnClearSearch;
    private TextView txtContactCount;
    private TextView btnStartChat;
    private ImageButton fabManualEntry;
    private View bottomBar;

    private ContactAdapter adapter;
    /**
     * Every loaded contact; replaced only on the main thread after a load.
     */
    private final ArrayList<ContactItem> allContacts = new ArrayList<>();
    /**
     * The same list instance the adapter holds, so it is cleared and refilled in place and never
     * reassigned.
     */
    private final ArrayList<ContactItem> filteredContacts = new ArrayList<>();

    /**
     * Points into filteredContacts; filterContacts re-points or clears it after each rebuild.
     */
    private ContactItem selectedContact = null;

    /**
     * One worker thread, so contact queries run in submission order off the main thread; it is
     * shut down in onDestroy.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Guards loadContacts against a second run while one is in flight; it is read and written on
     * the main thread.
     */
    private boolean isLoading = false;

    // Avatar colors array
    private final int[] avatarColors = {0xFF1E5AA8, 0xFF2E7D32, 0xFFC62828, 0xFF6A1B9A, 0xFFEF6C00, 0xFF00838F};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_chat);

        // Views must be bound first, since the listener and search setup null-check these fields.
        initViews();
        setupListeners();
        setupSearch();

        // Without the permission, loading waits for onRequestPermissionsResult.
        if (hasContactsPermission()) {
            loadContacts();
        } else {
            requestContactsPermission();
        }
    }

    private void initViews() {
        contactListView = findViewById(R.id.contactListView);
        searchInput = findViewById(R.id.searchInput);
        btnBack = findViewById(R.id.btnBack);
        btnClearSearch = findViewById(R.id.btnClearSearch);
        txtContactCount = findViewById(R.id.txtContactCount);
        btnStartChat = findViewById(R.id.btnStartChat);
        fabManualEntry = findViewById(R.id.fabManualEntry);
        bottomBar = findViewById(R.id.bottomBar);

        // The adapter is created even when the list view is missing, so filterContacts can always
        // notify it.
        adapter = new ContactAdapter(this, filteredContacts);
        if (contactListView != null) {
            contactListView.setAdapter(adapter);
        }
    }

    private void setupListeners() {
        if (btnBack != null) {
            btnBack.setOnClickListener(v -> finish());
        }

        if (btnStartChat != null) {
            btnStartChat.setOnClickListener(v -> {
                // Guards against starting a chat with nothing chosen.
                if (selectedContact == null) {
                    Toast.makeText(this, "Select a contact", Toast.LENGTH_SHORT).show();
                    return;
                }
                startChat();
            });
        }

        if (fabManualEntry != null) {
            fabManualEntry.setOnClickListener(v -> showNumberInputDialog());
        }

        if (contactListView != null) {
            // A tap clears the flag on the previous choice before flagging the new one, so at most
            // one item is highlighted.
            contactListView.setOnItemClickListener((parent, view, position, id) -> {
                // Positions at or past the list size are ignored.
                if (position < filteredContacts.size()) {
                    if (selectedContact != null) {
                        selectedContact.isSelected = false;
                    }
                    selectedContact = filteredContacts.get(position);
                    selectedContact.isSelected = true;
                    updateSelectedUI();
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    private void setupSearch() {
        if (searchInput == null) return;
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The trimmed query drives both the clear button, shown only when non-empty, and
                // the filter; an empty query restores the full list.
                String query = s.toString().trim();
                if (btnClearSearch != null) {
                    btnClearSearch.setVisibility(query.isEmpty() ? View.GONE : View.VISIBLE);
                }
                filterContacts(query);
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        if (btnClearSearch != null) {
            btnClearSearch.setOnClickListener(v -> {
                if (searchInput != null) {
                    // setText fires onTextChanged, which hides this button and refilters to every
                    // contact.
                    searchInput.setText("");
                    searchInput.requestFocus();
                }
            });
        }
    }

    /**
     * Derives all bottom-bar state from selectedContact alone, so it can run after any change; the
     * start button drops to half alpha when nothing is selected.
     */
    private void updateSelectedUI() {
        boolean hasSelection = selectedContact != null;
        if (bottomBar != null) bottomBar.setVisibility(hasSelection ? View.VISIBLE : View.GONE);
        if (txtContactCount != null) {
            if (hasSelection) {
                txtContactCount.setVisibility(View.VISIBLE);
                txtContactCount.setText("1 selected");
            } else {
                txtContactCount.setVisibility(View.GONE);
            }
        }
        if (btnStartChat != null) {
            btnStartChat.setEnabled(hasSelection);
            btnStartChat.setAlpha(hasSelection ? 1.0f : 0.5f);
        }
    }

    private void startChat() {
        if (selectedContact == null) return;
        Intent intent = new Intent(this, ChatActivity.class);
        // ChatActivity receives these two extras; finishing removes this picker from the back
        // stack.
        intent.putExtra("PHONE_NUMBER", selectedContact.phoneNumber);
        intent.putExtra("DISPLAY_NAME", selectedContact.name);
        startActivity(intent);
        finish();
    }

    private void showNumberInputDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_enter_number, null);
        builder.setView(dialogView);

        EditText inputNumber = dialogView.findViewById(R.id.inputPhoneNumber);
        Button btnCancel = dialogView.findViewById(R.id.btnCancel);
        Button btnStart = dialogView.findViewById(R.id.btnStart);

        AlertDialog dialog = builder.create();
        // A transparent window background lets the inflated layout's own shape show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        if (btnCancel != null) btnCancel.setOnClickListener(v -> dialog.dismiss());
        if (btnStart != null) {
            btnStart.setOnClickListener(v -> {
                String number = inputNumber != null ? inputNumber.getText().toString().trim() : "";
                if (number.isEmpty()) {
                    Toast.makeText(this, "Please enter a phone number", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Keeps digits and only a leading plus, so "+1 (555) 010-0000" becomes
                // "+15550100000"; input made only of symbols becomes empty and is rejected below.
                String cleanNumber = number.replaceAll("(?!^\\+)\\D", "");
                if (cleanNumber.isEmpty()) {
                    Toast.makeText(this, "Invalid phone number", Toast.LENGTH_SHORT).show();
                    return;
                }
                dialog.dismiss();
                Intent intent = new Intent(this, ChatActivity.class);
                intent.putExtra("PHONE_NUMBER", cleanNumber);
                // With no contact, the cleaned number doubles as the display name.
                intent.putExtra("DISPLAY_NAME", cleanNumber);
                startActivity(intent);
                finish();
            });
        }
        dialog.show();
    }

    private boolean hasContactsPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void requestContactsPermission() {
        ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.READ_CONTACTS},
                PERMISSION_REQUEST_CONTACTS
        );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CONTACTS) {
            // Only the first result is checked, since only one permission is requested; denial
            // closes the screen because it cannot list contacts.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadContacts();
            } else {
                Toast.makeText(this, "Contacts permission is required", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    private void loadContacts() {
        // Set here and reset in the main-thread post below, so a call made during loading is
        // dropped.
        if (isLoading) return;
        isLoading = true;

        executorService.execute(() -> {
            ArrayList<ContactItem> contacts = new ArrayList<>();

            try {
                ContentResolver cr = getContentResolver();

                // Queries phone rows rather than contacts, so a contact with several numbers
                // yields several items sharing one id.
                Uri contactsUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
                String[] projection = {
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
                };

                android.database.Cursor cursor = cr.query(
                        contactsUri,
                        projection,
                        null,
                        null,
                        ContactsContract.Contacts.DISPLAY_NAME + " ASC"
                );

                if (cursor != null) {
                    int idCol = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
                    int nameCol = cursor.getColumnIndexOrThrow(
                            ContactsContract.Contacts.DISPLAY_NAME);
                    int phoneCol = cursor.getColumnIndexOrThrow(
                            ContactsContract.CommonDataKinds.Phone.NUMBER);
                    int thumbCol = cursor.getColumnIndexOrThrow(
                            ContactsContract.Contacts.PHOTO_THUMBNAIL_URI);

                    // Starred ids are fetched once per load, on this same worker thread.
                    HashSet<String> favIds = getFavoriteContactIds();

                    while (cursor.moveToNext()) {
                        String id = cursor.getString(idCol);
                        String name = cursor.getString(nameCol);
                        String phone = cursor.getString(phoneCol);
                        String photo = cursor.getString(thumbCol);

                        if (phone == null || phone.isEmpty()) continue;

                        // Same cleanup as manual entry; if nothing is left, the raw number is kept
                        // so the row still shows something.
                        String cleanPhone = phone.replaceAll("(?!^\\+)\\D", "");
                        if (cleanPhone.isEmpty()) cleanPhone = phone;

                        boolean isFav = favIds.contains(id);
                        contacts.add(new ContactItem(id, name, cleanPhone, photo, isFav));
                    }
                    cursor.close();
                }
            } catch (Exception e) {
                // On failure, the items read so far are still posted below, alongside the toast.
                e.printStackTrace();
                mainHandler.post(() -> Toast.makeText(this, "Could not load contacts", Toast.LENGTH_LONG).show());
            }

            // List changes and the adapter refresh happen on the main thread, where the adapter's
            // data must change.
            mainHandler.post(() -> {
                allContacts.clear();
                allContacts.addAll(contacts);
                filterContacts("");
                isLoading = false;
            });
        });
    }

    /**
     * Returns the ids of starred contacts, or an empty set on failure, in which case favourites
     * simply stop sorting first.
     */
    private HashSet<String> getFavoriteContactIds() {
        HashSet<String> favIds = new HashSet<>();
        try {
            ContentResolver cr = getContentResolver();
            android.database.Cursor cursor = cr.query(
                    ContactsContract.Contacts.CONTENT_URI,
                    new String[]{ContactsContract.Contacts._ID},
                    ContactsContract.Contacts.STARRED + " = 1",
                    null, null
            );
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    favIds.add(cursor.getString(0));
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return favIds;
    }

    /**
     * Runs on each keystroke and after each load. The name match ignores case; the phone match
     * uses the query as typed, so "555" matches any number containing it.
     */
    private void filterContacts(String query) {
        filteredContacts.clear();

        if (query.isEmpty()) {
            filteredContacts.addAll(allContacts);
        } else {
            String q = query.toLowerCase().trim();
            for (ContactItem contact : allContacts) {
                if (contact.name.toLowerCase().contains(q) ||
                        (contact.phoneNumber != null && contact.phoneNumber.contains(query))) {
                    filteredContacts.add(contact);
                }
            }
        }

        // Sort: favorites first, then alphabetical
        filteredContacts.sort((c1, c2) -> {
            // Favourites sort above the rest; within each group names compare ignoring case, so
            // "amy" comes before "Bob".
            if (c1.isFavorite && !c2.isFavorite) return -1;
            if (!c1.isFavorite && c2.isFavorite) return 1;
            return c1.name.compareToIgnoreCase(c2.name);
        });

        // A selection hidden by the filter is dropped, so a search can clear the chosen contact.
        // Matching is by id and takes the first item with that id.
        if (selectedContact != null) {
            boolean found = false;
            for (ContactItem c : filteredContacts) {
                if (c.id.equals(selectedContact.id)) {
                    selectedContact = c;
                    found = true;
                    break;
                }
            }
            if (!found) {
                selectedContact.isSelected = false;
                selectedContact = null;
            }
        }

        // The bottom bar and list are refreshed after every filter, whether or not the selection
        // changed.
        updateSelectedUI();
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops new loads from starting; a load already running still finishes.
        executorService.shutdown();
    }

    /**
     * name falls back to phoneNumber when null or empty, so items built in loadContacts always
     * have a name. isSelected is changed by the click handler and filterContacts and drawn by the
     * adapter.
     */
    static class ContactItem {
        String id;
        String name;
        String phoneNumber;
        String photoUri;
        boolean isFavorite;
        boolean isSelected;

        ContactItem(String id, String name, String phoneNumber, String photoUri, boolean isFavorite) {
            this.id = id;
            this.name = name != null && !name.isEmpty() ? name : phoneNumber;
            this.phoneNumber = phoneNumber;
            this.photoUri = photoUri;
            this.isFavorite = isFavorite;
            this.isSelected = false;
        }
    }

    /**
     * Draws filteredContacts with the sms_row layout, whose message-list parts are hidden here.
     */
    private class ContactAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private final ArrayList<ContactItem> items;

        ContactAdapter(Context context, ArrayList<ContactItem> items) {
            this.items = items;
            this.inflater = LayoutInflater.from(context);
        }

        @Override public int getCount() { return items != null ? items.size() : 0; }
        @Override public Object getItem(int pos) { return items != null && pos < items.size() ? items.get(pos) : null; }
        @Override public long getItemId(int pos) { return pos; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Out-of-range positions get an empty placeholder view instead of throwing.
            if (items == null || position >= items.size()) return new View(NewChatActivity.this);
            ContactItem item = items.get(position);
            View view = convertView;

            // Recycled rows keep their old state, so every branch below sets visibility,
            // background and elevation explicitly.
            if (view == null) {
                view = inflater.inflate(R.layout.sms_row, parent, false);
            }

            TextView txtAvatarText = view.findViewById(R.id.avatarText);
            ImageView imgAvatarImage = view.findViewById(R.id.avatarImage);
            TextView txtContactName = view.findViewById(R.id.contactName);
            TextView txtMsgSnippet = view.findViewById(R.id.msgSnippet);
            TextView txtMsgTime = view.findViewById(R.id.msgTime);
            ImageView imgPinIcon = view.findViewById(R.id.pinIcon);
            TextView txtUnreadBadge = view.findViewById(R.id.unreadBadge);

            if (imgPinIcon != null) imgPinIcon.setVisibility(View.GONE);
            if (txtUnreadBadge != null) txtUnreadBadge.setVisibility(View.GONE);
            if (txtMsgTime != null) txtMsgTime.setVisibility(View.GONE);

            if (txtContactName != null) {
                txtContactName.setText(item.name != null ? item.name : "Unknown");
                txtContactName.setTypeface(txtContactName.getTypeface(), Typeface.NORMAL);
            }

            if (txtMsgSnippet != null) {
                String phoneText = item.phoneNumber != null ? item.phoneNumber : "";
                if (item.isFavorite) {
                    // Favourites get a leading space before the number.
                    txtMsgSnippet.setText(" " + phoneText);
                } else {
                    txtMsgSnippet.setText(phoneText);
                }
                txtMsgSnippet.setTextColor(0xFF8E8E93);
            }

            // A thumbnail URI shows the photo; otherwise a monogram is drawn on a coloured oval.
            if (item.photoUri != null && !item.photoUri.isEmpty()) {
                if (txtAvatarText != null) txtAvatarText.setVisibility(View.GONE);
                if (imgAvatarImage != null) {
                    imgAvatarImage.setVisibility(View.VISIBLE);
                    try {
                        imgAvatarImage.setImageURI(Uri.parse(item.photoUri));
                    } catch (Exception e) {
                        imgAvatarImage.setImageResource(android.R.drawable.ic_menu_manage);
                    }
                }
            } else {
                if (imgAvatarImage != null) imgAvatarImage.setVisibility(View.GONE);
                if (txtAvatarText != null) {
                    txtAvatarText.setVisibility(View.VISIBLE);
                    String letters = getMonogram(item.name);
                    txtAvatarText.setText(letters);

                    // The colour comes from the name's hash, so a name always gets the same
                    // colour: a hash of 13 gives 13 % 6 = 1, the second colour.
                    int colorIndex = Math.abs(item.name != null ? item.name.hashCode() : 0) % avatarColors.length;
                    GradientDrawable bg = new GradientDrawable();
                    bg.setShape(GradientDrawable.OVAL);
                    bg.setColor(avatarColors[colorIndex]);
                    txtAvatarText.setBackground(bg);
                }
            }

            if (item.isSelected) {
                // A translucent tint plus elevation mark the selected row.
                view.setBackgroundColor(0x1A6C63FF);
                view.setElevation(4.0f);
            } else {
                view.setBackgroundColor(Color.TRANSPARENT);
                view.setElevation(0.0f);
            }

            view.setTag(item.id);
            return view;
        }

        /**
         * Takes the initials of the first two words, so "jane doe" gives "JD"; a single word gives
         * its first letter, and null or empty gives "?".
         */
        private String getMonogram(String name) {
            if (name == null || name.isEmpty()) return "?";
            String[] parts = name.trim().split("\\s+");
            if (parts.length >= 2) {
                String first = parts[0].substring(0, 1);
                String second = parts[1].substring(0, 1);
                return (first + second).toUpperCase();
            }
            return name.substring(0, 1).toUpperCase();
        }
    }
}
