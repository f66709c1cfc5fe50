/*
 * Lists the hex mini-app files stored in the Parse class "PTApps" so that each one can be
 * downloaded and then programmed into a connected Bean. onCreate looks up the Bean for the
 * "beanId" extra through BeanDataModel and gives it to an InstallListAdapter. It then starts the
 * background query. When the results arrive, the callback builds MiniAppFile entries and hands
 * them to the adapter, which handles both downloading and installing.
 */
package com.cysafen.pettutorblu.install;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import com.cysafen.pettutorblu.MiniAppFile;
import com.cysafen.pettutorblu.R;
import com.cysafen.pettutorblu.generation.two.BeanDataModel;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.punchthrough.bean.sdk.Bean;

import java.util.ArrayList;
import java.util.List;

public class InstallActivity extends AppCompatActivity {
    ListView installListView;
    InstallListAdapter installListViewAdapter;
    Bean chosenBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_install);
        // The window stays awake while this screen is visible, including during downloads and
        // programming started from the list.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        String chosenId = getIntent().getStringExtra("beanId");
        // The adapter keeps this Bean and programs it only when an Install button is pressed.
        chosenBean = BeanDataModel.getInstance().getConnectedFeederForId(chosenId);

        installListView = (ListView) findViewById(R.id.installListView);
        installListViewAdapter = new InstallListAdapter(InstallActivity.this, chosenBean);
        installListView.setAdapter(installListViewAdapter);
        // The query starts after the adapter is attached, so its callback always has a list to
        // fill; until then the list shows no rows.
        downloadAppsList();
    }

    public void downloadAppsList(){
        ParseQuery<ParseObject> query = ParseQuery.getQuery("PTApps");
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    List<MiniAppFile> filesList = new ArrayList<MiniAppFile>();
                    for(int i = 0; i < objects.size(); i++){
                        ParseObject object = objects.get(i);
                        // Each row must hold a ParseFile under "appFile"; the adapter reads the
                        // same key again to download it.
                        ParseFile file = (ParseFile)object.get("appFile");
                        // The stored name carries a prefix; keep only the part after the last dash
                        String[] fileNameParts = file.getName().split("-");
                        // For example, a stored name "x-y-Feeder.hex" splits into three parts and
                        // keeps "Feeder.hex"; a name with no dash is kept whole.
                        String fileName = fileNameParts[fileNameParts.length - 1];
                        // false is only a starting value; getView recomputes it from internal
                        // storage every time the row is drawn.
                        filesList.add(new MiniAppFile(fileName, object, false));
                    }
                    installListViewAdapter.setListData(filesList);
                } else {
                    // On failure only a debug line is logged, and the list stays empty.
                    Log.d("Bean", "Error getting data from parse: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Takes a View so that it can serve as a click handler; it closes the screen without stopping
     * a query already in flight.
     */
    public void backPressed(View view){
        finish();
    }
}
