package com.seldetia.port;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

/**
 * First-time setup screen (skipped once the game files are present, unless the
 * "force" extra is set).
 *
 * The app ships WITHOUT the game, so here the player points us at their OWN
 * copies of the original game files:
 *   1. their Seldetia Chaser APK  -> copied into app-private storage
 *   2. their Com2uS data folder -> copied into app-private storage
 *
 * Both are picked through the system file picker.  For the folder we use the
 * document-tree picker and walk it ourselves with DocumentsContract, because a
 * tree URI cannot be turned into a file path - but it does let us read children
 * by ID, which is enough.
 *
 * Once both are copied the SDL game activity is started.
 */
public class SetupActivity extends Activity
{
    private static final int REQ_APK = 1;
    private static final int REQ_DIR = 2;

    private Button btnApk, btnDir;
    private TextView status;
    private boolean busy, apkDone, dataDone;
    private int copied;

    /** App-private storage that receives the copied game files. */
    private File privateDir()
    {
        return getFilesDir();
    }

    private boolean haveFilesIn(File base)
    {
        return base != null
                && new File(base, "SeldetiaChaser.apk").isFile()
                && new File(base, "Com2uS/com.com2us.seldetia/resources.csr").isFile();
    }

    private boolean ready()
    {
        if (haveFilesIn(privateDir()))
            return true;
        try
        {
            // An asset named files.txt counts as ready, so setup is skipped without copying
            // anything.
            for (String name : getAssets().list(""))
                if (name.equals("files.txt"))
                    return true;
        } catch (Exception ignored) {}

        // getExternalFilesDir returns null when shared storage is unavailable; haveFilesIn and the
        // listing below both allow for that.
        File ext = getExternalFilesDir(null);
        try
        {
            if (haveFilesIn(ext))
                return true;
        } catch (Exception ignored) {}

        try
        {
            // Here any file ending in .apk counts, as long as resources.csr is also present.
            File[] list = ext != null ? ext.listFiles() : null;
            if (list != null)
                for (File f : list)
                    if (f.getName().endsWith(".apk")
                            && new File(ext, "Com2uS/com.com2us.seldetia/resources.csr").isFile())
                        return true;
        } catch (Exception ignored) {}

        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // With the force extra the screen shows even when the files exist, and refresh then never
        // starts the game by itself.
        if (!getIntent().getBooleanExtra("force", false) && ready())
        {
            startGame();
            return;
        }
        // Steps already copied in an earlier run show as done, so only the missing one needs
        // picking.
        apkDone = new File(privateDir(), "SeldetiaChaser.apk").isFile();
        dataDone = new File(privateDir(), "Com2uS/com.com2us.seldetia/resources.csr").isFile();

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        // 24 dp in pixels; at density 2.0 this is 48 px.
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        col.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText("Seldetia Chaser DX - first-time setup");
        title.setTextSize(24);
        col.addView(title);

        TextView info = new TextView(this);
        info.setText("This app does not contain the game. Choose your own copies of "
                + "the Seldetia Chaser APK (version 1.0.4) and of the Com2uS data folder "
                + "(it contains com.com2us.seldetia with resources.csr). "
                + "They are copied into the app once and never leave your phone.");
        info.setPadding(0, pad / 2, 0, pad / 2);
        col.addView(info);

        btnApk = new Button(this);
        btnApk.setOnClickListener(v -> pick(REQ_APK));
        col.addView(btnApk);

        btnDir = new Button(this);
        btnDir.setOnClickListener(v -> pick(REQ_DIR));
        col.addView(btnDir);

        status = new TextView(this);
        status.setPadding(0, pad / 2, 0, 0);
        col.addView(status);

        ScrollView sv = new ScrollView(this);
        sv.addView(col);
        setContentView(sv);
        refresh("");
    }

    private void refresh(String msg)
    {
        btnApk.setText((apkDone ? "\u2714 " : "1. ") + "Choose the game APK"
                + (apkDone ? " (done)" : ""));
        btnDir.setText((dataDone ? "\u2714 " : "2. ") + "Choose the Com2uS folder"
                + (dataDone ? " (done)" : ""));
        btnApk.setEnabled(!busy);
        btnDir.setEnabled(!busy);
        status.setText(msg);

        // Starts the game once both copies have succeeded, never while a copy is still running.
        if (apkDone && dataDone && !busy && !getIntent().getBooleanExtra("force", false))
            startGame();
    }

    private void pick(int req)
    {
        Intent i;
        if (req == REQ_APK)
        {
            i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
        }
        else
        {
            i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        }
        startActivityForResult(i, req);
    }

    @Override
    protected void onActivityResult(int req, int resultCode, Intent data)
    {
        super.onActivityResult(req, resultCode, data);
        // A cancelled picker changes no state.
        if (resultCode != RESULT_OK || data == null || data.getData() == null)
            return;
        Uri uri = data.getData();
        // busy disables both buttons, so only one copy thread runs at a time.
        busy = true;
        refresh("Copying ...");
        new Thread(() ->
        {
            String err = null;
            try
            {
                if (req == REQ_APK)
                    copyApk(uri);
                else
                    copyData(uri);
            } catch (Exception e)
            {
                // Some exceptions carry no message; toString keeps the status text from showing
                // "null".
                err = e.getMessage() == null ? e.toString() : e.getMessage();
            }
            final String msg = err;
            runOnUiThread(() ->
            {
                busy = false;
                if (msg == null)
                {
                    // Only success sets the done flag; a failure leaves the earlier state.
                    if (req == REQ_APK) apkDone = true; else dataDone = true;
                }
                refresh(msg == null ? "" : "Could not use that: " + msg);
            });
        }).start();
    }

    /** Copies the picked APK file to <files>/SeldetiaChaser.apk. */
    private void copyApk(Uri uri) throws Exception
    {
        // The copy goes to a .part file first, so a failed or rejected pick never leaves a partial
        // SeldetiaChaser.apk that haveFilesIn would accept.
        File out = new File(privateDir(), "SeldetiaChaser.apk.part");
        copyStream(getContentResolver().openInputStream(uri), out);

        // Sanity-check that it really is the Seldetia APK, not some other file.
        try (ZipFile zip = new ZipFile(out))
        {
            // A file that is not a zip at all makes ZipFile throw, and that is reported the same
            // way as a missing entry.
            if (zip.getEntry("lib/armeabi/libgame.so") == null)
                throw new Exception("that file is not the Seldetia Chaser APK (no lib/armeabi/libgame.so inside)");
        }

        File dst = new File(privateDir(), "SeldetiaChaser.apk");
        // Deleting first means the rename does not depend on File.renameTo replacing an existing
        // file, which varies by platform.
        dst.delete();
        if (!out.renameTo(dst))
            throw new Exception("could not save the APK");
    }

    /** Copies a picked single file to {@code out}, creating folders as needed. */
    private static void copyStream(InputStream in, File out) throws Exception
    {
        if (in == null)
            throw new Exception("could not read the file");
        // The parent must exist or FileOutputStream fails; this creates nested folders for
        // copyTree.
        out.getParentFile().mkdirs();
        try (in; OutputStream os = new FileOutputStream(out))
        {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0)
                os.write(buf, 0, n);
        }
    }

    // ---- folder copying via the document tree ----

    private static class Doc
    {
        String id, name;
        boolean dir;
    }

    private List<Doc> children(Uri tree, String parentId)
    {
        List<Doc> list = new ArrayList<>();
        Uri q = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parentId);
        try (Cursor c = getContentResolver().query(q,
                new String[] { DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                        DocumentsContract.Document.COLUMN_MIME_TYPE }, null, null, null))
        {
            // A null cursor is treated as a folder with no children.
            while (c != null && c.moveToNext())
            {
                Doc d = new Doc();
                d.id = c.getString(0);
                d.name = c.getString(1);
                // Only the MIME type marks a folder; everything else is copied as a file.
                d.dir = DocumentsContract.Document.MIME_TYPE_DIR.equals(c.getString(2));
                list.add(d);
            }
        }
        return list;
    }

    private String nameOf(Uri tree, String docId)
    {
        Uri q = DocumentsContract.buildDocumentUriUsingTree(tree, docId);
        try (Cursor c = getContentResolver().query(q,
                new String[] { DocumentsContract.Document.COLUMN_DISPLAY_NAME }, null, null, null))
        {
            if (c != null && c.moveToFirst())
                return c.getString(0);
        }
        // A missing row gives "", which never equals the game folder name.
        return "";
    }

    /** Finds the document id of the folder named com.com2us.seldetia. */
    private String findGameDir(Uri tree, String docId, int levels)
    {
        // The name is checked before the level limit, so a folder at the deepest allowed level
        // still matches.
        if (nameOf(tree, docId).equals("com.com2us.seldetia"))
            return docId;
        if (levels == 0)
            return null;
        for (Doc d : children(tree, docId))
        {
            if (!d.dir)
                continue;
            String r = findGameDir(tree, d.id, levels - 1);
            if (r != null)
                return r;
        }
        return null;
    }

    private void copyTree(Uri tree, String docId, File dst) throws Exception
    {
        dst.mkdirs();
        for (Doc d : children(tree, docId))
        {
            File f = new File(dst, d.name);
            if (d.dir)
            {
                copyTree(tree, d.id, f);
                continue;
            }
            copyStream(getContentResolver().openInputStream(
                    DocumentsContract.buildDocumentUriUsingTree(tree, d.id)), f);
            copied++;

            // The lambda runs later on the UI thread, so it captures the count as it is now.
            int n = copied;
            runOnUiThread(() -> status.setText("Copying ... " + n + " files"));
        }
    }

    private void copyData(Uri tree) throws Exception
    {
        String root = DocumentsContract.getTreeDocumentId(tree);
        // Three levels lets the pick be com.com2us.seldetia itself or a folder up to three levels
        // above it; picking Com2uS finds it one level down.
        String game = findGameDir(tree, root, 3);
        if (game == null)
            throw new Exception("the folder com.com2us.seldetia was not found inside it. "
                    + "Pick the Com2uS folder that you copied from the phone.");

        File dst = new File(privateDir(), "Com2uS/com.com2us.seldetia");
        // The copy goes to a .part folder first, so a failed or killed copy never leaves a
        // resources.csr that ready() would accept beside missing or partial files.
        File part = new File(privateDir(), "Com2uS/com.com2us.seldetia.part");
        delete(part);
        // The count restarts for each folder copy.
        copied = 0;
        copyTree(tree, game, part);
        // resources.csr must sit directly inside com.com2us.seldetia; files already copied stay in
        // the .part folder, which nothing reads, when this throws.
        if (!new File(part, "resources.csr").isFile())
            throw new Exception("resources.csr is missing in that folder.");
        delete(dst);
        if (!part.renameTo(dst))
            throw new Exception("could not save the Com2uS folder");
    }

    /** Deletes a file, or a folder with all that it holds. */
    private static void delete(File f)
    {
        File[] list = f.listFiles();
        if (list != null)
            for (File c : list)
                delete(c);
        f.delete();
    }

    private void startGame()
    {
        startActivity(new Intent(this, SeldetiaActivity.class));
        // Finishing removes setup from the back stack, so leaving the game does not return here.
        finish();
    }
}
