/*
 * Shows one row per MiniAppFile with a button that either downloads the file from Parse into
 * app-private storage or reads the stored copy back and programs it into the Bean given at
 * construction. Each getView checks internal storage for a file with the entry's name and picks
 * the button label and colour from that. The click handler then branches on the label, so the
 * label is the state shared between drawing and clicking. A download shows a non-cancelable
 * progress dialog, and every exit from its callback hides it. Entries arrive through setListData.
 */
package com.cysafen.pettutorblu.install;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.cysafen.pettutorblu.MiniAppFile;
import com.cysafen.pettutorblu.R;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.punchthrough.bean.sdk.Bean;
import com.punchthrough.bean.sdk.internal.exception.HexParsingException;
import com.punchthrough.bean.sdk.upload.SketchHex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class InstallListAdapter extends BaseAdapter{

    Context context;
    /**
     * Starts empty so that getCount is 0 before setListData. It is later replaced by the caller's
     * list rather than copied.
     */
    List<MiniAppFile> availableAppsList;
    /**
     * Static, so it is shared by all instances and reassigned by each constructor.
     */
    private static LayoutInflater inflater = null;
    /**
     * One dialog serves every row; because it cannot be cancelled, only the hide calls in the
     * download callback dismiss it.
     */
    final ProgressDialog ringProgressDialog;
    Bean chosenBean;

    public InstallListAdapter(InstallActivity installContext, Bean bean) {
        context = installContext;
        chosenBean = bean;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ringProgressDialog = new ProgressDialog(context);
        ringProgressDialog.setCancelable(false);
        ringProgressDialog.setCanceledOnTouchOutside(false);
        availableAppsList = new ArrayList<MiniAppFile>();
    }

    @Override
    public int getCount() {
        return availableAppsList.size();
    }

    /**
     * Returns the position rather than the entry; getView reads availableAppsList directly.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Kept as the row view's tag; its views are still looked up again on every getView.
     */
    public class Holder {
        TextView appNameText;
        Button downloadInstallButton;
    }

    /**
     * Keeps the caller's list reference, so the set call in getView writes into that same list.
     */
    public void setListData(List<MiniAppFile> listData){
        this.availableAppsList = listData;
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Holder holder;
        // A row recycled by the ListView arrives as convertView and already carries its Holder
        // tag.
        if(convertView == null){
            holder = new Holder();
            convertView = inflater.inflate(R.layout.install_cell, parent, false);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        final MiniAppFile miniAppFile = availableAppsList.get(position);
        // Fetched here so that this row's click handler downloads this entry's ParseFile.
        final ParseFile file = (ParseFile) miniAppFile.fileObject.get("appFile");

        holder.appNameText = (TextView)convertView.findViewById(R.id.text_install_app_name);
        String fileName = miniAppFile.fileName;
        // For example, "Feeder.hex" is shown as "Feeder"; replace removes every ".hex" occurrence,
        // not just a trailing one.
        holder.appNameText.setText(fileName.replace(".hex", ""));

        holder.downloadInstallButton = (Button)convertView.findViewById(R.id.btn_install_download);
        // The check runs on every bind, so a file saved by an earlier download turns the row to
        // Install on the next redraw.
        if(fileExists(miniAppFile.fileName)){
            miniAppFile.isLocal = true;
            availableAppsList.set(position, miniAppFile);
            // onClick compares against this exact text, so the label here and the string in
            // onClick must match.
            holder.downloadInstallButton.setText("Install");
            holder.downloadInstallButton.setBackgroundResource(R.drawable.round_corner_green_btn);
        } else {
            miniAppFile.isLocal = false;
            holder.downloadInstallButton.setText("Download");
            holder.downloadInstallButton.setBackgroundResource(R.drawable.round_corner_blue_btn);
        }

        // A new listener is set on each bind and replaces the previous one, so a recycled button
        // acts on the entry for its current position.
        holder.downloadInstallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Button button = (Button)v;
                if(button.getText().equals("Install")){
                    FileInputStream fis = null;
                    StringBuilder sb = null;
                    try {
                        // Reads from the same internal files directory that fileExists checks and
                        // openFileOutput writes to.
                        fis = context.openFileInput(miniAppFile.fileName);
                        InputStreamReader isr = new InputStreamReader(fis);
                        BufferedReader bufferedReader = new BufferedReader(isr);
                        sb = new StringBuilder();
                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            // readLine drops line endings, so the lines are joined with no
                            // separator: the lines "A" and "B" become "AB".
                            sb.append(line);
                        }
                        bufferedReader.close();
                    } catch (IOException e){
                        // Without the file there is nothing to install.
                        Log.d("Bean", "IOException: " + e.getMessage());
                        return;
                    }
                    // sb cannot be null here, because the catch returns before this point.
                    String hexDataString = sb.toString();
                    System.out.println("hex data: " + hexDataString);
                    try {
                        // The file name and joined text are passed to SketchHex.create, and the
                        // sketch is programmed into the chosen feeder; a HexParsingException is
                        // logged.
                        chosenBean.programWithSketch(SketchHex.create(miniAppFile.fileName, hexDataString));
                    } catch (HexParsingException hexError){
                        Log.d("Bean", "Error parsing hex file: " + hexError.getMessage());
                    }
                } else {
                    ringProgressDialog.setMessage("Downloading...");
                    // The dialog is shown before the download starts, and each branch of done
                    // hides it.
                    ringProgressDialog.show();
                    file.getDataInBackground(new GetDataCallback() {
                        public void done(byte[] data, ParseException e) {
                            // Missing data, like a failed save below, is treated as an error: the
                            // dialog is hidden and the button keeps "Download".
                            if (e != null || data == null) {
                                Log.d("Bean", "Error downloading file: " + (e != null ? e.getMessage() : "no data"));
                                ringProgressDialog.hide();
                                return;
                            }
                            try {
                                // MODE_PRIVATE replaces any existing file of this name. The label
                                // changes to Install only after the write and close complete
                                // without an exception.
                                FileOutputStream fos = context.openFileOutput(miniAppFile.fileName, Context.MODE_PRIVATE);
                                fos.write(data);
                                fos.close();
                                Log.d("Bean", "Saved file name: " + miniAppFile.fileName + " to local storage.");
                            } catch (FileNotFoundException notFoundE) {
                                Log.d("Bean", "File not found: " + notFoundE.getMessage());
                                ringProgressDialog.hide();
                                return;
                            } catch (IOException ioE){
                                Log.d("Bean", "IOException: " + ioE.getMessage());
                                ringProgressDialog.hide();
                                return;
                            }
                            // Changing the clicked button's label makes its next click take the
                            // install branch without waiting for a redraw.
                            button.setText("Install");
                            holder.downloadInstallButton.setBackgroundResource(R.drawable.round_corner_green_btn);
                            ringProgressDialog.hide();
                        }
                    });
                }
            }
        });

        return convertView;
    }

    /**
     * Builds the path under getFilesDir, the directory that openFileOutput writes to. For example,
     * "Feeder.hex" becomes that directory plus "/Feeder.hex"; a name that was never saved gives
     * false.
     */
    public boolean fileExists(String fileName){
        String path = context.getFilesDir().getAbsolutePath() + "/" + fileName;
        File file = new File(path);
        return file.exists();
    }
}
