// Stand-in for Android-FilePicker's droidninja.filepicker.FilePickerActivity: lists the photos
// (jpg, jpeg, png) found in the device's public Pictures and DCIM folders and in the app's
// external files folder; a tap returns RESULT_OK with the chosen path as the one entry of the
// "SELECTED_PHOTOS" (FilePickerConst.KEY_SELECTED_MEDIA) string list. Views are built in code.
package droidninja.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class FilePickerActivity extends Activity {

    static final String EXTRA_THEME = "THEME";

    private final ArrayList<String> photos = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra(EXTRA_THEME, 0);
        if (theme != 0)
            setTheme(theme);
        super.onCreate(savedInstanceState);
        setTitle("Select a photo");

        // The library's picker lists images from the MediaStore; this stub instead walks these
        // three folders and all their subfolders itself, so photos stored anywhere else on the
        // device never appear.
        findPhotos(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
        findPhotos(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
        findPhotos(getExternalFilesDir(null));

        FrameLayout root = new FrameLayout(this);
        ListView list = new ListView(this);
        TextView empty = new TextView(this);
        empty.setText("No photos found");
        empty.setPadding(32, 32, 32, 32);
        root.addView(list);
        root.addView(empty);
        list.setEmptyView(empty);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, photos));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ArrayList<String> selected = new ArrayList<>();
                selected.add(photos.get(position));
                setResult(RESULT_OK, new Intent().putStringArrayListExtra("SELECTED_PHOTOS", selected));
                finish();
            }
        });
        setContentView(root);
    }

    private void findPhotos(File folder) {
        File[] files = folder == null ? null : folder.listFiles();
        if (files == null)
            return;
        for (File file : files) {
            String name = file.getName().toLowerCase();
            if (file.isDirectory())
                findPhotos(file);
            else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png"))
                photos.add(file.getAbsolutePath());
        }
    }
}
