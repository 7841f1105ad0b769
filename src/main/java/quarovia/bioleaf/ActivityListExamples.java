/*
 * Lists the bundled example pictures by name. A tap copies the chosen raw resource into the app's
 * files folder, then opens the segmenting screen on that copy. The tapped position indexes both
 * the name array and PICTURES, so the two must keep the same length and order.
 */
package quarovia.bioleaf;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The example pictures that ship with the app. ActivitySegment reads a File, so the chosen
 * picture is copied to the files folder first.
 */
public class ActivityListExamples extends ListActivity {

	/** In the order of the names in R.array.example_names. */
	private static final int[] PICTURES = {R.raw.example_leaf1, R.raw.example_leaf2};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.example_names)));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Every pick writes the same file name, so a new choice overwrites the last copy.
		File file = new File(getFilesDir(), "example.png");
		try (InputStream in = getResources().openRawResource(PICTURES[position]);
				OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
		} catch (IOException e) {
			Log.v("ERROR", e.toString());
			// After a failed copy nothing is started and the list stays open.
			return;
		}
		ActivitySegment.imageFile = file;
		startActivity(new Intent(this, ActivitySegment.class));
	}
}
