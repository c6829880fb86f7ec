package ca.dalviro.android.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import ca.dalviro.android.CSA;
import ca.dalviro.android.R;

@RunWith(RobolectricTestRunner.class)
public class HelpScreenTest {

    @Test
    public void helpCopiesTheBundledPdfAndAsksToViewIt() throws IOException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        new HelpScreen().copyReadAssets(activity);

        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "Pdfs/CSA Help.pdf");
        byte[] asset = read(activity.getAssets().open("Android_help.pdf"));
        assertEquals("%PDF-", new String(asset, 0, 5, "US-ASCII"));
        assertArrayEquals(asset, read(new FileInputStream(copy)));

        Intent view = Shadows.shadowOf(activity).getNextStartedActivity();
        assertNotNull(view);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("file://" + copy.getPath(), view.getData().toString());
    }

    @Test
    public void languageSettingSwitchesTheStringsBetweenEnglishAndFrench() {
        CSA app = CSA.getInstance();

        app.mSessionManager.setLanguage("fr");
        LanguageUtils.setLocalization();
        assertEquals("Connexion", app.getString(R.string.slide_login));
        assertEquals("Disponible du 1 mai au 9 mai.", app.getString(R.string.successfully_added_from, "1 mai", "9 mai"));

        app.mSessionManager.setLanguage("en-US");
        LanguageUtils.setLocalization();
        assertEquals("Log in", app.getString(R.string.slide_login));
        assertEquals("Email does not exist.", app.getString(R.string.email_not_exist));
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
