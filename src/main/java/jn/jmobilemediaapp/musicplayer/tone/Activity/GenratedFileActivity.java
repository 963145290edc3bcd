/*
 * Shows the app's saved files in four swipeable tabs: trimmed, mixed, merged and recorded. Each
 * tab builds a GeneratedFileFragment that is handed this activity and its type name. Fragments can
 * ask pickContactForAudio to assign a file to a contact, which stores the path until the contact
 * picker answers. The static setContactRingtone is also used by RingdroidEditActivity after a
 * save.
 */
package jn.jmobilemediaapp.musicplayer.tone.Activity;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import jn.jmobilemediaapp.musicplayer.tone.R;
import jn.jmobilemediaapp.musicplayer.tone.songlist.GeneratedFileFragment;
import jn.jmobilemediaapp.musicplayer.tone.utils.Myapplication;

/**
 * Saved files screen: one GeneratedFileFragment tab for each kind of file the app makes.
 */
public class GenratedFileActivity extends AppCompatActivity {

    /** Fragment types, in tab order; GeneratedFileFragment loads its files by these names. */
    private static final String[] FILE_TYPES = {"Trimmed", "Mixed", "Merged", "Recorded"};
    /**
     * Parallel to FILE_TYPES, so it must keep the same length and order, because getPageTitle
     * indexes it with the same position.
     */
    private static final int[] TAB_TITLES = {R.string.tab_trimmed, R.string.tab_mixed,
            R.string.tab_merged, R.string.tab_recorded};
    private static final int REQUEST_CONTACT = 1;

    private GeneratedFileFragment currentFragment;
    /** File waiting for the contact picker's answer. */
    private String ringtonePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView, so the layout inflates with it.
        Myapplication.applyTheme(this);
        setContentView(R.layout.activity_genrated_file);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.saved_files);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Each page gets its own fragment, initialised with this activity and the type
                // name at the same index; position 0 gives "Trimmed".
                GeneratedFileFragment fragment = new GeneratedFileFragment();
                fragment.init(GenratedFileActivity.this, FILE_TYPES[position]);
                return fragment;
            }

            @Override
            public int getCount() {
                return FILE_TYPES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(TAB_TITLES[position]);
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);
    }

    /** Called by each tab's fragment when it attaches. */
    public void setCurrentFragment(GeneratedFileFragment fragment) {
        currentFragment = fragment;
    }

    /**
     * Lets the user pick a contact; onActivityResult then makes the file at path that contact's
     * ringtone.
     */
    public void pickContactForAudio(String path) {
        // The path is kept in a field because the picker's result carries only the chosen contact.
        ringtonePath = path;
        startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI),
                REQUEST_CONTACT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or any other request, changes nothing and shows no toast.
        if (requestCode == REQUEST_CONTACT && resultCode == RESULT_OK) {
            setContactRingtone(this, data.getData(), ringtonePath);
            Toast.makeText(this, R.string.contact_ringtone_set, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sets the audio file at path as the custom ringtone of the contact at contactUri, through the
     * file's media-store URI.
     */
    public static void setContactRingtone(Context context, Uri contactUri, String path) {
        // Finds the media-store row whose DATA column equals path exactly, selecting only its _ID.
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.DATA + " = ?",
                new String[]{path}, null);
        // Only the first matching row is used.
        cursor.moveToFirst();
        // The row id is appended to the external audio URI, so an id of 42 gives that URI followed
        // by "/42".
        Uri audioUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
        cursor.close();
        ContentValues contactValues = new ContentValues();
        // The contact stores the ringtone as the URI's string form.
        contactValues.put(ContactsContract.Contacts.CUSTOM_RINGTONE, audioUri.toString());
        context.getContentResolver().update(contactUri, contactValues, null, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow simply closes this screen and returns to whatever screen is below it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
