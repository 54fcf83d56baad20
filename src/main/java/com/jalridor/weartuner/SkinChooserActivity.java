/*
 * Builds one list row per registered skin, so a row's position is that skin's index, and shows
 * each row with the thumbnail for the current screen shape. A click stores the position under the
 * "skin" key that MainActivity reads on resume, then closes the chooser.
 */
package com.jalridor.weartuner;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalridor.tunerlibrary.TunerSkin;

/**
 * Lists the skins with their thumbnails; a tap stores the skin and goes back to the tuner.
 */
public class SkinChooserActivity extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean round = getResources().getConfiguration().isScreenRound();
		String[] names = new String[TunerSkin.getTunerSkinCount()];
		for (int i = 0; i < names.length; i++) {
			names[i] = TunerSkin.getTunerSkinName(i);
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView row = (TextView) super.getView(position, convertView, parent);
				// The thumbnail goes left of the text, and the zeros leave the other three sides
				// without a drawable.
				row.setCompoundDrawablesWithIntrinsicBounds(TunerSkin.getTunerSkinThumbnailResource(position, round), 0, 0, 0);
				return row;
			}
		});
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		mPrefs.setIntPref(this, "skin", position);
		finish();
	}
}
