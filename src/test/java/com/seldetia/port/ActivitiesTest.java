/*
 * Robolectric tests that drive the setup activity through its two steps, the game APK and then the
 * Com2uS folder, and check what it shows, what it copies into the app's files folder, and when it
 * starts the game. Start's helpers read the screen as text and answer each picker with a URI that
 * FolderDocumentsProvider maps back to a file on this machine. Fixtures are built in a temporary
 * folder as if picked, or directly in the app's folders as if already copied.
 */
package com.seldetia.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import storage.FolderDocumentsProvider;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest
{
    /**
     * Relative path of the game's resources file: tests write it under the app's files folder to
     * look already copied, and under the temporary folder to sit inside a picked Com2uS folder.
     */
    private static final String CSR = "Com2uS/com.com2us.seldetia/resources.csr";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Where the tests expect setup to place SeldetiaChaser.apk and the copied Com2uS tree.
     */
    private final File files = RuntimeEnvironment.getApplication().getFilesDir();

    @Before
    public void provider()
    {
        // Registered before every test so that the document and tree URIs from pickApk and
        // pickFolder resolve through this provider.
        Robolectric.setupContentProvider(FolderDocumentsProvider.class, FolderDocumentsProvider.AUTHORITY);
    }

    /**
     * The tests show that force=true keeps setup on screen even with every file in place, while
     * false starts the game at once when the files exist; setup() runs the activity through create
     * and resume so its views can be read.
     */
    private static Activity launch(boolean force)
    {
        return Robolectric.buildActivity(SetupActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), SetupActivity.class).putExtra("force", force))
                .setup().get();
    }

    /**
     * The file's content is its own path, so it is never empty; missing parent folders are made
     * first.
     */
    private static File write(File base, String path) throws Exception
    {
        File f = new File(base, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), path.getBytes());
        return f;
    }

    /**
     * A zip with one empty entry is enough for the APK check, which the tests show looks only at
     * entry names.
     */
    private File zip(String entry) throws Exception
    {
        File f = tmp.newFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f)))
        {
            zip.putNextEntry(new ZipEntry(entry));
        }
        return f;
    }

    /**
     * The game counts as started only if the next recorded intent names SeldetiaActivity and setup
     * is finishing.
     */
    private static void assertGameStarted(Activity setup)
    {
        assertEquals(SeldetiaActivity.class.getName(),
                shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
        assertTrue(setup.isFinishing());
    }

    @Test
    public void withoutGameFilesSetupShowsBothStepsNotDone()
    {
        Activity setup = launch(false);
        // The first screen line is the title; the last two are the step buttons, still numbered
        // because neither step is done.
        assertEquals("Seldetia Chaser DX - first-time setup", Start.screen(setup).split("\n")[0]);
        assertTrue(Start.screen(setup).endsWith("[1. Choose the game APK]\n[2. Choose the Com2uS folder]"));
        assertFalse(setup.isFinishing());
    }

    @Test
    public void copiedGameFilesSkipSetup() throws Exception
    {
        // Both files in the files folder under their fixed names are enough to skip setup.
        write(files, "SeldetiaChaser.apk");
        write(files, CSR);
        assertGameStarted(launch(false));
    }

    @Test
    public void anyApkInExternalFilesSkipsSetup() throws Exception
    {
        // In the external files folder the APK may have any name ending in .apk.
        File ext = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        write(ext, "mine.apk");
        write(ext, CSR);
        assertGameStarted(launch(false));
    }

    @Test
    public void apkStepKeepsOnlyTheGameApk() throws Exception
    {
        Activity setup = launch(false);
        // A cancelled picker (null URI) leaves both steps as they were and adds no message.
        Start.pick(setup, 0, null);
        assertTrue(Start.screen(setup).endsWith("[1. Choose the game APK]\n[2. Choose the Com2uS folder]"));

        // A file that is not a zip is rejected with the zip reader's own error text.
        Start.pickApk(setup, write(tmp.getRoot(), "notzip.apk"));
        assertTrue(Start.screen(setup).endsWith("[1. Choose the game APK]\n[2. Choose the Com2uS folder]\n"
                + "Could not use that: zip END header not found"));
        // A zip without lib/armeabi/libgame.so, here one for another ABI, is rejected and nothing
        // is copied.
        Start.pickApk(setup, zip("lib/arm64-v8a/libgame.so"));
        assertTrue(Start.screen(setup).endsWith("[1. Choose the game APK]\n[2. Choose the Com2uS folder]\n"
                + "Could not use that: that file is not the Seldetia Chaser APK (no lib/armeabi/libgame.so inside)"));
        assertFalse(new File(files, "SeldetiaChaser.apk").exists());

        // The right APK is copied and its button swaps its number for a check mark.
        Start.pickApk(setup, zip("lib/armeabi/libgame.so"));
        assertTrue(Start.screen(setup).endsWith("[\u2714 Choose the game APK (done)]\n[2. Choose the Com2uS folder]"));
        assertTrue(new File(files, "SeldetiaChaser.apk").isFile());
        // Setup stays open because the folder step is still to do.
        assertFalse(setup.isFinishing());
    }

    @Test
    public void folderStepCopiesTheGameFolderThenTheGameStarts() throws Exception
    {
        Activity setup = launch(false);
        Start.pickApk(setup, zip("lib/armeabi/libgame.so"));

        // com.com2us.seldetia nested under a/b/c is not found from the picked root, while
        // Com2uS/com.com2us.seldetia below is.
        write(tmp.getRoot(), "a/b/c/com.com2us.seldetia/resources.csr");
        Start.pickFolder(setup, tmp.getRoot());
        assertTrue(Start.screen(setup).endsWith("Could not use that: the folder com.com2us.seldetia was not "
                + "found inside it. Pick the Com2uS folder that you copied from the phone."));
        write(tmp.getRoot(), "Com2uS/com.com2us.seldetia/img/a.png");
        Start.pickFolder(setup, tmp.getRoot());
        assertTrue(Start.screen(setup).endsWith("Could not use that: resources.csr is missing in that folder."));
        assertFalse(setup.isFinishing());

        // With resources.csr present the whole tree is copied, img/a.png included, and with both
        // steps done the game starts.
        write(tmp.getRoot(), CSR);
        Start.pickFolder(setup, tmp.getRoot());
        assertTrue(Start.screen(setup).contains("[\u2714 Choose the Com2uS folder (done)]"));
        assertTrue(new File(files, CSR).isFile());
        assertTrue(new File(files, "Com2uS/com.com2us.seldetia/img/a.png").isFile());
        assertGameStarted(setup);
    }

    @Test
    public void folderCopyKilledMidwayLeavesTheFolderStepToDo() throws Exception
    {
        // Only the APK is in place, so the folder step is the one left to do.
        write(files, "SeldetiaChaser.apk");
        // A pipe as resources.csr holds the copy inside that file until the writer below closes it.
        File csr = new File(tmp.getRoot(), CSR);
        csr.getParentFile().mkdirs();
        // Needs the mkfifo command on the host; waitFor makes sure the pipe exists before the copy
        // opens it.
        new ProcessBuilder("mkfifo", csr.getPath()).start().waitFor();
        AtomicReference<String> relaunched = new AtomicReference<>();
        new Thread(() ->
        {
            try (FileOutputStream out = new FileOutputStream(csr))
            {
                // More than the pipe holds, so the copy has begun writing resources.csr when this
                // returns; the app is then started anew, as after being killed.
                out.write(new byte[1 << 18]);
                // The relaunch is posted to the main looper, which pick() idles while it waits, so
                // it runs while the copy is still blocked on the pipe.
                new Handler(Looper.getMainLooper()).post(() -> relaunched.set(Start.screen(launch(false))));
                // The writer keeps the pipe open, and so the copy unfinished, until the relaunched
                // screen has been read.
                while (relaunched.get() == null)
                    Thread.sleep(10);
            } catch (Exception e)
            {
                // An exception ends the wait too and makes the assertion below fail with its text
                // instead of hanging.
                relaunched.set(e.toString());
            }
        }).start();
        // Started with force so that finishing the copy starts no game in this activity.
        Start.pickFolder(launch(true), tmp.getRoot());
        // A copy under way must not count as done: the relaunched screen still numbers the folder
        // step.
        assertTrue(relaunched.get().endsWith("[\u2714 Choose the game APK (done)]\n[2. Choose the Com2uS folder]"));
        // 1 << 18 is 262144 bytes, the whole write, so the copy ran to completion after the pipe
        // closed.
        assertEquals(1 << 18, new File(files, CSR).length());
    }

    @Test
    public void forceShowsSetupAndStartsNoGame() throws Exception
    {
        write(files, "SeldetiaChaser.apk");
        write(files, CSR);
        Activity setup = launch(true);
        // Both steps show as done, yet with force no game is started on launch.
        assertTrue(Start.screen(setup).endsWith("[\u2714 Choose the game APK (done)]\n"
                + "[\u2714 Choose the Com2uS folder (done)]"));
        Start.pickApk(setup, zip("lib/armeabi/libgame.so"));
        // With force, even a successful pick starts no game.
        assertNull(shadowOf(setup).getNextStartedActivity());
        assertFalse(setup.isFinishing());
    }

    @Test
    public void gameLoadsSdlBeforeMain()
    {
        // Robolectric has no native libraries, so the first load fails; the message naming SDL2
        // shows that SDL2 is loaded before any other library.
        Activity game = Robolectric.buildActivity(SeldetiaActivity.class).setup().get();
        assertTrue(Start.screen(game).startsWith("Error: could not load library SDL2: "));
    }
}
