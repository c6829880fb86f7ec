/*
 * Copies the bundled help PDF asset into a Pdfs folder under the public Downloads directory, then
 * asks the system to open that copy in a PDF viewer. copyReadAssets drives the flow: copyFile
 * moves the bytes, closeQuietly releases the streams if copying throws, and a view intent is built
 * only after the copy succeeds. The intent hands over a FileProvider content URI with read
 * permission granted, so the viewer can read the file without direct file access.
 */
package ca.dalviro.android.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import timber.log.Timber;

public class HelpScreen {

    private static final String PDF_FOLDER = "Pdfs";

    public void copyReadAssets(Context context) {
        AssetManager assetManager = context.getAssets();
        InputStream in = null;
        OutputStream out = null;
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS) + File.separator + PDF_FOLDER);
        file.mkdirs(); // if file already exists will do nothing
        // Because the name is fixed and FileOutputStream truncates, each call replaces the
        // previous copy rather than adding a new file.
        file = new File(file, "CSA Help.pdf");
        try {
            in = assetManager.open("Android_help.pdf");
            out = new BufferedOutputStream(new FileOutputStream(file));

            copyFile(in, out);
            in.close();
            out.flush();
            out.close();
        } catch (Exception e) {
            Timber.e(e);
            // The streams are closed, and no viewer is sent to a missing or partial file.
            closeQuietly(in);
            closeQuietly(out);
            return;
        }
        // Reached only when the copy succeeded.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // This path has to match the file written above. getUriForFile runs outside any try, so an
        // exception it raises propagates to the caller.
        intent.setDataAndType(FileProvider.getUriForFile(context, "ca.dalviro.android.fileprovider", new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS) + File.separator + PDF_FOLDER + "/" + "CSA Help.pdf")), "application/pdf");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        }
        catch (Exception e){
            Timber.e(e);
            Toast.makeText(context,
                    "Cannot find application on device that can handle pdf files.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (IOException ignored) {
        }
    }

    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        // read returns -1 only at end of stream, and only the bytes actually filled are written.
        // For example, a 2500-byte asset is written as 1024, 1024 and then 452.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
