/*
 * Hosts the family sharing screens: it sets the toolbar as the action bar with up navigation and
 * places a FamilySharingFragment in the container on first creation.
 */
package com.welnelin.app.familysharing;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.welnelin.app.R;

public class FamilySharingActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_family_sharing);
		Toolbar toolbar = (Toolbar) findViewById(R.id.mToolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setElevation(0);
		// Makes the up arrow act like the back key, so back-stack fragments are popped before the
		// activity is left.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		// Skipped when restoring, since the fragment manager re-creates the saved fragment and
		// adding again would stack a duplicate.
		if (savedInstanceState == null) getSupportFragmentManager().beginTransaction().add(R.id.container, new FamilySharingFragment()).commit();
	}
}
