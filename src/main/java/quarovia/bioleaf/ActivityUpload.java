/*
 * Runs the home screen, where the user captures a photo, picks one from the gallery, opens the
 * examples list, or opens the help, terms and citation pages. Clicking camera, gallery or examples
 * stores the choice in optionMenu and then goes through a storage-permission check, which launches
 * the stored choice once read access is held. Camera and gallery results come back to
 * onActivityResult, which points the static ActivitySegment.imageFile at the image and opens
 * ActivitySegment. The language preference is applied in onCreate and again on every activity
 * result: it is written into the "CommonPrefs" file and pushed into the resource configuration.
 */
package quarovia.bioleaf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class ActivityUpload extends Activity implements View.OnClickListener {
    private static final String TAG = ActivityUpload.class.getSimpleName();
    /**
     * Drawable ids in a fixed order: gallery, camera, picture file.
     */
    public static final Integer[] images = {R.drawable.ic_gallery, R.drawable.ic_cam, R.drawable.ic_file_pic};

    /**
     * Authority handed to FileProvider.getUriForFile; it must match the provider authority the app
     * declares, or getUriForFile throws IllegalArgumentException.
     */
    private static final String FILE_PROVIDER = "quarovia.bioleaf.fileprovider";
    /**
     * Request codes tie each startActivityForResult or requestPermissions call to its callback;
     * onActivityResult only checks this gallery code.
     */
    private static final int REQUEST_GALLERY_PHOTO = 200;
    private static final int REQUEST_PERMISSIONS_CODE_WRITE_PICUTRE = 500;
    /**
     * The only code passed to requestPermissions in this class, by both branches of
     * checkPermissionReadWritePictures.
     */
    private static final int REQUEST_PERMISSIONS_CODE_READ_PICUTRE = 400;
    private static final int REQUEST_TAKE_PICTURE = 100;

    private TextView tv_capture_image;
    private TextView tv_loading_image;
    private TextView tv_image_examples;
    private TextView tv_help;
    private Button btn_termos;
    private Button btn_cite;

    private ImageButton btn_upload_cam;
    private ImageButton btn_upload_arquive;
    private ImageButton btn_upload_exemplos;
    private ImageButton btn_upload_ajuda;
    private ImageView iv_logo;

    /**
     * Pending action: 1 camera, 2 gallery, 3 examples, 0 before any click (then nothing launches).
     * It survives the permission prompt, so the grant callback resumes the same choice.
     */
    private int optionMenu;
    /**
     * Set by changeLang to the locale last applied.
     */
    private Locale myLocale;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);
        // A transparent drawable as icon keeps the action bar but shows no icon.
        getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        // Applies the saved language before the texts below are set, so the string ids resolve in
        // that language.
        showSettings();

        tv_capture_image = findViewById(R.id.tv_capture_image);
        tv_loading_image = findViewById(R.id.tv_loading_image);
        tv_image_examples = findViewById(R.id.tv_image_examples);
        tv_help = findViewById(R.id.tv_help);
        btn_termos = findViewById(R.id.btn_termos);
        btn_cite = findViewById(R.id.btn_cite);

        // The layout was inflated before showSettings changed the locale, so each text is set
        // again from its string id to pick up the new language.
        tv_capture_image.setText(R.string.menu_capture_image_sub);
        tv_loading_image.setText(R.string.menu_loading_image_sub);
        tv_image_examples.setText(R.string.menu_image_examples_sub);
        tv_help.setText(R.string.menu_help_sub);
        btn_termos.setText(R.string.terms_of_use);
        btn_cite.setText(R.string.how_cite_us);

        btn_upload_cam = findViewById(R.id.btn_upload_cam);
        btn_upload_arquive = findViewById(R.id.btn_upload_arquive);
        btn_upload_exemplos = findViewById(R.id.btn_upload_exemplos);
        btn_upload_ajuda = findViewById(R.id.btn_upload_ajuda);
        iv_logo = findViewById(R.id.iv_logo2);

        // Reads the default locale, which changeLang may just have replaced; "pt" gets the first
        // logo drawable, any other language the "_en" one.
        if(Locale.getDefault().getLanguage().equals("pt")){
            iv_logo.setImageResource(R.drawable.logobioleaf_disable_);
        }else{
            iv_logo.setImageResource(R.drawable.logobioleaf_disable_en);
        }

        // All six views share one listener; onClick tells them apart by view id.
        btn_upload_cam.setOnClickListener(this);
        btn_upload_arquive.setOnClickListener(this);
        btn_upload_exemplos.setOnClickListener(this);
        btn_upload_ajuda.setOnClickListener(this);
        btn_termos.setOnClickListener(this);
        btn_cite.setOnClickListener(this);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reapplies the language preference before the next activity starts.
        showSettings();

        // Any RESULT_OK opens ActivitySegment, camera included; the camera case needs nothing here
        // because takePicture already set imageFile to the output file. A cancelled pick or
        // capture opens nothing.
        if(resultCode == RESULT_OK){
            if(requestCode == REQUEST_GALLERY_PHOTO){
                Uri imageUri = data.getData();
                // The picked content URI is turned into a file path via the MediaStore DATA
                // column.
                ActivitySegment.imageFile = new File(getRealPathFromURI(imageUri));

                try{
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // The decoder rounds inSampleSize down to a power of two, so 7 acts as 4: a
                    // 4000x3000 photo decodes to 1000x750.
                    opts.inSampleSize = 7;
                    opts.inJustDecodeBounds = false;
                    InputStream inputStream = getContentResolver().openInputStream(imageUri);
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null , opts);
                    inputStream.close();
                    // draw the decoded image onto a new bitmap of the same size and config
                    Bitmap mutableBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
                    Canvas canvas = new Canvas(mutableBitmap);
                    Paint paint = new Paint();
                    canvas.drawBitmap(bitmap, 0, 0, paint);
                }catch (IOException e){
                    // An IOException is only logged; ActivitySegment still opens below.
                    Log.v("ERROR", e.toString());
                }
            }
            startActivity(new Intent(ActivityUpload.this, ActivitySegment.class));
        }
    }

    /**
     * Queries the URI for the DATA column and returns that column from the first row, null if the
     * stored value is null. managedQuery leaves the cursor to the activity's lifecycle, so it is
     * not closed here. With no rows, moveToFirst returns false and getString throws.
     */
    public String getRealPathFromURI(Uri contentUri){
        String [] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();

        return cursor.getString(columnIndex);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, ids not listed here included.
        switch (item.getItemId()){
            case R.id.action_about:
                startActivity(new Intent(ActivityUpload.this, ActivityAbout.class));
                break;
            case R.id.action_developer:
                startActivity(new Intent(ActivityUpload.this, ActivityDeveloper.class));
                break;
            case R.id.action_settings:
                startActivity(new Intent(ActivityUpload.this, ActivitySettings.class));
                break;
        }
        return true;
    }

    @Override
    public boolean onMenuOpened(int featureID, Menu menu){
        // Titles are reset on each opening so they follow any language change made since the menu
        // was inflated.
        if(menu != null)
        {
            menu.findItem(R.id.action_about).setTitle(R.string.action_about);
            menu.findItem(R.id.action_developer).setTitle(R.string.action_developer);
            menu.findItem(R.id.action_settings).setTitle(R.string.action_settings);
        }
        return super.onMenuOpened(featureID, menu);
    }

    @Override
    protected void onPause(){
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        // Camera, gallery and examples go through the permission check first; help, terms and cite
        // open straight away.
        switch (v.getId()){
            case R.id.btn_upload_cam:
                optionMenu = 1;
                checkPermissionReadWritePictures();
                break;
            case R.id.btn_upload_arquive:
                optionMenu = 2;
                checkPermissionReadWritePictures();
                break;
            case R.id.btn_upload_exemplos:
                optionMenu = 3;
                checkPermissionReadWritePictures();
                break;
            case R.id.btn_upload_ajuda:
                startActivity(new Intent(ActivityUpload.this, helppage1.class));
                break;
            case R.id.btn_termos:
                startActivity(new Intent(ActivityUpload.this, ActivityTermos.class));
                break;
            case R.id.btn_cite:
                startActivity(new Intent(ActivityUpload.this, ActivityCite.class));
                break;
        }
    }

    /**
     * An absent "Language" key yields "", which changeLang treats as no change.
     */
    public void loadLocale(){
        SharedPreferences pref = getSharedPreferences("CommonPrefs", Activity.MODE_PRIVATE);
        String language = pref.getString("Language","");
        changeLang(language);
    }

    /**
     * Empty input returns early. Otherwise the code stores the language, sets it as the JVM
     * default locale, and updates the base context's resources with a fresh Configuration whose
     * only set field is the locale.
     */
    public void changeLang(String lang){
        if(lang.equalsIgnoreCase("")){
            return;
        }
        myLocale = new Locale(lang);
        saveLocale(lang);
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    public void saveLocale(String lang){
        SharedPreferences pref = getSharedPreferences("CommonPrefs",Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("Language", lang);
        // commit writes synchronously; its boolean result is ignored.
        editor.commit();
    }


    /**
     * Reads "prefLanguage" from the default preferences, falling back to the device language when
     * the key is absent. changeLang stores that value in CommonPrefs, and loadLocale reads it
     * back, so both apply the same language. If the stored preference is "", changeLang skips, and
     * loadLocale applies whatever CommonPrefs last held.
     */
    private void showSettings(){
        String language = "NULL" ;
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        language = sharedPrefs.getString("prefLanguage", language);
        if(language == "NULL") {
            Locale locale = Locale.getDefault();
            language = locale.getLanguage();
        }
        changeLang(language);
        loadLocale();
    }


    private void checkPermissionReadWritePictures() {
        Log.i(TAG, "checkPermissionReadWritePictures()");
        // Below API 23 permissions are granted at install, so the else branch dispatches directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial a dialog explains the request first; Cancel closes it and
            // does nothing, leaving optionMenu as it was for the next click.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.str_title_message_permission))
                        .setPositiveButton(getString(R.string.str_btn_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(ActivityUpload.this,
                                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        REQUEST_PERMISSIONS_CODE_READ_PICUTRE);
                            }
                        })
                        .setNegativeButton(getString(R.string.str_btn_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            } else {
                ActivityCompat.requestPermissions(ActivityUpload.this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_PERMISSIONS_CODE_READ_PICUTRE);
            }
        } else {
            if(optionMenu == 1){
                takePicture();
            }
            else if(optionMenu == 2){
                searchPictureGallery();
            } else if(optionMenu == 3){
                navigateExample();
            }

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] grantPermissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, grantPermissions, grantResults);

        switch (requestCode) {
            case REQUEST_PERMISSIONS_CODE_READ_PICUTRE:
                Log.d(TAG, "External storage2");
                // grantResults[0] is READ_EXTERNAL_STORAGE, the first entry in the requested
                // array; the write result is not examined.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkPermissionReadWritePictures();
                }
                break;

            case REQUEST_PERMISSIONS_CODE_WRITE_PICUTRE:
                Log.d(TAG, "External storage1");
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkPermissionReadWritePictures();
                }
                break;

            default:
                break;
        }
    }



    /**
     * Creates the capture file in the app's private files directory under "external_files"; the
     * FileProvider path configuration must cover that folder for getUriForFile to succeed.
     */
    private void takePicture(){
        //FOR IMAGE CAPTURE
        //Make a folder
        File path = new File(getFilesDir(), "external_files");
        // The return value is ignored; mkdir returns false when the folder already exists.
        path.mkdir();

        //Make a file in that folder
        File newfile = new File(path.getPath(), "captured_image.jpg");
        //Uri allows app access
        Uri contentUri = FileProvider.getUriForFile(this, FILE_PROVIDER, newfile);
        // Set before launch because the camera writes to the URI and returns no file path; the
        // fixed name means each capture overwrites the last.
        ActivitySegment.imageFile = newfile;
        //Launch intent for taking picture
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT the camera saves the full image to that URI.
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
        startActivityForResult(takePictureIntent,REQUEST_TAKE_PICTURE);

    }

    private void searchPictureGallery(){
        //Launch intent for selecting picture
        Intent selectPictureIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The picked image comes back as a content URI in onActivityResult under
        // REQUEST_GALLERY_PHOTO.
        startActivityForResult(selectPictureIntent, REQUEST_GALLERY_PHOTO);
    }


    private void navigateExample() {
        // Opened with startActivity, so no result returns here.
        startActivity(new Intent(ActivityUpload.this, ActivityListExamples.class));
    }

}
