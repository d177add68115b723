/*
 * Robolectric tests drive the app's screens end to end against a local HttpServer. setUp starts
 * that server, stores the Kindle address and makes AsyncTasks run inline. press clicks the button
 * beside a field and returns whatever activity that click started. start first checks that the
 * manifest routes the intent to the expected class. assertSent checks the saved page and the email
 * intent inside the chooser.
 */
package com.yy.kindlepost;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class KindlePostTest {
    /**
     * The title "kp-test" is what the saved file is expected to be named after, giving
     * kp-test.html.
     */
    static final String PAGE = "<html><head><title>kp-test</title></head><body>hello</body></html>\n";
    final File saved = new File("/mnt/sdcard/kp-test.html");
    /**
     * This is where the /evil title "../x" would land if it were resolved against /mnt/sdcard.
     * refusedPagesSendNothing checks that it never appears.
     */
    final File outside = new File("/mnt/x.html");
    HttpServer server;
    String base;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The /missing path still gets PAGE as its body; only its status differs.
            byte[] body = (path.equals("/evil") ? "<title>../x</title>" : PAGE).getBytes();
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        RuntimeEnvironment.getApplication().getSharedPreferences("kindlepost", Context.MODE_PRIVATE)
                .edit().putString("email", "me@kindle.com").commit();
        // AsyncTask work runs synchronously on the posting thread, so a single looper idle in
        // press is enough to see the whole result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Removing both files keeps one test from passing on another test's output.
        saved.delete();
        outside.delete();
    }

    static Intent press(Activity activity, int field) {
        ((ViewGroup) activity.findViewById(field).getParent()).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // This returns null when the click started nothing, which the refusal test relies on.
        return shadowOf(activity).getNextStartedActivity();
    }

    static <T extends Activity> T start(Intent intent, Class<T> type) {
        // resolveActivity returns null if no filter matches, so that case fails here with an
        // exception.
        assertEquals(type.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name);
        // setClassName makes the intent explicit so that the requested class is the one built.
        return Robolectric.buildActivity(type, intent.setClassName("com.yy.kindlepost", type.getName())).setup().get();
    }

    Main24Activity typeLink(String address) {
        Main24Activity activity = Robolectric.setupActivity(Main24Activity.class);
        ((EditText) activity.findViewById(R.id.editText3)).setText(address);
        return activity;
    }

    Main2Activity share(String text) {
        return start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text),
                Main2Activity.class);
    }

    void assertSent(Intent chooser) throws Exception {
        assertEquals(PAGE, new String(Files.readAllBytes(saved.toPath())));
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertArrayEquals(new String[] {"me@kindle.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("kindle_post", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("kp-test.html", mail.getStringExtra(Intent.EXTRA_TEXT));
        ArrayList<Uri> uris = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Uri.parse("file:///mnt/sdcard/kp-test.html"), uris.get(0));
    }

    @Test
    public void launcherStoresKindleAddressAndOpensTypeALinkScreen() {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.yy.kindlepost"), MainActivity.class);
        ((EditText) activity.findViewById(R.id.editText2)).setText("you@kindle.com");
        Intent next = press(activity, R.id.editText2);
        assertEquals("you@kindle.com", activity.getSharedPreferences("kindlepost", Context.MODE_PRIVATE)
                .getString("email", null));
        assertEquals(Main24Activity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void sharedLinkIsShownAndSentToKindle() throws Exception {
        Main2Activity activity = share("Read this: " + base + "/missing");
        EditText field = activity.findViewById(R.id.editText);
        // The field is expected to hold just the URL taken out of the surrounding text.
        assertEquals(base + "/missing", field.getText().toString());
        // The address is swapped to /page because the shared /missing link would get a 404.
        field.setText(base + "/page");
        assertSent(press(activity, R.id.editText));
    }

    @Test
    public void typedLinkIsSentToKindle() throws Exception {
        assertSent(press(typeLink(base + "/page"), R.id.editText3));
    }

    @Test
    public void refusedPagesSendNothing() {
        // These cases cover a title that escapes the folder, a 404, shared text with no URL and an
        // address without a scheme.
        assertNull(press(typeLink(base + "/evil"), R.id.editText3));
        assertFalse(outside.exists());
        assertNull(press(typeLink(base + "/missing"), R.id.editText3));
        assertFalse(saved.exists());
        assertNull(press(share("no link"), R.id.editText));
        assertNull(press(typeLink("example.com"), R.id.editText3));
    }
}
