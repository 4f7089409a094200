/*
 * Two-tab screen that splits one file into pieces and merges several files into one. Path fields
 * are filled by opening FilesActivity with request codes 1 to 4 and reading the results in
 * onActivityResult. Cut and merge first validate their inputs, then run FileSplitter through
 * TaskRunner on a background thread while the shared LoadingDialog is shown, and report the
 * outcome in a toast. mergeAdapter.paths is the ordered merge list: it is shown in mergeList, sent
 * to the picker to preselect, and passed to mergeFiles. Tabs change by tapping or by a quick
 * horizontal swipe, and storage permission is asked for at start.
 */
package com.jalbevo.filecutmerge;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbevo.filecutmerge.io.BrowserUtils;
import com.jalbevo.filecutmerge.io.FileSplitter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {
    private View mergeLayout;
    private View cutLayout;

    private EditText sourcePath;
    private EditText outputPath;
    private MinMaxSeekBar amountBar;

    private TextView amountText;

    private ListView mergeList;
    private EditText mergeOutputPath;

    /**
     * Window X of the last finger-down, kept until the matching release.
     */
    private float touchStartX=0;

    /**
     * Asks only on API 23 and up and only while read access is missing; code 112 is the one
     * onRequestPermissionsResult checks.
     */
    private void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE}, 112);
            }
        }
    }

    /**
     * Last list returned by the multiple picker; its entries are copied into mergeAdapter.paths.
     */
    private List<String> mergeFiles;
    private MergeAdapter mergeAdapter;
    private TextView cutTab;
    private TextView mergeTab;
    /**
     * Tab label colors: activeColor is the primary color and inactiveColor the tab button color,
     * both set in onCreate.
     */
    private int inactiveColor;
    private int activeColor;
    /**
     * Exactly one layout is visible at a time, and the tab colors mark which.
     */
    private void showCutTab(){
        cutLayout.setVisibility(View.VISIBLE);
        mergeLayout.setVisibility(View.GONE);
        cutTab.setTextColor(activeColor);
        mergeTab.setTextColor(inactiveColor);
    }
    private void showMergeTab(){
        cutLayout.setVisibility(View.GONE);
        mergeLayout.setVisibility(View.VISIBLE);
        cutTab.setTextColor(inactiveColor);
        mergeTab.setTextColor(activeColor);
    }

    public int checkPermission(String permission, int pid, int uid) {
        return super.checkPermission(permission, pid, uid);
    }
    /**
     * Request codes: 1 cut source, 2 cut output, 3 merge inputs, 4 merge output. A result other
     * than RESULT_OK leaves every field as it was.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        File file=null;
        if (requestCode==1&&resultCode==RESULT_OK){
            file=(File) data.getSerializableExtra("file");
            sourcePath.setText(file.getAbsolutePath());
        } else if (requestCode==2&&resultCode==RESULT_OK){
            file=(File) data.getSerializableExtra("file");
            outputPath.setText(file.getAbsolutePath());
        }else if (requestCode==3&&resultCode==RESULT_OK) {
            mergeFiles=data.getStringArrayListExtra("files");
            // Refilling the existing list keeps the same ArrayList that the adapter, the picker
            // intent and the merge task read.
            mergeAdapter.paths.clear();
            mergeAdapter.paths.addAll(mergeFiles);
            mergeAdapter.notifyDataSetChanged();
        }else if (requestCode==4&&resultCode==RESULT_OK){
            file=(File) data.getSerializableExtra("file");
            mergeOutputPath.setText(file.getAbsolutePath());
        }
    }

    public void onClick(View view){
        String msg=null;
        switch (view.getId()){
            // Both pickers open in single mode and return a File under "file".
            case R.id.btn_select:
                startActivityForResult(new Intent(this,FilesActivity.class),1);
                break;
            case R.id.btn_select_out:
                startActivityForResult(new Intent(this,FilesActivity.class),2);
                break;
            case R.id.btn_cut:
                final String path= sourcePath.getText().toString().trim();
                // Blank fields are reported before the source is checked; the source must exist as
                // a regular file, while the output path is only checked for being non-empty.
                if (sourcePath.getText().toString().trim().isEmpty()||
                        outputPath.getText().toString().trim().isEmpty())
                    msg="路径不能为空";
                else if(!new File(path).isFile())
                    msg="请选择一个正确的文件";
                if (msg!=null){
                    Toast.makeText(this,msg, Toast.LENGTH_SHORT).show();
                }else {
                    TaskRunner.launch(this).execute(new TaskRunner.Task() {
                        @Override
                        public int doInBackground(TaskRunner.TaskMessage taskMessage) {
                            try {
                                // The piece count is the seek bar value, 2 to 10; the paths are
                                // read again from the fields when the task runs.
                                FileSplitter.splitFile(amountBar.getMyProgress(),
                                        sourcePath.getText().toString().trim(), outputPath.getText().toString().trim());
                                taskMessage.setMessage("切割成功");
                            }catch (Exception e){
                                // Any exception becomes the toast text, so a failed cut still
                                // reaches onFinished and closes the dialog.
                                taskMessage.setMessage("切割失败"+e.getMessage());
                            }
                            // onFinished does not read this result code; the outcome travels in
                            // taskMessage.
                            return 0;
                        }

                        @Override
                        public void onPreExecute(Context context) {
                            LoadingDialog.getInstance().show(MainActivity.this,"请稍等...");
                        }

                        @Override
                        public void onFinished(int result, TaskRunner.TaskMessage taskMessage, Context context) {
                            LoadingDialog.getInstance().dismiss();
                            // "msg" only appears if no message was set, and both branches above
                            // always set one.
                            Toast.makeText(MainActivity.this,taskMessage.getMessage("msg"),Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                break;
            case R.id.tv_select_multiple:
                // The current merge list goes along so the picker opens with those files already
                // marked and numbered.
                Intent intent= new Intent(this,FilesActivity.class);
                intent.putExtra("isMultiple",true);
                intent.putStringArrayListExtra("files", mergeAdapter.paths);
                startActivityForResult(intent,3);
                break;
            case R.id.tv_select_multiple_clear:
                mergeAdapter.paths.clear();
                mergeAdapter.notifyDataSetChanged();
                break;
            case R.id.btn_select_merge_out:
                startActivityForResult(new Intent(this,FilesActivity.class),4);
                break;
            case R.id.btn_merge:
                // Checks run in order and the first failure wins: empty list, fewer than two
                // files, blank output path, then an output that already exists.
                if (mergeAdapter.paths.isEmpty()) {
                    msg="没有合并的文件";
                }else if (mergeAdapter.paths.size()<2){
                    msg="合并文件不能少于两个";
                }else if (mergeOutputPath.getText().toString().trim().isEmpty()){
                    msg="输出文件";
                }else if (new File(mergeOutputPath.getText().toString().trim()).exists()){
                    msg="文件已存在";
                }
                if (msg!=null){
                    Toast.makeText(this,msg, Toast.LENGTH_SHORT).show();
                }else{
                    TaskRunner.launch(this).execute(new TaskRunner.Task() {
                        @Override
                        public int doInBackground(TaskRunner.TaskMessage taskMessage) {
                            try {
                                // Inputs are merged in list order, which is the order they were
                                // picked.
                                FileSplitter.mergeFiles(mergeAdapter.paths, mergeOutputPath.getText().toString().trim());
                                taskMessage.setMessage("合并成功");
                            }catch (Exception e){
                                taskMessage.setMessage("合并失败"+e.getMessage());
                            }
                            return 0;
                        }

                        @Override
                        public void onPreExecute(Context context) {
                            LoadingDialog.getInstance().show(MainActivity.this,"请稍等...");
                        }

                        @Override
                        public void onFinished(int result, TaskRunner.TaskMessage taskMessage, Context context) {
                            LoadingDialog.getInstance().dismiss();
                            Toast.makeText(MainActivity.this,taskMessage.getMessage("msg"),Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                break;
            case R.id.tv_tab_cut:
                showCutTab();
                break;
            case R.id.tv_tab_merge:
                showMergeTab();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        activeColor=getResources().getColor(R.color.colorPrimary);
        if (getActionBar()!=null) {
            getActionBar().setBackgroundDrawable(new ColorDrawable(activeColor));
        }

        mergeLayout=findViewById(R.id.layout_merge);
        cutLayout=findViewById(R.id.layout_cut);

        sourcePath=findViewById(R.id.edt_path);
        outputPath=findViewById(R.id.edt_path_out);
        amountBar=findViewById(R.id.sb_amount);
        mergeList=findViewById(R.id.lv_merge);
        mergeOutputPath=findViewById(R.id.edt_merge_out);

        cutTab=findViewById(R.id.tv_tab_cut);
        inactiveColor=getResources().getColor(R.color.btn_tab);
        mergeTab=findViewById(R.id.tv_tab_merge);

        amountText=findViewById(R.id.tv_amount);
        // Shows the value with the minimum added back, so the label reads 2 to 10 rather than the
        // raw 0 to 8.
        amountBar.setMyProgressChangeListener(new MinMaxSeekBar.OnProgressChangeListener() {
            @Override
            public void onValueChanged(SeekBar seekBar, int progress) {
                amountText.setText(""+amountBar.getMyProgress());
            }
        });

        mergeList.setAdapter(mergeAdapter=new MergeAdapter());

        // Range 2 to 10 starting at 2: the base bar runs 0 to 8 and starts at 0.
        amountBar.setRange(2, 10,2);
        // setStatusBarColor needs API 21, hence the check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }
        // Asked after the views are set up; the answer arrives in onRequestPermissionsResult.
        requestStoragePermission();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String url="";
        switch (item.getItemId()){
            case R.id.menu_update:
                url="https://www.coolapk.com/apk/com.jalbevo.filecutmerge";
                break;
            case R.id.menu_about:
                url= "https://app-author.example/statichtml/about.html";
                break;
            // Unknown items are reported as handled without opening anything.
            default:
                return true;
        }
        BrowserUtils.openUrl(this, url);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result, the read permission, is checked; an interrupted request arrives
        // empty and counts as refused. The dialog is not cancelable, so the user must retry or leave.
        if (requestCode == 112&&(grantResults.length==0||grantResults[0]!=PackageManager.PERMISSION_GRANTED)) {
            new AlertDialog.Builder(this).setTitle("提示").setMessage("功能需要开启相关权限。").setPositiveButton
                    ("开启", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            requestStoragePermission();
                        }
                    }).setNegativeButton("退出", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            }).setCancelable(false).show();
        }
    }

    private class MergeAdapter extends BaseAdapter{
        /**
         * Absolute paths in merge order; the same list object is handed to the picker and to
         * mergeFiles, so it is edited in place rather than replaced.
         */
        private ArrayList<String> paths=new ArrayList<>();

        public String getPath(int index){
            return paths.get(index);
        }

        @Override
        public int getCount() {
            return paths.size();
        }

        @Override
        public Object getItem(int i) {
            return getPath(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.item_merge, viewGroup, false);
            }
            TextView tv=view.findViewById(R.id.tv_name);
            String path=getPath(i);
            // Only the file name is shown, not the full path.
            tv.setText(new File(path).getName());
            return view;
        }
    }

    /**
     * Returning true claims each touch that reaches the activity, so the release after a down is
     * delivered here too.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                // Window X at touch start, like getX() on release, which compares it within 500 ms.
                touchStartX=event.getX();
                break;
            case MotionEvent.ACTION_UP:
                // a quick horizontal swipe switches between the two tabs
                if (event.getEventTime()-event.getDownTime()<500) {
                    // Over 200 pixels right shows the cut tab and over 200 left the merge tab;
                    // down at 100 and up at 350 within 400 ms gives +250, the cut tab.
                    if (event.getX() - touchStartX > 200) {
                        showCutTab();
                    } else if (event.getX() - touchStartX < -200) {
                        showMergeTab();
                    }
                }
                break;
        }
        return true;
    }
}
