/*
 * Drives the app under Robolectric from its launcher activity and covers each job through real
 * view clicks: cutting, merging, picking files, switching tabs, menu links and refusing
 * permissions. Background work is awaited by pumping the main looper and polling until a toast or
 * callback appears. Each assertion on a toast therefore reads the one caused by the click just
 * made. Picker screens are built from the intent MainActivity starts for a result, and their
 * result is fed back through receiveResult, standing in for the system round trip. Files the
 * picker must list are written under the emulated external storage root; files used only by typed
 * path live in a JUnit temporary folder.
 */
package com.jalbevo.filecutmerge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** One test for each job the app offers, started from the manifest's launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit creates this folder before each test and deletes it afterwards, so source and output
     * files never carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Checks that the manifest's launcher intent names MainActivity before building the activity
     * from it, so a changed launcher fails every test; setup() takes the activity through create,
     * start and resume.
     */
    private MainActivity start() {
        Context app = RuntimeEnvironment.getApplication();
        // If the manifest declares no launcher this is null, and the next line throws.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /**
     * Writes under the external storage root, the folder the picker opens on; a name may hold
     * subfolders, such as "zdir/inner.bin".
     */
    private static File storageFile(String name, String text) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        // Needed for nested names like "zdir/inner.bin"; for a top-level name the folder already
        // exists and nothing changes.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    /** Runs the main looper, letting a background task post to it, until done holds or 10 s pass. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of about 10 ms each, so roughly 10 s; running out does not fail
        // here, and the caller's assertion fails instead.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            // Runs whatever has been posted to the main looper so far; without it, callbacks
            // posted from the background would stay queued.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Clicks the view and waits, letting a background task finish, until a toast shows. */
    private static String clickForToast(android.app.Activity activity, int id) throws InterruptedException {
        // The count is taken before the click, so a toast shown earlier, even one with the same
        // text, is not mistaken for the new one.
        int shown = ShadowToast.shownToastCount();
        activity.findViewById(id).performClick();
        idleUntil(() -> ShadowToast.shownToastCount() != shown);
        // If no new toast appears within the wait, this returns the older latest toast, and the
        // caller's text check fails on it.
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * String.valueOf lets callers pass a File, whose string form is its path.
     */
    private static void setText(android.app.Activity activity, int id, Object text) {
        ((EditText) activity.findViewById(id)).setText(String.valueOf(text));
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The request code tells which field the result fills, as the tests show: 1 input file, 2 cut
     * output folder, 3 merge list, 4 merge output.
     */
    private static FilesActivity openPicker(MainActivity main, int viewId, int requestCode) {
        main.findViewById(viewId).performClick();
        // Takes the next started-for-result intent off the shadow's queue; if the click started
        // nothing this is null and the next line throws.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        // The picker is built from the exact intent MainActivity sent, so it sees the same mode
        // extras a real launch would.
        return Robolectric.buildActivity(FilesActivity.class, started.intent).setup().get();
    }

    /**
     * The picker must have finished itself, or no result was set.
     */
    private static void returnFromPicker(MainActivity main, FilesActivity picker) {
        assertTrue(picker.isFinishing());
        // receiveResult finds the request code by matching the intent that was started, which is
        // why the picker's own intent is passed here.
        shadowOf(main).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    private static int row(FilesActivity picker, String name) {
        ListView list = picker.findViewById(R.id.lv);
        // Starts at 1 because row 0 is not a file of the folder: tapping it goes up to the parent,
        // as the browsing test shows.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            if (((File) list.getAdapter().getItem(i)).getName().equals(name)) return i;
        }
        throw new AssertionError(name + " is not listed");
    }

    private static void tap(FilesActivity picker, String name) {
        tapRow(picker, row(picker, name));
    }

    /**
     * No view and id 0 are given, so this passes only while the picker's item listener acts on the
     * position alone.
     */
    private static void tapRow(FilesActivity picker, int position) {
        ((ListView) picker.findViewById(R.id.lv)).performItemClick(null, position, 0);
    }

    /** The row's pick number, or null when it shows none. */
    private static String badge(FilesActivity picker, String name) {
        ListView list = picker.findViewById(R.id.lv);
        // getView with no recycled view builds a fresh row from the adapter's current state, so it
        // reflects the latest taps without any layout pass.
        TextView order = list.getAdapter().getView(row(picker, name), null, list).findViewById(R.id.tv_order);
        return order.getVisibility() == View.VISIBLE ? order.getText().toString() : null;
    }

    /**
     * The picker reopens with earlier picks still selected, so a second call adds to the merge
     * list rather than replacing it, which the bad-input test relies on.
     */
    private static void pickFiles(MainActivity main, String... names) {
        FilesActivity picker = openPicker(main, R.id.tv_select_multiple, 3);
        for (String name : names) tap(picker, name);
        picker.findViewById(R.id.btn_confirm).performClick();
        returnFromPicker(main, picker);
    }

    @Test
    public void cutWritesTheChosenNumberOfPieces() throws Exception {
        MainActivity main = start();
        // Ten bytes cannot split evenly into three, which exposes where the remainder goes.
        byte[] bytes = "0123456789".getBytes();
        File source = tmp.newFile("data.bin");
        Files.write(source.toPath(), bytes);
        File out = tmp.newFolder("out");
        SeekBar bar = main.findViewById(R.id.sb_amount);
        // Pieces shown are progress plus 2: max 8 gives a range of 2 to 10, and progress 1 gives
        // 3.
        assertEquals(8, bar.getMax());
        assertEquals("2", text(main, R.id.tv_amount));
        bar.setProgress(1);
        assertEquals("3", text(main, R.id.tv_amount));

        // With an empty input path, the cut is refused with the empty-path message before anything
        // is written.
        setText(main, R.id.edt_path, "");
        setText(main, R.id.edt_path_out, out);
        assertEquals("路径不能为空", clickForToast(main, R.id.btn_cut));
        setText(main, R.id.edt_path, source);
        assertEquals("切割成功", clickForToast(main, R.id.btn_cut));

        String joined = "";
        long[] sizes = new long[3];
        for (int i = 1; i <= 3; i++) {
            // Pieces are named after the source with "_" and a count starting at 1.
            File piece = new File(out, "data.bin_" + i);
            sizes[i - 1] = piece.length();
            joined += new String(Files.readAllBytes(piece.toPath()));
        }
        // 10 / 3 = 3 with remainder 1, so the first two pieces hold 3 bytes and the last holds 3 +
        // 1 = 4.
        assertArrayEquals(new long[]{3, 3, 4}, sizes);
        assertEquals("0123456789", joined);
        // Exactly three pieces: no fourth file is left behind.
        assertFalse(new File(out, "data.bin_4").exists());
    }

    @Test
    public void taskProgressReachesTheMainThreadBeforeTheFinish() throws Exception {
        final List<Object> seen = new ArrayList<>();
        // launch binds the task to the activity, whose context is handed to both callbacks.
        TaskRunner.launch(start()).execute(new TaskRunner.Task() {
            @Override
            public int doInBackground(TaskRunner.TaskMessage taskMessage) {
                publishProgress("half");
                return 7;
            }

            @Override
            public void onProgress(Object message, Context context) {
                seen.add(message);
            }

            @Override
            public void onFinished(int result, TaskRunner.TaskMessage taskMessage, Context context) {
                seen.add(result);
            }
        });
        // Waits for both callbacks; the list order then proves that the progress message arrived
        // before the finish.
        idleUntil(() -> seen.size() == 2);
        // The finish receives the int returned by doInBackground.
        assertEquals(List.of("half", 7), seen);
    }

    @Test
    public void mergeJoinsPickedFilesInPickOrder() throws Exception {
        MainActivity main = start();
        // Switches to the merge tab, where the merge list and its buttons are used.
        main.findViewById(R.id.tv_tab_merge).performClick();
        storageFile("a.txt", "A");
        storageFile("b.txt", "B");
        storageFile("c.txt", "C");
        // Picked out of name order, so the result can only match if merging follows pick order and
        // not the listing's sort.
        pickFiles(main, "c.txt", "a.txt", "b.txt");

        ListView list = main.findViewById(R.id.lv_merge);
        assertEquals(3, list.getAdapter().getCount());
        TextView first = list.getAdapter().getView(0, null, list).findViewById(R.id.tv_name);
        assertEquals("c.txt", first.getText().toString());

        File out = new File(tmp.getRoot(), "joined.txt");
        setText(main, R.id.edt_merge_out, out);
        assertEquals("合并成功", clickForToast(main, R.id.btn_merge));
        // One byte from each file, concatenated in the order they were picked: c, a, b.
        assertArrayEquals("CAB".getBytes(), Files.readAllBytes(out.toPath()));

        main.findViewById(R.id.tv_select_multiple_clear).performClick();
        assertEquals(0, list.getAdapter().getCount());
        // An empty list gets its own message rather than the fewer-than-two one, so emptiness is
        // checked first.
        assertEquals("没有合并的文件", clickForToast(main, R.id.btn_merge));
    }

    @Test
    public void singlePickerBrowsesAndReturnsAFileOrTheFolderOnScreen() throws Exception {
        MainActivity main = start();
        File root = Environment.getExternalStorageDirectory();
        storageFile("a.txt", "A");
        File inner = storageFile("zdir/inner.bin", "I");

        FilesActivity picker = openPicker(main, R.id.btn_select, 1);
        // The "choose this folder" button shows in single mode and is gone in multiple mode.
        assertEquals(View.VISIBLE, picker.findViewById(R.id.btn_select_current).getVisibility());
        // Folders are listed before files, so zdir takes row 1 ahead of a.txt.
        assertEquals(1, row(picker, "zdir"));
        tap(picker, "zdir");
        ListView list = picker.findViewById(R.id.lv);
        // A long press on row 0 is not consumed and opens no dialog.
        assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0));
        // A long press on a file opens a dialog whose first item picks that file.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row(picker, "inner.bin"), 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("选择该文件", shadowOf(dialog).getItems()[0].toString());
        shadowOf(dialog).clickOnItem(0);
        returnFromPicker(main, picker);
        // The picked file's absolute path lands in the input field.
        assertEquals(inner.getAbsolutePath(), text(main, R.id.edt_path));

        picker = openPicker(main, R.id.btn_select_out, 2);
        tap(picker, "zdir");
        // Row 0 goes back up to the root, where zdir is again at row 1.
        tapRow(picker, 0);
        assertEquals(1, row(picker, "zdir"));
        picker.findViewById(R.id.btn_select_current).performClick();
        returnFromPicker(main, picker);
        // Choosing the folder on screen returns that folder's path, here the storage root.
        assertEquals(root.getAbsolutePath(), text(main, R.id.edt_path_out));

        picker = openPicker(main, R.id.btn_select_merge_out, 4);
        tap(picker, "zdir");
        picker.findViewById(R.id.btn_select_current).performClick();
        returnFromPicker(main, picker);
        // Inside zdir, choosing the current folder returns zdir's path, which is inner.bin's
        // parent.
        assertEquals(inner.getParent(), text(main, R.id.edt_merge_out));
    }

    @Test
    public void multiplePickerNumbersFilesInPickOrder() throws Exception {
        MainActivity main = start();
        storageFile("a.txt", "A");
        storageFile("b.txt", "B");
        storageFile("c.txt", "C");

        FilesActivity picker = openPicker(main, R.id.tv_select_multiple, 3);
        // Multiple mode has no "choose this folder" button.
        assertEquals(View.GONE, picker.findViewById(R.id.btn_select_current).getVisibility());
        tap(picker, "c.txt");
        tap(picker, "a.txt");
        tap(picker, "b.txt");
        // Each badge is a 1-based pick number: c 1, a 2, b 3.
        assertEquals("3", badge(picker, "b.txt"));
        tap(picker, "c.txt");
        // Tapping a picked file again unpicks it, and the rest are renumbered: a from 2 to 1, b
        // from 3 to 2.
        assertNull(badge(picker, "c.txt"));
        assertEquals("1", badge(picker, "a.txt"));
        assertEquals("2", badge(picker, "b.txt"));
        picker.findViewById(R.id.btn_confirm).performClick();
        returnFromPicker(main, picker);
        // Only the two files still picked reach the merge list.
        assertEquals(2, ((ListView) main.findViewById(R.id.lv_merge)).getAdapter().getCount());

        picker = openPicker(main, R.id.tv_select_multiple, 3);
        // Reopening the picker shows the files already in the merge list as picked, with their
        // numbers.
        assertEquals("1", badge(picker, "a.txt"));
        assertEquals("2", badge(picker, "b.txt"));
        // Cancel clears every pick but keeps the picker open.
        picker.findViewById(R.id.btn_cancel).performClick();
        assertNull(badge(picker, "a.txt"));
        // Confirming with nothing picked shows a toast and the picker stays open, which the next
        // line checks.
        assertEquals("未选择任何文件", clickForToast(picker, R.id.btn_confirm));
        assertFalse(picker.isFinishing());
    }

    private static void swipe(MainActivity main, float fromX, float toX) {
        // Down and up share one down time and are 100 ms apart, on the same row at y 400, so only
        // the horizontal travel of 250 px differs.
        long down = SystemClock.uptimeMillis();
        main.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 400, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, toX, 400, 0));
    }

    @Test
    public void tabsSwitchByTapAndQuickSwipe() {
        MainActivity main = start();
        int active = main.getResources().getColor(R.color.colorPrimary);
        int inactive = main.getResources().getColor(R.color.btn_tab);
        TextView cutTab = main.findViewById(R.id.tv_tab_cut);
        TextView mergeTab = main.findViewById(R.id.tv_tab_merge);
        // The app starts on the cut tab, with the merge layout hidden.
        assertEquals(View.GONE, main.findViewById(R.id.layout_merge).getVisibility());

        mergeTab.performClick();
        assertEquals(View.GONE, main.findViewById(R.id.layout_cut).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_merge).getVisibility());
        // The active tab's text takes the primary color and the other tab takes the plain tab
        // color.
        assertEquals(active, mergeTab.getCurrentTextColor());
        assertEquals(inactive, cutTab.getCurrentTextColor());

        cutTab.performClick();
        // Right-to-left from the cut tab moves to merge; the reverse swipe moves back.
        swipe(main, 300, 50);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_merge).getVisibility());
        swipe(main, 50, 300);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_cut).getVisibility());
        assertEquals(active, cutTab.getCurrentTextColor());
    }

    @Test
    public void menuItemsOpenTheirPagesInABrowser() {
        MainActivity main = start();
        assertNotNull(main.getActionBar());
        Window window = main.getWindow();
        // Fires the menu item by id as if it were chosen from the options panel; true means the
        // activity handled it.
        assertTrue(window.performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menu_update, 0));
        Intent update = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        // The update page address ends with the app's package name.
        assertTrue(update.getDataString().endsWith(main.getPackageName()));

        assertTrue(window.performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menu_about, 0));
        Intent about = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, about.getAction());
        assertTrue(about.getDataString().endsWith("about.html"));
    }

    /** Hands the activity a refusal the way the system delivers a permission result. */
    private static void refuse(MainActivity main, ShadowActivity.PermissionsRequest request) {
        Intent result = new Intent();
        result.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions);
        result.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // This who-string makes the shadow route the result the way the system does, ending in the
        // activity's permission callback.
        shadowOf(main).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                android.app.Activity.RESULT_OK, result);
    }

    @Test
    public void refusedStoragePermissionOffersRetryOrExit() {
        MainActivity main = start();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // The app asks for storage permission on start with request code 112.
        assertEquals(112, request.requestCode);
        refuse(main, request);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("开启", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Dialog button listeners run from a message on the main looper, so it is idled before
        // checking the effect.
        shadowOf(Looper.getMainLooper()).idle();
        // Retrying files a new permission request, and the activity keeps running.
        assertNotSame(request, shadowOf(main).getLastRequestedPermission());
        assertFalse(main.isFinishing());

        refuse(main, shadowOf(main).getLastRequestedPermission());
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("退出", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After a second refusal, the negative button finishes the activity.
        assertTrue(main.isFinishing());
    }

    @Test
    public void cutAndMergeButtonsRefuseBadInput() throws Exception {
        MainActivity main = start();
        File source = tmp.newFile("data.bin");
        setText(main, R.id.edt_path, source);
        // An empty output path gets the same message as an empty input path.
        setText(main, R.id.edt_path_out, "");
        assertEquals("路径不能为空", clickForToast(main, R.id.btn_cut));
        // A folder given as input is refused as not being a proper file.
        setText(main, R.id.edt_path, tmp.getRoot());
        setText(main, R.id.edt_path_out, tmp.getRoot());
        assertEquals("请选择一个正确的文件", clickForToast(main, R.id.btn_cut));
        setText(main, R.id.edt_path, source);
        // An output folder that does not exist makes the cut fail at write time; only the message
        // prefix is checked, because the rest of the text varies.
        setText(main, R.id.edt_path_out, new File(tmp.getRoot(), "missing"));
        assertTrue(clickForToast(main, R.id.btn_cut).startsWith("切割失败"));

        storageFile("a.txt", "A");
        storageFile("b.txt", "B");
        // A single picked file is refused, since merging needs at least two.
        pickFiles(main, "a.txt");
        assertEquals("合并文件不能少于两个", clickForToast(main, R.id.btn_merge));
        // Adds b to the a already listed, giving two files.
        pickFiles(main, "b.txt");
        setText(main, R.id.edt_merge_out, "");
        assertEquals("输出文件", clickForToast(main, R.id.btn_merge));
        setText(main, R.id.edt_merge_out, source);
        // An output path that already exists is refused instead of overwritten.
        assertEquals("文件已存在", clickForToast(main, R.id.btn_merge));
        // A missing parent folder makes the merge fail while writing.
        setText(main, R.id.edt_merge_out, new File(tmp.getRoot(), "missing/joined.txt"));
        assertTrue(clickForToast(main, R.id.btn_merge).startsWith("合并失败"));
    }
}
