/*
 * Shows a privacy policy page full screen in a WebView. onCreate takes the HTML from
 * health_connect_privacy_policy.html in the app's files directory, then from the asset of the same
 * name, and finally from loadedTextDefault, ignoring any read error at each step.
 */
package com.galbetra.androidengine;

import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class PermissionsRationaleActivity extends FragmentActivity {
    protected WebView webView = null;
    private String loadedText = null;
    /**
     * Plain-text fallback, used only when neither file could be read.
     */
    private String loadedTextDefault = "This app needs permission to read and write your health data so it can read and write your health data";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (loadedText == null) {
            try {
                File f = new File(this.getFilesDir().getAbsolutePath(), "health_connect_privacy_policy.html");
                if (f.exists()) {
                    InputStream is = new FileInputStream(f);
                    // Reads in 32 KB chunks until read returns -1, then decodes the whole buffer
                    // at once as UTF-8, so a multibyte character split across chunks still decodes
                    // correctly.
                    byte[] buffer = new byte[1024*32];
                    int iLen = 0;
                    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

                    while ((iLen = is.read(buffer)) != -1) {
                        byteStream.write(buffer, 0, iLen);
                    }

                    is.close();
                    byteStream.close();

                    loadedText =  new String(byteStream.toByteArray(), StandardCharsets.UTF_8);
                }
            }
            catch (Exception e) {
            }
        }

        // Still null when the file was missing or reading it threw, so the packaged asset is tried
        // next.
        if (loadedText == null) {
            try
            {
                InputStream is = getAssets().open("health_connect_privacy_policy.html");
                byte[] buffer = new byte[1024*32];
                int iLen = 0;
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

                while( (iLen = is.read(buffer)) != -1 )
                {
                    byteStream.write(buffer,0,iLen);
                }

                is.close();
                byteStream.close();

                loadedText =  new String(byteStream.toByteArray(), StandardCharsets.UTF_8);
            }
            catch (Exception e)
            {
                // ignore any error
            }
        }

        if (loadedText == null) {
            loadedText = loadedTextDefault;
        }

        webView = new WebView(this);

        webView.loadDataWithBaseURL("file://", loadedText, "text/html", "utf-8", null);
        setContentView(webView);
    }
}
