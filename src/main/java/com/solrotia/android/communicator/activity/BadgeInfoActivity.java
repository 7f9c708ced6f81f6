/*
 * Shows one badge from the launching intent's extras and, for another member's badge, offers
 * buttons that email or text that member. onCreate fills the image, title, description and earned
 * status, then builds a mailto and an smsto ACTION_SENDTO intent carrying the prepared message
 * texts. Each intent goes to offer, which hides its button when the address it is given is null or
 * empty. Every string extra is read through extra, whose keys are the text of string resources.
 */
package com.solrotia.android.communicator.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrotia.android.communicator.R;

/**
 * One badge: its image, title, description and whether it is earned. For another member's badge
 * it offers to email and to text them the message the roster passed.
 */
public class BadgeInfoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.badge_info);
        Intent intent = getIntent();
        ((ImageView) findViewById(R.id.badge_info_image)).setImageBitmap(
                (Bitmap) intent.getParcelableExtra(getString(R.string._EXTRA_BADGE_BITMAP)));
        ((TextView) findViewById(R.id.badge_info_title)).setText(extra(R.string._EXTRA_BADGE_TITLE));
        ((TextView) findViewById(R.id.badge_info_description)).setText(
                extra(R.string._EXTRA_BADGE_DESCRIPTION));
        ((TextView) findViewById(R.id.badge_info_status)).setText(
                intent.getBooleanExtra(getString(R.string._EXTRA_BADGE_MIA_P), false)
                        ? R.string.badge_not_earned : R.string.badge_earned);
        // Defaults to true when absent, so a caller that omits the flag gets no send buttons:
        // offer then receives an empty address.
        boolean isSelf = intent.getBooleanExtra(getString(R.string._EXTRA_TEAMMEMBER_IS_SELF), true);
        Intent email = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:" + extra(R.string._EXTRA_TEAMMEMBER_EMAIL)));
        email.putExtra(Intent.EXTRA_SUBJECT, extra(R.string._EXTRA_BADGE_MSG_EMAIL_SUBJECT));
        email.putExtra(Intent.EXTRA_TEXT, extra(R.string._EXTRA_BADGE_MSG_EMAIL_BODY));
        offer(R.id.badge_info_email, R.string.badge_email_member,
                isSelf ? "" : extra(R.string._EXTRA_TEAMMEMBER_EMAIL), email);
        Intent sms = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("smsto:" + extra(R.string._EXTRA_TEAMMEMBER_PHONE)));
        // "sms_body" is the extra key SMS apps read for prefilled message text.
        sms.putExtra("sms_body", extra(R.string._EXTRA_BADGE_MSG_SMS));
        offer(R.id.badge_info_sms, R.string.badge_text_member,
                isSelf ? "" : extra(R.string._EXTRA_TEAMMEMBER_PHONE), sms);
    }

    /**
     * Looks up the string extra whose key is the text of the given string resource; null when the
     * intent lacks it.
     */
    private String extra(int key) {
        return getIntent().getStringExtra(getString(key));
    }

    /** Shows the button, named with the member's first name, only when there is an address. */
    private void offer(int buttonId, int label, String address, final Intent send) {
        Button button = (Button) findViewById(buttonId);
        // Null covers a member with no address on record; empty covers the user's own badge, where
        // onCreate passes "".
        if (address == null || address.isEmpty()) {
            button.setVisibility(View.GONE);
            return;
        }
        // The label resource is a format string taking the member's first name, giving for example
        // "Email" followed by that name.
        button.setText(getString(label, extra(R.string._EXTRA_TEAMMEMBER_FIRST_NAME)));
        // send is final so the anonymous listener can capture it and start it on each tap.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(send);
            }
        });
    }
}
