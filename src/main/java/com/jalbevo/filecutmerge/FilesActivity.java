/*
 * Lets the user browse external storage from its root and returns a choice to the caller through
 * the activity result. pathStack records the directories walked into, and its last entry is the
 * one listed; row 0 of the list steps back one level. In single mode a long press returns a file
 * or folder, or the select-current button returns the listed directory, as a File under "file". In
 * multiple mode a tap on a file toggles its absolute path in selectedPaths, and confirm returns
 * that list under "files". A list passed in under "files" seeds the selection, so earlier picks
 * stay marked and numbered.
 */
package com.jalbevo.filecutmerge;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbevo.filecutmerge.io.FileSplitter;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class FilesActivity extends Activity {
    private ListView listView;
    /**
     * Read from the "isMultiple" extra, false when absent; it decides which buttons are shown and
     * which row listeners onCreate installs.
     */
    private boolean multiple;
    /**
     * Directories from the storage root down to the one listed; the root is pushed in onCreate and
     * is never popped, because the back row only removes entries while more than one remain.
     */
    private LinkedList<File> pathStack=new LinkedList<>();

    /**
     * Absolute paths of picked files in pick order; a file's position plus one is the number badge
     * drawn beside it.
     */
    private ArrayList<String> selectedPaths=new ArrayList<>();
    /**
     * Linear search by string equality, -1 when the path is not selected; getView calls it for
     * each visible file row.
     */
    private int indexOfPath(String path){
        for (int i=0;i<selectedPaths.size();i++){
            if (selectedPaths.get(i).equals(path))return i;
        }
        return -1;
    }
    /**
     * Select-current and confirm fall through to set the result and close; cancel, an empty
     * confirm and unknown ids return early and keep the screen open.
     */
    public void onClick(View view){
        switch (view.getId()){
            case R.id.btn_select_current:
                getIntent().putExtra("file",pathStack.getLast());
                break;
            case R.id.btn_cancel:
                // Cancel only clears the marks and redraws; the activity stays open.
                selectedPaths.clear();
                adapter.notifyDataSetChanged();
                return;
            case R.id.btn_confirm:
                if (selectedPaths.isEmpty()){
                    Toast.makeText(this,"未选择任何文件",Toast.LENGTH_SHORT).show();
                    return;
                }
                getIntent().putStringArrayListExtra("files",selectedPaths);
                break;
            default:return;
        }
        // The launching intent is reused as the result, so the caller's own extras, such as its
        // original "files" list, go back with it unless overwritten above.
        this.setResult(RESULT_OK,getIntent());
        finish();
    }

    /**
     * The annotation covers the setStatusBarColor call below, which needs API 21.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file);
        int color=getResources().getColor(R.color.colorPrimary);
        if (getActionBar()!=null) {
            getActionBar().setBackgroundDrawable(new ColorDrawable(color));
        }
        multiple=getIntent().getBooleanExtra("isMultiple",false);
        ArrayList<String> files=getIntent().getStringArrayListExtra("files");
        if (files!=null)selectedPaths.addAll(files);
        listView=findViewById(R.id.lv);
        this.getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));

        listView.setAdapter(adapter=new FileListAdapter());
        // The root is pushed before the first listing so pathStack is never empty and getLast
        // always has a directory.
        pathStack.add(Environment.getExternalStorageDirectory());
        adapter.setFiles(FileSplitter.sortFiles(Environment.getExternalStorageDirectory().listFiles()));
        if (!multiple){
            findViewById(R.id.btn_select_current).setVisibility(View.VISIBLE);
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Row 0 is the parent-directory row and holds no file.
                    if (i==0)return false;
                    final File file = adapter.getFile(i);
                    // A one-item dialog; choosing it returns the pressed entry, whether file or
                    // folder.
                    new AlertDialog.Builder(FilesActivity.this).setItems(new String[]{
                            "选择该"+(file.isFile()?"文件":"文件夹")
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            getIntent().putExtra("file",file);
                            setResult(RESULT_OK,getIntent());
                            finish();
                        }
                    }).show();
                    return true;
                }
            });
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            // At the root the back row does nothing, since the root must stay on
                            // the stack.
                            if (i==0){
                                if (pathStack.size()>1){
                                    pathStack.removeLast();
                                    adapter.setFiles(FileSplitter.sortFiles(pathStack.getLast().listFiles()));
                                }
                            }else if (adapter.getFile(i).isDirectory()){
                                File file=adapter.getFile(i);
                                pathStack.add(file);
                                adapter.setFiles(FileSplitter.sortFiles(file.listFiles()));
                            }
                        }

            });
        }else {
            findViewById(R.id.btn_confirm).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_cancel).setVisibility(View.VISIBLE);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
             @Override
             public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                 if (i==0){
                     if (pathStack.size()>1){
                         pathStack.removeLast();
                         adapter.setFiles(FileSplitter.sortFiles(pathStack.getLast().listFiles()));
                     }
                 }else if (adapter.getFile(i).isDirectory()){
                     File file=adapter.getFile(i);
                     pathStack.add(file);
                     adapter.setFiles(FileSplitter.sortFiles(file.listFiles()));
                 }else {
                     // Tapping a file toggles it: absent paths are appended and present ones
                     // removed, which renumbers those after it; picking a, b, c and then dropping
                     // a shows b as 1 and c as 2.
                     File file=adapter.getFile(i);
                     int index= indexOfPath(file.getAbsolutePath());
                     if (index==-1){
                         selectedPaths.add(file.getAbsolutePath());
                     }else {
                         selectedPaths.remove(index);
                     }
                     // Redraw so every row's badge matches the new order.
                     adapter.notifyDataSetChanged();
                 }
             }
         });
        }
    }

    /**
     * Assigned in onCreate before any listener can use it.
     */
    FileListAdapter adapter;

    /**
     * Shows the current directory's entries behind one extra leading row for going back.
     */
    private class FileListAdapter extends BaseAdapter {
        List<File> files=new ArrayList<>();
        // position 0 is the "parent directory" row, files start at position 1
        public File getFile(int index){
            // Row 1 maps to files.get(0); the listeners check row 0 before calling this, since row
            // 0 has no file.
            return files.get(index -1);
        }
        public void setFiles(List<File> files) {
            this.files.clear();
            // The given list is kept by reference rather than copied into the old one.
            this.files = files;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // One more than the entries, for the leading row.
            return files.size()+1;
        }

        @Override
        public Object getItem(int i) {
            return getFile(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.item_file, viewGroup, false);
            }
            TextView tv =view.findViewById(R.id.tv_name);
            ImageView iv =view.findViewById(R.id.iv_img);
            TextView tv_order=view.findViewById(R.id.tv_order);
            // Recycled views may still show another row's badge, so it is hidden first and shown
            // again only for selected files.
            tv_order.setVisibility(View.GONE);
            if (i==0) {
                // The leading row's text depends on whether there is a parent to go back to.
                tv.setText(pathStack.size()>1 ? "返回上级目录" : "当前为根目录");
                iv.setVisibility(View.GONE);
                return view;
            }
            iv.setVisibility(View.VISIBLE);
            File file =getFile(i);
            // Only regular files can be selected, so only they get a number.
            if (file.isFile()){
                int index= indexOfPath(file.getAbsolutePath());
                if (index!=-1){
                    tv_order.setText(String.valueOf(index+1));
                    tv_order.setVisibility(View.VISIBLE);
                }
            }
            tv.setText(file.getName());
            if (file.isDirectory()){
                iv.setImageResource(R.drawable.ic_dictory);
            }else if (file.isFile()) {
                iv.setImageResource(R.drawable.ic_file);
            }
            return view;
        }
    }
}
