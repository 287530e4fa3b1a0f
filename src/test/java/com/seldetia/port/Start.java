/*
 * Serves both as a runnable walk-through of the app's launch, printing each screen as text, and as
 * the helper set ActivitiesTest uses to read screens and answer pickers. start resolves the
 * launcher activity from the manifest, and show builds it, printing its screen and recursively
 * following every activity it starts. pick finds the step's button among the visible views, clicks
 * it, answers the recorded picker intent with a URI, then pumps the main looper until the button
 * is enabled again. pickApk and pickFolder build the URIs that FolderDocumentsProvider turns back
 * into files.
 */
package com.seldetia.port;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import storage.FolderDocumentsProvider;

/**
 * Does the launcher's part on Robolectric, and the picker's with -Dapk=FILE and -Ddata=FOLDER:
 * mvn -q test -Dtest=Start. Its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void start() throws Exception
    {
        // The launcher activity is looked up through the package manager, so whatever the manifest
        // declares as launcher is started.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(main, 0).activityInfo;
        // Boolean.getBoolean reads the system property, so -Dforce=true sets the extra and leaving
        // it out gives false.
        main.setClassName(info.packageName, info.name).putExtra("force", Boolean.getBoolean("force"));
        Activity setup = show(main);
        // The provider has to be registered before any pick, since the picker answers are URIs of
        // its authority.
        Robolectric.setupContentProvider(FolderDocumentsProvider.class, FolderDocumentsProvider.AUTHORITY);
        if (System.getProperty("apk") != null)
        {
            pickApk(setup, new File(System.getProperty("apk")));
            print(setup);
        }
        if (System.getProperty("data") != null)
        {
            pickFolder(setup, new File(System.getProperty("data")));
            print(setup);
        }
    }

    /** Starts the activity that the intent names, prints its screen and follows what it starts. */
    static Activity show(Intent intent) throws Exception
    {
        // The class is loaded by the name in the intent; asSubclass fails with ClassCastException
        // if it is not an Activity.
        Activity a = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
        print(a);
        return a;
    }

    static void print(Activity a) throws Exception
    {
        System.out.println("== " + a.getClass().getSimpleName() + "\n" + screen(a));
        // When the activity has started another, for instance setup starting the game, that one is
        // built and printed too, until an activity starts nothing.
        Intent next = shadowOf(a).getNextStartedActivity();
        if (next != null)
            show(next);
    }

    /** The screen's texts, one a line, with buttons in brackets. */
    static String screen(Activity a)
    {
        StringBuilder lines = new StringBuilder();
        // android.R.id.content holds the activity's content view, so only the app's own views are
        // read.
        for (TextView t : texts(a.findViewById(android.R.id.content)))
            if (t.getText().length() > 0)
                lines.append(t instanceof Button ? "[" + t.getText() + "]" : t.getText()).append('\n');
        return lines.toString().trim();
    }

    /** Every text and button on the screen, in order. */
    static List<TextView> texts(View v)
    {
        List<TextView> list = new ArrayList<>();
        // Depth-first with the parent before its children, so the order follows each layout's
        // child order.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE)
            list.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                list.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return list;
    }

    /** Clicks the setup step, answers its picker with uri (null cancels) and waits for the copy. */
    static void pick(Activity setup, int step, Uri uri) throws Exception
    {
        List<TextView> buttons = new ArrayList<>();
        for (TextView t : texts(setup.findViewById(android.R.id.content)))
            if (t instanceof Button)
                buttons.add(t);
        // The step index counts buttons only: 0 is the APK step and 1 the folder step.
        buttons.get(step).performClick();
        // Robolectric records the picker intent instead of opening it, and receiveResult hands the
        // answer back to setup.
        Intent picker = shadowOf(setup).getNextStartedActivity();
        shadowOf(setup).receiveResult(picker, uri == null ? Activity.RESULT_CANCELED
                : Activity.RESULT_OK, new Intent().setData(uri));
        // The copy runs on its own thread and hands its result to the paused main looper.
        for (int i = 0; i < 1000 && !buttons.get(step).isEnabled(); i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Answers the APK step with a document URI of apk, as the file picker does. */
    static void pickApk(Activity setup, File apk) throws Exception
    {
        // The document id is the absolute path, which the provider's query and openFile turn back
        // into a File.
        pick(setup, 0, DocumentsContract.buildDocumentUri(FolderDocumentsProvider.AUTHORITY,
                apk.getAbsolutePath()));
    }

    /** Answers the folder step with a tree URI of dir, as the document-tree picker does. */
    static void pickFolder(Activity setup, File dir) throws Exception
    {
        // A tree URI, so children of dir are listed through the provider's children query.
        pick(setup, 1, DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY,
                dir.getAbsolutePath()));
    }
}
