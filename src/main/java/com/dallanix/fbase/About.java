/*
 * Shows the about layout without a title bar and sends clicks from its three image buttons to one
 * listener, which tells them apart by comparing the clicked view with the buttons stored at
 * creation.
 */
package com.dallanix.fbase;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

/**
 * Screen of social buttons. Each handled click views a fixed profile URL.
 */
public class About extends Activity implements View.OnClickListener{
    ImageButton facebook, instagram, twitter;
    String FACEBOOK_URL = "https://www.facebook.com/ExampleDev";
    String TWITTER_URL = "https://twitter.com/ExampleDev";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the platform throws when the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.about);
        facebook = (ImageButton)findViewById(R.id.facebook_like);
        facebook.setOnClickListener(this);
        instagram = (ImageButton)findViewById(R.id.ig_follow);
        instagram.setOnClickListener(this);
        twitter = (ImageButton)findViewById(R.id.twitter_follow);
        twitter.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Views are compared by reference, so only the exact button objects found in onCreate
        // match.
        if(view==facebook){
            // The system picks whichever installed browser or app handles the URL.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(FACEBOOK_URL));
            startActivity(intent);
        } else if(view==instagram) {
            // Instagram button has no link
        } else if(view==twitter) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(TWITTER_URL));
            startActivity(intent);
        }
    }
}
