/*
 * Shows the file paths of one CanCleanEntity as a list. The entity is read from a file whose path
 * arrives as the "data" intent extra. onCreate deserializes it with Java object streams, titles
 * the screen with the entity label plus a suffix string, and wires the close button. A missing
 * path or any read failure finishes the activity, and onStart and onStop report visibility to
 * EasyTracker.
 */
package cn.garrerex.sdclean;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

public class EntityDetailDialog extends ActionBarActivity {

	private ListView entityListView;
	private Button closeButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extra holds a file path, not the entity itself; with no path there is nothing to
		// show, so the activity finishes before any layout is set.
		String filePath = getIntent().getStringExtra("data");
		if (filePath == null) {
			this.finish();
			return;
		}
		try {
			ObjectInputStream oin = new ObjectInputStream(new FileInputStream(
					new File(filePath)));
			CanCleanEntity entity = (CanCleanEntity) oin.readObject();
			oin.close();
			setTitle(entity.label + getText(R.string.activity_entity_detail_label));
			// The layout is set only after the entity is read, so a read failure caught below
			// finishes the activity without ever building the list.
			this.setContentView(R.layout.stay_by_delete_layout);
			closeButton = (Button) findViewById(R.id.closeButton);
			closeButton.setOnClickListener(new CloseButtonListener(this));
			entityListView = (ListView) findViewById(R.id.stayByDelListView);
			// A null path array becomes an empty one, so the adapter gets an empty list rather
			// than null.
			String[] listItems = entity.filePaths;
			if (listItems == null)
				listItems = new String[] {};
			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_list_item_1, listItems);
			entityListView.setAdapter(arrayAdapter);
		} catch (IOException e) {
			e.printStackTrace();
			this.finish();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			this.finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
}
