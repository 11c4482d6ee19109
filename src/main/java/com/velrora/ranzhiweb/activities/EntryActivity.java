/*
 * Lets the user type a server address, checks it remotely and, on success, stores it in the
 * application and returns RESULT_OK to the caller. onCreate works on a clone of the stored entry,
 * or on a new blank entry when none is stored. A text watcher gates the enter button.
 * onEntryButtonClick puts the typed text into the working entry, starts the remote check, and its
 * callback either shows the reported version and calls finish(RESULT_OK) or shows an error. Only
 * finish(int) writes the entry back to the application.
 */
package com.velrora.ranzhiweb.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velrora.ranzhiweb.App;
import com.velrora.ranzhiweb.R;
import com.velrora.ranzhiweb.utils.CustomAsyncTask;
import com.velrora.ranzhiweb.utils.WebEntry;

public class EntryActivity extends AppCompatActivity {

    /**
     * Request code for starting this activity for a result; MainActivity matches it in
     * onActivityResult and runs its entry check again.
     */
    final static public int REQUEST_CODE = 1001;

    private App app;
    /**
     * Working entry that is edited and checked here; it reaches the application only through
     * finish(int) with RESULT_OK.
     */
    private WebEntry entry;

    private EditText inputAddress;
    private Button buttonEntry;
    private TextView textMessage;

    /**
     * Enables the enter button only while the field holds at least two characters, and hides any
     * shown message as soon as the text changes.
     */
    private TextWatcher onAddressChange = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // length() > 1 means a single character keeps the button disabled: "a" gives false,
            // "ab" gives true.
            buttonEntry.setEnabled(editable.length() > 1);
            textMessage.setVisibility(View.GONE);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (App) getApplicationContext();

        setContentView(R.layout.activity_entry);

        inputAddress = findViewById(R.id.input_address);
        buttonEntry = findViewById(R.id.button_enter);
        textMessage = findViewById(R.id.text_message);
        TextView textVersion = findViewById(R.id.text_app_version);

        String versionName = app.getVersionName();
        textVersion.setText(versionName);

        WebEntry webEntry = app.getEntry();
        // A null stored entry means none has been saved yet, so a fresh entry is used; otherwise
        // its clone is edited.
        entry = webEntry != null ? webEntry.clone() : new WebEntry();

        // listen address change
        inputAddress.addTextChangedListener(onAddressChange);

        // The watcher is attached before this prefill, so setText fires it and enables the button
        // for an address longer than one character; the up button is offered only when a valid
        // entry exists.
        if (entry.isValid()) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            inputAddress.setText(entry.getAddress().toString());
        }
    }

    /**
     * Ends the activity with the given result; only RESULT_OK saves the working entry to the
     * application first, and any other result finishes without saving.
     */
    public void finish(int result) {
        // save valid web entry to app
        if (result == RESULT_OK) {
            app.saveEntry(entry);
        }

        setResult(result);
        finish();
    }

    /**
     * A null getAddress() after setAddress is treated as a bad address, and the red message then
     * says required or invalid depending on whether the text was empty.
     */
    public void onEntryButtonClick(View sender) {
        String addr = inputAddress.getText().toString();
        entry.setAddress(addr);

        textMessage.setVisibility(View.GONE);

        if (entry.getAddress() == null) {
            textMessage.setVisibility(View.VISIBLE);
            textMessage.setText(getString(TextUtils.isEmpty(addr) ? R.string.text_address_required : R.string.text_address_error));
            textMessage.setTextColor(getResources().getColor(R.color.colorRed));
        } else {
            // While the remote check runs, the button shows a wait text and stays disabled so it
            // cannot be pressed again.
            buttonEntry.setText(getString(R.string.text_please_wait));
            buttonEntry.setEnabled(false);

            // Any earlier remote check on this entry is cancelled before the new one starts.
            entry.cancelRemoteTask();

            // The outcome is read from entry.isValid() once the check finishes, not from the
            // result string.
            entry.validFromRemote(new CustomAsyncTask.OnPostExecuteHandler<String>() {
                @Override
                public void onPostExecute(String result) {
                    buttonEntry.setText(getString(R.string.text_enter));
                    // The button is re-enabled only if the field still has two characters, since it
                    // may have been edited while waiting.
                    buttonEntry.setEnabled(inputAddress.getText().length() > 1);

                    // On success the version is shown in green and the activity finishes at once
                    // with RESULT_OK, which saves the entry.
                    if (entry.isValid()) {
                        textMessage.setVisibility(View.VISIBLE);
                        textMessage.setText(getString(R.string.text_entry_version_format, entry.getVersion()));
                        textMessage.setTextColor(getResources().getColor(R.color.colorGreen));

                        finish(RESULT_OK);
                    } else {
                        textMessage.setVisibility(View.VISIBLE);
                        textMessage.setText(getString(R.string.text_address_not_valid));
                        textMessage.setTextColor(getResources().getColor(R.color.colorRed));
                    }
                }
            });
        }
    }

}
