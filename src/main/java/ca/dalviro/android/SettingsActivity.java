/*
 * Lets the current user view and change their reading settings on a sample text. onCreate loads
 * the user's saved settings from DatabaseHelper and applies them to the preview, the seek bar, the
 * layout radio buttons and the rotation-lock toggle. The style buttons, the zoom buttons and the
 * seek bar change only the preview. saveSettings reads the colours and size back from the preview,
 * writes them to the database and to a JSON preference, starts a background sync and finishes.
 * Instance-state methods carry unsaved edits across recreation.
 */
package ca.dalviro.android;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import ca.dalviro.android.data.StringPreference;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.model.Settings;
import ca.dalviro.android.utils.LanguageUtils;
import ca.dalviro.android.utils.service.SyncProvider;

import com.google.gson.JsonObject;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import timber.log.Timber;

public class SettingsActivity extends BaseActivity implements OnClickListener {
    /**
     * Bounds the seek bar: progress below 5 shows size 5, and stored sizes are clamped into 0..50
     * when loaded.
     */
    public final static int MIN_SEEK_BAR = 5;
    public final static int MAX_SEEK_BAR = 50;
    public ImageView lockBtn;
    public TextView screenLock;
    /**
     * Pending rotation-lock choice, flipped by changeLayouts and read by saveSettings to pick the
     * stored orientation code.
     */
    public boolean lockScreen = false;
    private RadioButton singleLayout, continuousLayout;
    private Button vancouverStyle, defaultStyle, blackWhiteStyle, arabianNightsStyle, ballardStyle, sandsStyle;
    private SeekBar seekBar;
    private TextView textPreview, zoom, zoomOut;
    /**
     * Captured before any style is applied, so the default style can restore the layout's original
     * text colours.
     */
    private ColorStateList oldColors;
    private Settings settings;
    private String pageViewOld = "";
    private String jsonString;
    private CompositeDisposable compositeDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        LanguageUtils.setLocalization();
        setContentView(R.layout.activity_settings);

        // Custom action bar: cancel finishes without saving, and save runs saveSettings.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_title);
        TextView myTextView = (TextView) getSupportActionBar().getCustomView().findViewById(
                R.id.actionbar_title);
        myTextView.setText(getResources().getString(R.string.settings));

        final TextView cancelTV = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.back_text);
        final TextView saveTv = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.save_text);
        saveTv.setVisibility(View.VISIBLE);
        cancelTV.setText(getResources().getString(R.string.cancel));
        cancelTV.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();

            }
        });
        saveTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSettings();


            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        textPreview = (TextView) findViewById(R.id.text_preview);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        continuousLayout = (RadioButton) findViewById(R.id.continuous);
        singleLayout = (RadioButton) findViewById(R.id.single);
        defaultStyle = (Button) findViewById(R.id.default_style);
        blackWhiteStyle = (Button) findViewById(R.id.black_white_style);
        arabianNightsStyle = (Button) findViewById(R.id.arabian_style);
        sandsStyle = (Button) findViewById(R.id.sands_style);
        ballardStyle = (Button) findViewById(R.id.ballard_style);
        vancouverStyle = (Button) findViewById(R.id.vancouver_style);
        screenLock = (TextView) findViewById(R.id.screen_lock);
        lockBtn = (ImageView) findViewById(R.id.screen_loch_btn);
        zoom = (TextView) findViewById(R.id.text_zoom);
        zoomOut = (TextView) findViewById(R.id.text_zoom_out);
        oldColors = textPreview.getTextColors();

        defaultStyle.setOnClickListener(this);
        blackWhiteStyle.setOnClickListener(this);
        arabianNightsStyle.setOnClickListener(this);
        sandsStyle.setOnClickListener(this);
        ballardStyle.setOnClickListener(this);
        vancouverStyle.setOnClickListener(this);

        zoom.setOnClickListener(this);
        zoomOut.setOnClickListener(this);


        textPreview
                .setText("Lorem ipsum dolor sit er elit lamet, consectetaur cillium adipisicing pecu, "
                        + "sed do eiusmod tempor incididunt ut labore et dolore magna aliqua. Ut enim ad minim veniam, quis nostrud "
                        + "exercitation ullamco laboris nisi ut aliquip ex ea commodo consequat. Duis aute irure dolor in reprehenderit "
                        + "in voluptate velit esse cillum dolore eu fugiat nulla pariatur. Excepteur sint occaecat cupidatat non proident, "
                        + "sunt in culpa qui officia deserunt mollit anim id est laborum. "
                        + "Nam liber te conscient to factor tum poen legum odioque civiuda.");

        int userId = CSA.getInstance().mSessionManager.getUserId();

        // A null result means the user has no saved settings, and the preview keeps its layout
        // defaults.
        settings = DatabaseHelper.getInstance(getApplicationContext()).getSetting(userId);
        String backgroundColorNew = settings != null ? settings.getBackgroundColor() : null;
        String fontColorNew = settings != null ? settings.getFontColor() : null;

        if (settings != null) {
            if (!(backgroundColorNew == null)) {
                textPreview.setBackgroundColor(Color
                        .parseColor(backgroundColorNew));
                textPreview.setTextColor(Color.parseColor(fontColorNew));
                // Phones store the font size divided by 3 (see saveSettings), so it is multiplied
                // back to pixels here: a stored 12 gives 36 px on a phone and 12 px on a tablet.
                if (isTablet(this) == false) {
                    textPreview.setTextSize(TypedValue.COMPLEX_UNIT_PX, settings.getFontSize() * 3);
                } else {
                    textPreview.setTextSize(TypedValue.COMPLEX_UNIT_PX, settings.getFontSize());
                }

                // Page view 2 means continuous; any other value selects single.
                if (settings.getPageView() == 2) {
                    continuousLayout.setChecked(true);
                } else {
                    singleLayout.setChecked(true);
                }

                // Clamps the stored size into the seek bar: 4 gives 0, 60 gives 50, 12 gives 12.
                // The seek bar listener is attached only later, so these calls do not overwrite
                // the pixel size set above.
                if (settings.getFontSize() <= MIN_SEEK_BAR) {
                    seekBar.setProgress(0);
                } else if (settings.getFontSize() >= MAX_SEEK_BAR) {
                    seekBar.setProgress(MAX_SEEK_BAR);
                } else {
                    seekBar.setProgress(settings.getFontSize());
                }
            } else {
                Log.d("COLOR", "not saved");
            }

            // 0 means rotation is not locked; any other stored value means locked.
            if (settings.getLockScreen() == 0) {
                lockScreen = false;
                lockBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.screen_rotation_off));
                screenLock.setText(getResources().getString(R.string.rotation_off));
            } else {
                lockScreen = true;
                lockBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.screen_rotation_on));
                screenLock.setText(getResources().getString(R.string.rotation_on));
            }
        } else {
            Log.d("Settings", "not saved");
        }

        // Registered after the initial values are loaded, so only later progress changes resize
        // the preview.
        seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // setTextSize(float) uses sp units, unlike the pixel sizes used when loading and
                // saving. A progress of 3 shows 5 sp, and 20 shows 20 sp.
                if (progress < MIN_SEEK_BAR) {
                    textPreview.setTextSize(MIN_SEEK_BAR);
                } else {
                    textPreview.setTextSize(progress);
                }
            }
        });

        continuousLayout.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    pageViewOld = "Continuous";
                }
            }
        });

        singleLayout.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    pageViewOld = "Single";
                }
            }
        });


        lockBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                changeLayouts();

            }
        });


    }

    /**
     * Only flips the pending flag, icon and label. The stored orientation changes only when the
     * settings are saved.
     */
    public void changeLayouts() {
        if (lockScreen != true) {
            lockScreen = true;
            lockBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.screen_rotation_on));
            screenLock.setText(getResources().getString(R.string.rotation_on));
        } else {
            lockScreen = false;
            lockBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.screen_rotation_off));
            screenLock.setText(getResources().getString(R.string.rotation_off));
        }
    }

    @Override
    public void onClick(View view) {
        // The zoom buttons step the seek bar by one. SeekBar clamps to its own range, and each
        // change goes through onProgressChanged.
        switch (view.getId()) {
            case R.id.text_zoom_out:
                seekBar.setProgress(seekBar.getProgress() - 1);

                break;
            case R.id.text_zoom:
                seekBar.setProgress(seekBar.getProgress() + 1);
                break;
            // Restores the captured ColorStateList instead of a single colour, with a white
            // background.
            case R.id.default_style:
                textPreview.setTextColor(oldColors);
                textPreview.setBackgroundColor(getResources().getColor(
                        R.color.white));
                break;
            case R.id.black_white_style:
                textPreview.setTextColor(getResources().getColor(R.color.black));
                textPreview.setBackgroundColor(getResources().getColor(
                        R.color.white));
                break;
            case R.id.arabian_style:
                textPreview.setTextColor(getResources().getColor(R.color.white));
                textPreview.setBackgroundColor(getResources().getColor(
                        R.color.black));
                break;
            case R.id.sands_style:
                textPreview.setTextColor(getResources().getColor(R.color.black));
                textPreview.setBackgroundColor(getResources().getColor(
                        R.color.sands));
                break;
            case R.id.ballard_style:
                textPreview.setBackgroundColor(getResources().getColor(
                        R.color.ballard_blues));
                textPreview.setTextColor(getResources().getColor(R.color.white));
                break;
            case R.id.vancouver_style:
                textPreview.setTextColor(getResources().getColor(R.color.black));
                textPreview.setBackgroundColor(getResources().getColor(
                        R.color.vancouver));
                break;
        }
    }

    public void saveSettings() {
        int userId = CSA.getInstance().mSessionManager.getUserId();
        // The cast requires a ColorDrawable background, which setBackgroundColor provides. The
        // mask drops the alpha, and the value is printed as six upper-case hex digits: 0xFF336699
        // becomes "#336699".
        String backgroundColor = String.format(
                "#%06X",
                (0xFFFFFF & ((ColorDrawable) textPreview.getBackground())
                        .getColor()));
        String fontColor = String.format("#%06X",
                (0xFFFFFF & textPreview.getCurrentTextColor()));
        int fontSize;
        if (isTablet(this) == false) {
            // The cast applies before the division, so it is integer division of the truncated
            // pixel size: 37.5 px becomes 37, then 12.
            fontSize = (int) textPreview.getTextSize() / 3;
        } else {
            fontSize = (int) textPreview.getTextSize();
        }

        int pageView;
        if (continuousLayout.isChecked()) {
            pageView = 2;
        } else {
            pageView = 1;
        }

        // Orientation codes: 0 means unlocked, 10 to 13 mean locked at the current display
        // rotation, and -1 remains only if the rotation matches none of the four constants.
        int orientationValue = -1;
        if (lockScreen != true) {
            orientationValue = 0;
        } else {
            getRequestedOrientation();
            int rotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            // Stored lock codes 10..13 follow the current display rotation
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientationValue = 10;
                    break;
                case Surface.ROTATION_90:
                    orientationValue = 11;
                    break;
                case Surface.ROTATION_180:
                    orientationValue = 12;
                    break;
                case Surface.ROTATION_270:
                    orientationValue = 13;
                    break;
            }
        }


        // The database row is updated first, so it holds the new values before the sync below
        // starts.
        DatabaseHelper.getInstance(getApplicationContext()).updateUserSettings(userId, fontColor, fontSize, backgroundColor, pageView, orientationValue);


        // The JSON preference gets the four display values but not the orientation code, and is
        // stored as one string under "pageSettings".
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("BackgroundColor", backgroundColor);
        jsonObject.addProperty("FontColor", fontColor);
        jsonObject.addProperty("FontSize", fontSize);
        jsonObject.addProperty("PageView", pageView);
        jsonString = jsonObject.toString();

        StringPreference pageSetting = new StringPreference(PreferenceManager.getDefaultSharedPreferences(CSA.getInstance()), "pageSettings");
        pageSetting.set(jsonString);

        SyncProvider syncProvider = new SyncProvider();
        compositeDisposable = new CompositeDisposable();
        // The result is ignored and failures are only logged. The sync is not added to
        // compositeDisposable, so finish() below does not dispose it.
        syncProvider.sync()
                .subscribeOn(Schedulers.io())
                .subscribeWith(new DisposableObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean success) {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e("Sync failed");
                    }

                    @Override
                    public void onComplete() {

                    }
                });
        // The application context lets the toast outlive this activity, which finishes on the next
        // line.
        Toast.makeText(getApplicationContext(),
                getResources().getString(R.string.settings_saved), Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow behaves like back, which closes the screen without saving.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Unlike saveSettings, the size is kept in raw pixels, because onRestoreInstanceState sets
        // it back in pixels without any scaling.
        String backgroundColor = String.format("#%06X", (0xFFFFFF & ((ColorDrawable) textPreview.getBackground()).getColor()));
        String fontColor = String.format("#%06X", (0xFFFFFF & textPreview.getCurrentTextColor()));
        int fontSize = (int) textPreview.getTextSize();

        int pageView;
        if (continuousLayout.isChecked()) {
            pageView = 2;
        } else {
            pageView = 1;
        }

        savedInstanceState.putString("backgroundColor", backgroundColor);
        savedInstanceState.putString("fontColor", fontColor);
        savedInstanceState.putInt("fontSize", fontSize);
        savedInstanceState.putInt("pageView", pageView);
        savedInstanceState.putInt("seekBarProgress", seekBar.getProgress());
        savedInstanceState.putBoolean("lockScreen", lockScreen);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // This runs after onCreate, so the unsaved values replace those loaded from the database.
        super.onRestoreInstanceState(savedInstanceState);

        textPreview.setBackgroundColor(Color.parseColor(savedInstanceState.getString("backgroundColor")));
        textPreview.setTextColor(Color.parseColor(savedInstanceState.getString("fontColor")));
        textPreview.setTextSize(TypedValue.COMPLEX_UNIT_PX, savedInstanceState.getInt("fontSize"));

        if (savedInstanceState.getInt("pageView") == 2) {
            continuousLayout.setChecked(true);
        } else {
            singleLayout.setChecked(true);
        }

        // The seek bar listener is attached by now, so a progress different from the current one
        // calls onProgressChanged, which sets the size again in sp.
        seekBar.setProgress(savedInstanceState.getInt("seekBarProgress"));

        // changeLayouts toggles the flag back to the unsaved choice, with its icon and label.
        lockScreen = !savedInstanceState.getBoolean("lockScreen");
        changeLayouts();
    }

    /**
     * Treats large and extra-large screen-size classes as tablets. The result decides whether font
     * sizes are scaled by 3 when loading and saving.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    @Override
    protected void onDestroy() {
        // compositeDisposable is null unless saveSettings ran, and clearing it disposes only what
        // was added to it.
        if (compositeDisposable != null) {
            compositeDisposable.clear();
        }
        super.onDestroy();
    }
}
