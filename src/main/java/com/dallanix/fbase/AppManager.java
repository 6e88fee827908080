/*
 * Lists the installed apps that have a launch intent as tappable rows and starts the tapped app.
 * onCreate keeps the package manager and calls runTheFiles, which builds a CustomActivityView
 * subclass. Its presetWidgetsCodes hook hides the four menu buttons and starts LoadTheList. That
 * task fills the parallel name, icon and package lists plus rowItems off the UI thread, then asks
 * the view to load its main views. setTheWidgets turns each row item into a row tagged with its
 * index, and onClick uses that index to look up the package to launch.
 */
package com.dallanix.fbase;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dallanix.fbase.graphics.CustomActivityView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public class AppManager extends Activity implements View.OnClickListener{
    FileFilter dirFilter;
    TextView empty;
    LinearLayout mainView  ;
    RelativeLayout listFiles;
    /**
     * These three lists and rowItems stay index-aligned: entry k in each describes the same app,
     * and k is also the tag of its row.
     */
    private List<String> fileEntries = new ArrayList<String>();
    private List<Drawable> imageEntries = new ArrayList<Drawable>();
    private List<String> descEntries = new ArrayList<String>();
    List<NewRowItem> rowItems;
    File asecFolder;
    File appDataFolder;
    ListView listView;
    public CustomActivityView customView;
    ImageButton shareBtn, menuBtn, newFolderBtn, searchBtn;
    PackageManager pMan;
    PackageManager packageManager;
    /**
     * Holds the full, unfiltered list from the last getPackageNames call.
     */
    List<ApplicationInfo> appsInfo = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        packageManager = getPackageManager();
        dirFilter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }
        };
        // Created before runTheFiles so the loader has a list to append to.
        rowItems = new ArrayList<NewRowItem>();
        asecFolder = new File("/mnt/asec");
        appDataFolder = new File(Environment.getExternalStorageDirectory().getPath()+"/Android/data");
        runTheFiles();
    }

    private void runTheFiles() {
        customView = new CustomActivityView(true, this, this) {
            @Override
            protected void presetWidgetsCodes() {
                customView.setHeaderTitle(getString(R.string.app_name_app));
                ArrayList<ImageButton> btns = customView.getMenuIcnBtns();
                // Assumes the view supplies at least four menu buttons in this order; fewer would
                // throw IndexOutOfBoundsException.
                shareBtn = btns.get(0);
                menuBtn = btns.get(1);
                newFolderBtn = btns.get(2);
                searchBtn = btns.get(3);
                shareBtn.setVisibility(View.GONE);
                menuBtn.setVisibility(View.GONE);
                newFolderBtn.setVisibility(View.GONE);
                searchBtn.setVisibility(View.GONE);
                // The package scan runs on a background thread, so the UI thread is not blocked
                // while icons and labels load.
                new LoadTheList().execute();
            }

            @Override
            protected void setTheWidgets() {
                NewRowItem rowItem;
                mainView = customView.getMainLayout();
                LayoutInflater factory = getLayoutInflater();
                listFiles = (RelativeLayout) factory.inflate(R.layout.list_files, null);
                empty = (TextView) listFiles.findViewById(R.id.empty);
                // Clears any earlier rows so a repeated build does not show duplicates.
                mainView.removeAllViews();
                LayoutInflater li = getLayoutInflater();
                View rowView = null;

                for (int i = 0; i < rowItems.size(); i++) {
                    rowItem = rowItems.get(i);
                    rowView = li.inflate(R.layout.file_rows, null);
                    ImageView icon = (ImageView) rowView.findViewById(R.id.icon);
                    TextView txtTitle = (TextView) rowView.findViewById(R.id.title);
                    TextView txtDesc = (TextView) rowView.findViewById(R.id.desc);
                    txtDesc.setText(rowItem.getDesc());
                    txtTitle.setText(rowItem.getTitle());
                    icon.setImageDrawable(rowItem.getImageId());
                    // The index lets onClick find the package in descEntries without keeping a
                    // separate map.
                    rowView.setTag(i);
                    rowView.setOnClickListener(AppManager.this);
                    mainView.addView(rowView);
                }
            }
        };
        customView.run();
        customView.setDirectoryBarText("Apps");
    }


    /**
     * Runs inside doInBackground. For each launchable app it loads the icon and label, which can
     * be slow, and appends them to the parallel lists.
     */
    private void doFileGetOperations() {
        List<ApplicationInfo> appInfos = getPackageNames();
        String pkgName, name;
        Drawable icn;
        if (appInfos != null && !appInfos.isEmpty()) {
            for (int k = 0; k < appInfos.size(); k++) {
                pkgName = appInfos.get(k).packageName;
                icn = appInfos.get(k).loadIcon(packageManager);
                name = (String) appInfos.get(k).loadLabel(packageManager);
                fileEntries.add(name);
                descEntries.add(pkgName);
                imageEntries.add(icn);
                // Reading back by k assumes the lists were empty when the loop began, so entry k
                // of each list is the one just added.
                NewRowItem item = new NewRowItem(imageEntries.get(k), fileEntries.get(k), descEntries.get(k));
                rowItems.add(item);
            }
        }

    }

    private List<ApplicationInfo> getPackageNames() {
        // Returns every installed application, including ones with no activity to open.
        appsInfo = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        List<ApplicationInfo> apps = new ArrayList<ApplicationInfo>();
        // keep only apps that have a launch intent
        for (ApplicationInfo info : appsInfo) {
            try {
                // A null launch intent means the package has no launcher entry, such as a library
                // or background-only package, so it is left out.
                if (packageManager.getLaunchIntentForPackage(info.packageName) != null) {
                    apps.add(info);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return apps;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // KILLALLACTIVITIES is passed up to the caller, and this screen closes.
        if (resultCode == ListFiles.KILLALLACTIVITIES) {
            setResult(ListFiles.KILLALLACTIVITIES);
            finish();
        }
    }

    /**
     * The String type parameters carry nothing; the task only moves the scan off the UI thread,
     * while the pre- and post-execute steps run on the UI thread.
     */
    private class LoadTheList extends AsyncTask<String, String, String> {
        @Override
        public void onPreExecute() {
            customView.showProgress(true);
            isReleased = false;
        }

        @Override
        protected String doInBackground(String... params) {
            doFileGetOperations();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            customView.showProgress(false);
            customView.loadTheMainViews();
            isReleased = true;
        }
    }

    /**
     * False while LoadTheList is running and true once its results are shown.
     */
    boolean isReleased;

    @Override
    public void onClick(View view) {
        // The tag is the row index set in setTheWidgets.
        int position=(Integer)view.getTag();
        PackageManager manager = getPackageManager();
        try {
            String packageName = descEntries.get(position);
            Intent i = manager.getLaunchIntentForPackage(packageName);
            // An app removed since the list was built has no launch intent; throwing here sends it
            // to the same toast as a missing package.
            if (i == null) {
                throw new PackageManager.NameNotFoundException();
            }
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            startActivity(i);
        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(AppManager.this, "This app is not installed", Toast.LENGTH_SHORT).show();
        }
    }
}
