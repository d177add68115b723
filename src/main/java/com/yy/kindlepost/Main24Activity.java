/*
 * Downloads the web page whose address is in a text field, saves it as an HTML file in
 * /mnt/sdcard/ named after the page title, and opens an email chooser to send that file to the
 * address stored in preferences. download2 turns the field's text into a URL and starts DownTask.
 * The task's doInBackground fetches the page text off the UI thread, and onPostExecute then names
 * and writes the file and builds the send intent. Any exception along the way is printed and ends
 * the flow at that step.
 */
package com.yy.kindlepost;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class Main24Activity extends AppCompatActivity {
    EditText editText;
    String urlStr;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main24);
        editText = this.findViewById(R.id.editText3);
    }

    /**
     * Button handler that reads the field at click time, so it uses whatever the user has typed
     * most recently.
     */
    public void download2(View v) {


    urlStr = editText.getText().toString();
        DownTask task = new DownTask(this);
        try {
            // If the text is not a valid URL, the constructor throws before execute, so no task
            // starts.
            task.execute(new URL(urlStr));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

    }

    class DownTask extends AsyncTask<java.net.URL, Integer, String>
    {
        Context context;

        public DownTask(Context c)
        {
            context = c;
        }

        @Override
        protected String doInBackground(URL... params) {
            StringBuilder sb = new StringBuilder();
            try
            {
                URLConnection connection = params[0].openConnection();
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String line;
                while ((line=br.readLine()) != null)
                {

                    sb.append(line+"\n");
                }
                br.close();
                return sb.toString();

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Runs on the UI thread with the result of doInBackground. A null html makes the substring
         * call throw, which the catch swallows, so nothing is saved or sent.
         */
        protected void onPostExecute(String html)
        {
            try {
                String path = "/mnt/sdcard/";
                // the page title becomes the file name
                String filename = html.substring(html.indexOf("<title>")+"<title>".length(),html.indexOf("</title>"))+".html";

                // For a page containing <title>News</title>, filename is News.html and this file
                // is /mnt/sdcard/News.html. With no title tag, indexOf returns -1 and the
                // substring call throws before this line.
                File file = new File(path+filename);
                String basePath = new File(path).getCanonicalPath() + File.separator;
                // A title such as "../x" resolves outside the base folder and is rejected here
                // before anything is written.
                if (!file.getCanonicalPath().startsWith(basePath)) {
                    throw new IOException("File name outside download folder: " + filename);
                }
                file.createNewFile();
                FileOutputStream fos = new FileOutputStream(file);
                // Opening without append empties any existing file of that name, so the append
                // below writes the page into an empty file.
                byte[] b = {};
                fos.write(b);
                fos.close();

                FileOutputStream fos2= new FileOutputStream(file,true);
                fos2.write(html.getBytes());
                fos2.close();

                Intent eIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

                SharedPreferences sharedPreferences = getSharedPreferences("kindlepost",MODE_PRIVATE);
                // When no email has been saved, the recipient array holds a single null.
                String emails = sharedPreferences.getString("email",null);
                String[] emailids = {emails};


                eIntent.putExtra(Intent.EXTRA_EMAIL,emailids);
                eIntent.putExtra(Intent.EXTRA_SUBJECT,"kindle_post");
                eIntent.putExtra(Intent.EXTRA_TEXT,filename);

                ArrayList<Uri> uris = new ArrayList<Uri>();
                uris.add(Uri.parse("file://"+path+filename)) ;

                eIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                eIntent.setType("text/html");

                // Lets the user choose the email app. The extras pre-fill the recipient, the
                // subject, and the filename as the body text.
                startActivity(Intent.createChooser(eIntent,"Choose Email Client"));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
