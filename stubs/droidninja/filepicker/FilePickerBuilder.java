// Stand-in for Android-FilePicker's droidninja.filepicker.FilePickerBuilder: opens the photo
// picker stand-in (FilePickerActivity) for result 233 (FilePickerConst.REQUEST_CODE_PHOTO).
package droidninja.filepicker;

import android.app.Activity;
import android.content.Intent;

public class FilePickerBuilder {

    private int theme;

    public static FilePickerBuilder getInstance() {
        return new FilePickerBuilder();
    }

    /** The picker stand-in returns one photo per pick, which covers the maximum of 1 used here. */
    public FilePickerBuilder setMaxCount(int maxCount) {
        return this;
    }

    public FilePickerBuilder setActivityTheme(int theme) {
        this.theme = theme;
        return this;
    }

    public void pickPhoto(Activity context) {
        Intent intent = new Intent(context, FilePickerActivity.class);
        intent.putExtra(FilePickerActivity.EXTRA_THEME, theme);
        context.startActivityForResult(intent, 233);
    }
}
