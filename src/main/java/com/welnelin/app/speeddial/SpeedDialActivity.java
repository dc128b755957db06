package com.welnelin.app.speeddial;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.welnelin.app.R;

public class SpeedDialActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speed_dial);

        //Adding a custom toolbar in place of the default supportActionbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.mToolbar);
        // The custom toolbar becomes the action bar, so the fragment can set its title on it.
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setDisplayShowHomeEnabled(true);

        //no elevation for the action bar
        getSupportActionBar().setElevation(0);

        //Back pressed event on the toolbar
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toolbar's up arrow behaves exactly like the back button.
                onBackPressed();
            }
        });

        // SpeedDialFragment fills R.id.container with the nine speed dial slots.
        getSupportFragmentManager().beginTransaction().add(R.id.container, new SpeedDialFragment()).commit();
    }


}
