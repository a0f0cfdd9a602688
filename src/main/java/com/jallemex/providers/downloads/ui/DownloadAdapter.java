/*
 * Turns each download row of a cursor into a list item showing an icon, title, progress bar, sizes
 * and status text. The item also has an action button, a hint panel that can be shown or hidden, a
 * delete link and an info link. Column indexes are looked up once in the constructor. bindView
 * reads whatever row mCursor is on, so a caller must move the cursor to the wanted row first.
 * deleteDownload scans that same cursor, which leaves it on a different row. The action button's
 * label stands for the row's state, and its click handler chooses pause, resume, install or launch
 * from that label.
 */
package com.jallemex.providers.downloads.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jallemex.providers.DownloadManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.eldera.gamebox.help.ActivityAnimator;
import com.eldera.gamebox.help.GbbHelpClass;
import com.eldera.gamebox.help.Options;
import com.eldera.gamebox.help.Storage;
import com.eldera.gamebox.ui.GameInfoActicity;
import com.eldera.gamebox.ui.R;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;

/**
 * View Adapter for Downloads Ui
 */
public class DownloadAdapter extends CursorAdapter {
    protected ImageLoader imageLoader = null;
    private DisplayImageOptions options = null;
    private LinearLayout.LayoutParams layoutParams;
    private Context mContext;
    private Resources mResources;
    private DateFormat mDateFormat;
    private DateFormat mTimeFormat;
    private DownloadManager mDownloadManager;

    /**
     * The cursor that bindView, deleteDownload and getStatusStringId all read. It is shared, so
     * moving it in one place changes the row the others see.
     */
    private Cursor mCursor;
    private ArrayList<String> urls;

    /**
     * These indexes are fixed at construction, so any later cursor must have the same column
     * layout.
     */
    private final int mIdColumnId;
    private final int mTitleColumnId;
    private final int mStatusColumnId;
    private final int mReasonColumnId;
    private final int mTotalBytesColumnId;
    private final int mCurrentBytesColumnId;
    private final int mMediaTypeColumnId;
    private final int mDateColumnId;
    private final int mLocalUriColumnId;

    public DownloadAdapter(Context context, Cursor cursor,
            DownloadItem.DownloadSelectListener selectionListener, DownloadManager downloadManager) {
        super(context, cursor);
        mContext = context;
        mCursor = cursor;
        mDownloadManager = downloadManager;
        mResources = mContext.getResources();
        mDateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        mTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        mIdColumnId = cursor.getColumnIndexOrThrow("_id");
        mTitleColumnId = cursor.getColumnIndexOrThrow("title");
        mStatusColumnId = cursor.getColumnIndexOrThrow("status");
        mReasonColumnId = cursor.getColumnIndexOrThrow("reason");
        mTotalBytesColumnId = cursor.getColumnIndexOrThrow("total_size");
        mCurrentBytesColumnId = cursor.getColumnIndexOrThrow("bytes_so_far");
        mMediaTypeColumnId = cursor.getColumnIndexOrThrow("media_type");
        mDateColumnId = cursor.getColumnIndexOrThrow("last_modified_timestamp");
        mLocalUriColumnId = cursor.getColumnIndexOrThrow("local_uri");

        imageLoader = ImageLoader.getInstance();
        options = Options.getListOptions();
        urls = new ArrayList<String>();
        // Icons are square with a side of one fifth of the reported width: for example, 1080 gives
        // 216 by 216, with a margin of 20 on every side. All icons share this one params object.
        int width = GbbHelpClass.getWidth(mContext) / 5;
        layoutParams = new LinearLayout.LayoutParams(width, width);
        
        layoutParams.setMargins(20, 20, 20, 20);
  

    }

    /**
     * Inflates with no parent, so the layout_ attributes on the layout's root are ignored. Callers
     * such as DateSortedDownloadAdapter can create views without a parent or cursor.
     */
    public View newView() {
        return LayoutInflater.from(mContext).inflate(R.layout.download_list_item3, null);
    }
    
    /**
     * Views that are not DownloadItem instances are left untouched. Every bind builds new click
     * listeners that capture this row's id, title and paths, so a recycled view acts on the row it
     * was last bound to.
     */
    public void bindView(View view) {
        if (view instanceof DownloadItem) {
            
            final long downloadId = mCursor.getLong(mIdColumnId);
            // Every ".apk" is removed from the title. The bare title is then the key prefix for
            // each Storage entry below and is used to rebuild the file name. For example,
            // "Foo.apk" becomes "Foo", with a path ending in "/download/Foo.apk".
            final String title = mCursor.getString(mTitleColumnId).replace(".apk", "");

            long totalBytes = mCursor.getLong(mTotalBytesColumnId);
            long currentBytes = mCursor.getLong(mCurrentBytesColumnId);
            int status = mCursor.getInt(mStatusColumnId);
            
            String apk_addr = GbbHelpClass.getSDPath() + "/91GameBox/download/";
            
            final String apk_path = apk_addr + title + ".apk";
            
            // This package name, taken from the expected file, is used both for the installed
            // check and for the launch on click.
            final String package_name = GbbHelpClass.getPackageName(mContext, apk_path);
            String image = Storage.getString(mContext, title + "download_image");
            retrieveAndSetIcon(view, image);
            setTextForView(view, R.id.download_title, title);

            // For example, 512 of 2048 bytes gives 25.
            int percentComplete = getProgressValue(totalBytes, currentBytes);
            // Pending rows show an animated bar, so setProgress is skipped for them.
            boolean indeterminate = (status == DownloadManager.STATUS_PENDING);

            ProgressBar mProgress = (ProgressBar) view.findViewById(R.id.download_progress);
            mProgress.setIndeterminate(indeterminate);
            mProgress.setVisibility(View.VISIBLE);

            if (!indeterminate) {
                mProgress.setProgress(percentComplete);
            }
            
            final TextView pause_btn = (TextView) view.findViewById(R.id.pause_btn);

            // Each label chosen here is read back by the pause_btn click handler. Paused and
            // failed rows get the label that resumes, and pending or running rows the label that
            // pauses. A finished download gets the label that opens the app if its package is
            // installed, or the one that installs the file if not.
            switch (status) {
                
                case DownloadManager.STATUS_PAUSED:
                    pause_btn.setText("继续");
                    break;
                
                case DownloadManager.STATUS_PENDING:
                case DownloadManager.STATUS_RUNNING:
                    pause_btn.setText("暂停");
                    break;
                    
                case DownloadManager.STATUS_SUCCESSFUL:
                    if(GbbHelpClass.CheckInstall(mContext, package_name)) {
                        mProgress.setVisibility(View.GONE);
                        pause_btn.setText("打开");
                      }else {
                         // Clears the stored download id for this title, here and for failed rows.
                         Storage.saveString(mContext, title + "downloadId", "");
                        
                         mProgress.setVisibility(View.GONE);
                         pause_btn.setText("安装");
                      }
                    break;
                    
                case DownloadManager.STATUS_FAILED:
                    Storage.saveString(mContext, title + "downloadId", "");
                    mProgress.setVisibility(View.GONE);
                    pause_btn.setText("继续");
                    break;
            }

            // A size below zero, such as an unknown total of -1, prints as empty text, so the line
            // then ends with the slash.
            String sizeText = getSizeText(currentBytes) + "/" + getSizeText(totalBytes);
            setTextForView(view, R.id.size_text, sizeText);
            
            String statusText = mResources.getString(getStatusStringId(status));
            setTextForView(view, R.id.status_text, statusText);
            
            LinearLayout show_layout = (LinearLayout) view.findViewById(R.id.show_layout);
            final LinearLayout hint_layout = (LinearLayout) view.findViewById(R.id.hint_layout);
            // The hint panel's visibility is kept in Storage under "showLayout" plus the title,
            // and only the value "ok" shows it. The toggle below writes "ok" or "no", and delete
            // resets the value to empty.
            final String is_show = Storage.getString(mContext, "showLayout" + title);

            if(is_show.equals("ok")) {
                hint_layout.setVisibility(View.VISIBLE);
            }else {
                hint_layout.setVisibility(View.GONE);
            }
            
            show_layout.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                     if(hint_layout.getVisibility() == View.VISIBLE) {
                         Storage.saveString(mContext, "showLayout" + title, "no"); 
                         hint_layout.setVisibility(View.GONE);
                     }else{
                         Storage.saveString(mContext, "showLayout" + title, "ok");
                         hint_layout.setVisibility(View.VISIBLE);
                     }    
                }
            });
            
            pause_btn.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Dispatches on the label now shown, not on the cursor's status. The label is
                    // flipped at once, so a second tap reverses the action even before the row is
                    // bound again. Any label other than the three checked falls through to
                    // launching the app.
                    if(pause_btn.getText().equals("暂停")){
                        mDownloadManager.pauseDownload(downloadId);
                        pause_btn.setText("继续");
                    } else if(pause_btn.getText().equals("继续")){
                        mDownloadManager.resumeDownload(downloadId);
                        pause_btn.setText("暂停");
                    } else if(pause_btn.getText().equals("安装")){
                        File apk = new File(apk_path);
                        installApk(apk);
                    } else {
                        // getLaunchIntentForPackage returns null when the package has no launcher
                        // activity, and then the tap does nothing.
                        Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(package_name);
                        if (intent != null) {
                            mContext.startActivity(intent);
                        }
                    }
                    
                }
            });
            
            View delete_layout = view.findViewById(R.id.delete_layout);
            
            delete_layout.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View arg0) {
                    // Resets the stored hint state, so an item that reappears under this title
                    // starts with its panel hidden.
                    Storage.saveString(mContext, "showLayout" + title, "");
                    deleteDownload(downloadId);
                    
                }
            });
            
            View info_layout = view.findViewById(R.id.info_layout);
            
            info_layout.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View arg0) {
                    // The game id comes from Storage under title plus "download_id", a different
                    // key from the "downloadId" entry cleared above.
                    String game_id = Storage.getString(mContext, title+"download_id");
                    Intent in = new Intent(mContext, GameInfoActicity.class);
                    in.putExtra("game_id", game_id);
                    in.putExtra("game_name", title);
                    mContext.startActivity(in);
                    ActivityAnimator activityAnim = new ActivityAnimator();
                    try
                    {
                        // Invokes stackAnimation through reflection with the context cast to
                        // Activity. Any exception, including a ClassCastException when the context
                        // is not an Activity, is printed, and the activity already started stays
                        // open.
                        activityAnim.getClass().getMethod("stackAnimation", Activity.class).invoke(activityAnim, (Activity)mContext);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    
                }
            });
        }
    }
    
    // If totalBytes is unknown (-1) or zero, the progress is reported as 0.
    public int getProgressValue(long totalBytes, long currentBytes) {
        // Integer division truncates: for example, 999 of 1000 bytes gives 99.
        return totalBytes <= 0 ? 0 : (int) ((currentBytes * 100) / totalBytes);
    }

    private String getSizeText(long totalBytes) {
        String sizeText = "";
        if (totalBytes >= 0) {
            sizeText = Formatter.formatFileSize(mContext, totalBytes);
        }
        return sizeText;
    }

    /**
     * Returns the label for the status at the cursor's current row. Any status other than the five
     * DownloadManager.STATUS_ values throws IllegalStateException.
     */
    private int getStatusStringId(int status) {
        // Maps the status to the text shown in status_text. Pending and running share one label.
        switch (status) {
            case DownloadManager.STATUS_PAUSED:
                // reason 3: queued for wifi
                if (mCursor.getInt(mReasonColumnId) == 3) {
                    return R.string.download_queued;
                }
                return R.string.download_paused;

            case DownloadManager.STATUS_PENDING:
            case DownloadManager.STATUS_RUNNING:
                return R.string.download_running;

            case DownloadManager.STATUS_SUCCESSFUL:
                return R.string.download_success;

            case DownloadManager.STATUS_FAILED:
                return R.string.download_error;
        }
        throw new IllegalStateException("Unknown status: " + mCursor.getInt(mStatusColumnId));
    }
    
    /**
     * Retrieves and sets the bitmap for the package icon.
     * 
     * @param itemView The list item view containing the icon view.
     * @param image The image uri to display.
     */
    private void retrieveAndSetIcon(View itemView, String image) {
  

        ImageView view = (ImageView) itemView.findViewById(R.id.download_icon);
       
        // Every icon gets the same square params built in the constructor.
        view.setLayoutParams(layoutParams);
        // The image value is whatever Storage holds for title plus "download_image". ImageLoader
        // loads it asynchronously using the shared list options.
        imageLoader.displayImage(image, view, options);
    }

    private void setTextForView(View parent, int textViewId, String text) {
        TextView v = (TextView) parent.findViewById(textViewId);
        v.setText(text);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Both CursorAdapter hooks route to the no-argument forms. Their context and cursor
        // arguments are ignored, and binding reads mCursor's current row.
        return newView();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        bindView(view);
    }
    /**
     * remove download and file
     */
    private void deleteDownload(long id) {
        // Successful or failed downloads whose file lies under external storage are only marked
        // deleted. Everything else goes to remove, including an id not found in the cursor and a
        // row with no local_uri.
        if (moveToDownload(id)) {
            int status = mCursor.getInt(mStatusColumnId);
            boolean successfulOrFailed = status == DownloadManager.STATUS_SUCCESSFUL
                    || status == DownloadManager.STATUS_FAILED;
            String localUri = mCursor.getString(mLocalUriColumnId);
            if (successfulOrFailed && localUri != null) {
                String path = Uri.parse(localUri).getPath();
                if (path.startsWith(Environment.getExternalStorageDirectory().getPath())) {
                    mDownloadManager.markRowDeleted(id);
                    return;
                }
            }
        }
        mDownloadManager.remove(id);
    }

    /**
     * move cursor to the first download whose ID is the given one
     */
    private boolean moveToDownload(long id) {
        // A linear scan from the first row. It stops on the matching row, or after the last row if
        // there is no match, and so it moves the cursor that binding reads.
        mCursor.moveToFirst();
        while (!mCursor.isAfterLast() ) {
            if (mCursor.getLong(mIdColumnId) == id) {
                return true;
            }
            mCursor.moveToNext();
        }
        return false;
    }
    
    /**
     * install apk
     */
    protected void installApk(File file)
    {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // NEW_TASK is set because mContext is not known to be an Activity, and starting an
        // activity from any other context requires that flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The package-archive MIME type routes this ACTION_VIEW to the system's package installer
        // for the given file.
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        mContext.startActivity(intent);
    }


}
