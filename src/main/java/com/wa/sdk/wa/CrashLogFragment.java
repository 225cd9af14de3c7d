/*
 * Debug screen listing the crash logs stored under log/crash in the external cache directory. When
 * the view is created, initViews creates or reuses a CrashLogAdapter, clears it and fills it from
 * that directory. Tapping a row reads the whole file into memory and shows it in a
 * CrashDetailDialog. The delete-all button empties the directory and then the list. Both directory
 * operations run only when external storage is mounted.
 */
package com.wa.sdk.wa;

import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.wa.sdk.common.utils.FileUtil;
import com.wa.sdk.common.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CrashLogFragment extends BaseFragment {

    private ListView listView;
    private CrashLogAdapter adapter;

    private void initViews(View rootView) {
        listView = rootView.findViewById(R.id.wa_sdk_lv_crash);
        rootView.findViewById(R.id.wa_sdk_btn_crash_delete_all).setOnClickListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                if (adapter != null) {
                    File file = adapter.getItem(position);
                    ByteArrayOutputStream byteArrayOutputStream = null;
                    FileInputStream fileInputStream = null;
                    try {
                        fileInputStream = new FileInputStream(file);
                        byteArrayOutputStream = new ByteArrayOutputStream();
                        // Reads the file in 8 KB chunks into memory, so the dialog always shows
                        // the complete file.
                        byte[] temp = new byte[8192];
                        int len = 0;
                        while ((len = fileInputStream.read(temp)) != -1) {
                            byteArrayOutputStream.write(temp, 0, len);
                        }
                        // The bytes are decoded with the platform's default charset.
                        String fileContent = new String(byteArrayOutputStream.toByteArray());
                        CrashDetailDialog dialog = new CrashDetailDialog(getActivity());
                        dialog.setContent(fileContent);
                        dialog.show();
                    } catch (IOException e) {
                        // unreadable log file: nothing is shown, the failure is logged
                        LogUtil.e(LogTags.TAG, "read crash log fail:" + LogUtil.getStackTrace(e));
                    } finally {
                        // Both streams are closed in finally whatever the outcome, and a failed
                        // close is only printed.
                        if (fileInputStream != null) {
                            try {
                                fileInputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (byteArrayOutputStream != null) {
                            try {
                                byteArrayOutputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });
        // The adapter outlives a recreated view, so it is cleared before loadCrashLogs refills it;
        // otherwise every recreation would repeat the entries.
        if (adapter == null) {
            adapter = new CrashLogAdapter(getActivity());
        } else {
            adapter.clearItems();
        }
        listView.setAdapter(adapter);
        loadCrashLogs();
    }

    private void deleteAllLogs() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // The child path is resolved under the external cache directory, giving
            // <cache>/log/crash.
            File dir = new File(FileUtil.getExternalCacheDir(getActivity()), "/log/crash");
            if (dir.exists() && dir.isDirectory()) {
                // The files are removed first and the list is cleared only after that, so the list
                // never shows an empty state while the files still exist.
                FileUtil.clearDir(dir);
                if (adapter != null) {
                    adapter.clearItems();
                }
            }
        }
    }

    private void loadCrashLogs() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File dir = new File(FileUtil.getExternalCacheDir(getActivity()), "/log/crash");
            if (dir.exists() && dir.isDirectory()) {
                // The array is copied into a list for addFiles, which drops subdirectories and
                // vanished files.
                File[] files = dir.listFiles();
                List<File> tempList = new ArrayList<>();
                for (File file : files) {
                    tempList.add(file);
                }
                if (adapter != null) {
                    adapter.addFiles(tempList);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the delete-all button is routed here, and any other view is ignored.
        if (v.getId() == R.id.wa_sdk_btn_crash_delete_all) {
            deleteAllLogs();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.wa_sdk_fragment_crash, container, false);
        initViews(root);
        return root;
    }
}
