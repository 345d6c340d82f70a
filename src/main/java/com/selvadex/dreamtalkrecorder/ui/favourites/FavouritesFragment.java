/*
 * Lists the user's favourite recordings from a database cursor, plays them inline, and offers a
 * long-press menu to copy a recording to Dropbox, upload and share it, or delete it. The list
 * adapter is fed by DataManager.getFavorites and gets a fresh cursor on resume, on a
 * favourite-copied broadcast and after a delete. The context menu stores the chosen row in
 * currentSelectedRecord, which the background tasks then read; uploads run in AsyncHttpReq and
 * deletes in AsyncReq, each behind a progress dialog. One MediaPlayer serves all rows, living as
 * long as the view, and playButton remembers which row's button shows the pause icon.
 */
package com.selvadex.dreamtalkrecorder.ui.favourites;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.ListFragment;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AppKeyPair;
import com.selvadex.dreamtalkrecorder.DataManager;
import com.selvadex.dreamtalkrecorder.R;
import com.selvadex.dreamtalkrecorder.db.DBHandler;
import com.selvadex.dreamtalkrecorder.history.PlayFragment;
import com.selvadex.dreamtalkrecorder.model.Record;
import com.selvadex.dreamtalkrecorder.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class FavouritesFragment extends ListFragment {


    private static final String TAG = "FavoritesFragment";

    /**
     * Set to the hosting activity in both onCreate and onActivityCreated; used for dialogs,
     * toasts, system services and the Dropbox login.
     */
    private Context context;
    private DataManager dataManager;

    /**
     * Shared by every row; created in onCreate or onCreateView and released and nulled in
     * onDestroyView, so it exists only while the view does.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Row picked from the context menu; the async tasks read it on their worker thread, so it must
     * be set before a task is started.
     */
    private Record currentSelectedRecord;

    /**
     * Button of the row last started; playAudio uses it to restore that row's icon and to tell a
     * repeat tap on the same row from a tap on another.
     */
    private Button playButton;

    /**
     * Built in initDropbox; its session carries the link state checked before each Dropbox upload.
     */
    private DropboxAPI<AndroidAuthSession> mDBApi;


    /**
     * Registered in onResume and unregistered in onPause, so copied favourites are reloaded only
     * while this fragment is in front.
     */
    private BroadcastReceiver favoriteCopied = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "FavoritesFragment BroadcastReceiver.onReceive: " + intent.getAction());
            updateData();
            updateView();

        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Lets long presses on list rows reach onCreateContextMenu.
        registerForContextMenu(getListView());
        super.onActivityCreated(savedInstanceState);
        context = getActivity();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        Log.i(TAG, "onCreateContextMenu: view=" + v);

        // Views that are RelativeLayouts get an empty menu; the menu is only inflated for other
        // views, such as the ListView registered in onActivityCreated.
        if (v instanceof RelativeLayout) {
            Log.i(TAG, "onCreateContextMenu wrong view: returning");
            return;
        }
        getActivity().getMenuInflater().inflate(R.menu.favorite_list_item_context, menu);

        // Menu info is read from the first inflated item and is used here only for logging.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menu.getItem(0).getMenuInfo();

        if (info != null) {

            Log.i(TAG, "onCreateContextMenu: info: " + info.position);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Log.i(TAG, "onContextItemSelected: " + item);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Without adapter menu info there is no row position, so the selection is refused.
        if (info == null) {
            Log.i(TAG, "info: " + info);
            return false;
        }

        int position = info.position;
        Log.i(TAG, "position: " + position);

        // CursorAdapter.getItem returns the cursor moved to that position, so getRecord reads that
        // row; the record is kept in the field for the background task.
        DBHandler.RecordCursor currentCursor = (DBHandler.RecordCursor) getListAdapter().getItem(position);
        currentSelectedRecord = currentCursor.getRecord();

        Log.i(TAG, "onContextItemSelected: " + currentSelectedRecord.getId());

        switch (item.getItemId()) {

            case R.id.menu_item_save_to_dropbox: {

                AsyncHttpReq req = new AsyncHttpReq();
                // Each branch creates a new task because an AsyncTask instance can run only once.
                req.execute("DROPBOX");
                return true;
            }

            case R.id.menu_item_share_favorite: {

                AsyncHttpReq req = new AsyncHttpReq();
                // UPLOAD matches neither WORLD nor DROPBOX in doInBackground, so it uploads
                // without the metadata fields and then opens the share chooser.
                req.execute("UPLOAD");
                return true;
            }

            case R.id.menu_item_delete_favorite: {

                AsyncReq asyncReq = new AsyncReq();
                // Deletion runs off the UI thread; the list is refreshed in the task's
                // onPostExecute.
                asyncReq.execute(currentSelectedRecord);
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Must run after dataManager is set in onCreate; a stored OAuth2 token, if present, is put on
     * the session so a previous login is reused.
     */
    private void initDropbox() {
        AppKeyPair appKeys = new AppKeyPair("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
        AndroidAuthSession session = new AndroidAuthSession(appKeys);
        String oauth2AccessToken = dataManager.getDropBoxOAuthKey();
        if (oauth2AccessToken != null) {
            session.setOAuth2AccessToken(oauth2AccessToken);
        }
        mDBApi = new DropboxAPI<AndroidAuthSession>(session);
    }

    private void saveToDropbox(Record record) throws Exception {
        // Not linked yet: start the Dropbox login instead of uploading
        if (!mDBApi.getSession().isLinked()) {

            // Returns without uploading or throwing; when the user comes back, onResume calls
            // saveDropboxToken to finish the login and store the token, and the menu action has to
            // be chosen again.
            mDBApi.getSession().startOAuth2Authentication(context);
            return;
        }


        FileInputStream inputStream = null;
        File file = new File(record.getFileName());
        try {
            inputStream = new FileInputStream(file);

            // Files are grouped into a folder derived from the record's date, so the remote path
            // is that folder, a slash, then the local file name.
            String directory = Util.getFormattedDateForDirectoryName(record.getDate());

            DropboxAPI.Entry response = mDBApi.putFile(directory + "/" + file.getName(), inputStream,
                    file.length(), null, null);
            Log.i("saveToDropbox", "The uploaded file's rev is: " + response.rev);

        } catch (Exception e) {
            // Rethrown so AsyncHttpReq leaves fileUploaded false and shows the failure toast.
            throw e;
        } finally {
            // Close failures are swallowed, including when the stream was never opened, so they
            // cannot replace the upload's own exception.
            try {
                inputStream.close();
            } catch (Exception e) {

            }
        }
    }


    /**
     * Does nothing unless the session reports a successful authentication, as after returning from
     * the login started in saveToDropbox.
     */
    private void saveDropboxToken() {

        if (mDBApi.getSession().authenticationSuccessful()) {
            try {
                mDBApi.getSession().finishAuthentication();


                String accessToken = mDBApi.getSession().getOAuth2AccessToken();

                // Persisting the token lets initDropbox reuse the login on later fragment
                // creations.
                dataManager.setDropBoxOAuthKey(accessToken);

            } catch (IllegalStateException e) {
                Log.i("DbAuthLog", "Error authenticating", e);
            } catch (Exception e) {
                Log.i("DbAuthLog", "Error authenticating", e);
            }
        }
    }


    /**
     * With saveToWorld the recording's metadata is added and a handler that only checks the status
     * is used; otherwise just the file is sent and the handler opens the share chooser. Makes
     * blocking network calls, so it runs from AsyncHttpReq.doInBackground.
     */
    private void processUpload(boolean saveToWorld, Record record) throws IOException {
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost post = new HttpPost("http://www.sample-host.example/upload.php");

        File file = new File(record.getFileName());

        try {
            // Both values are stored on the record before the request is built, since the metadata
            // fields and the share message read them back from it.
            record.setCountryCode(getCountryCode());
            record.setShortURL(getShortURL(record));

            MultipartEntityBuilder multipartEntity = MultipartEntityBuilder.create();

            if (saveToWorld) {
                multipartEntity.addPart("nameOfRecording", new StringBody(record.getNameOfRecording(), ContentType.DEFAULT_TEXT));

                multipartEntity.addPart("fileName", new StringBody(file.getName(), ContentType.DEFAULT_TEXT));
                multipartEntity.addPart("countryCode", new StringBody(record.getCountryCode(), ContentType.DEFAULT_TEXT));
                multipartEntity.addPart("shortURL", new StringBody(record.getShortURL(), ContentType.DEFAULT_TEXT));

                multipartEntity.addPart("date", new StringBody(Util.dateToString(record.getDate()), ContentType.DEFAULT_TEXT));
                multipartEntity.addPart("duration", new StringBody(record.getDurationString(), ContentType.DEFAULT_TEXT));

            }

            // The audio part is sent in both modes under the field afile, typed audio/mp4 and
            // named after the local file.
            multipartEntity.addPart("afile", new FileBody(file, ContentType.create("audio/mp4"), file.getName()));

            post.setEntity(multipartEntity.build());

            // A non-200 status makes either handler throw IOException, which reaches the catch
            // below.
            if (saveToWorld) {
                RecordingWorldUploadResponseHandler responseHandler = new RecordingWorldUploadResponseHandler();
                httpClient.execute(post, responseHandler);

            } else {
                RecordingUploadResponseHandler responseHandler = new RecordingUploadResponseHandler(record);
                httpClient.execute(post, responseHandler);
            }

        } catch (Exception e) {
            Log.e(TAG, "Failed to upload file " + e.getMessage(), e);
            // Rethrown after logging so the calling task reports failure.
            throw e;
        }
    }

    /**
     * Returns the SIM's ISO country code, or an empty string when there is no telephony service or
     * the lookup throws; the share message adds it as a hashtag only when it has exactly two
     * characters.
     */
    private String getCountryCode() {
        String countryCode = "";

        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            if (telephonyManager != null) {
                countryCode = telephonyManager.getSimCountryIso();
                Log.i(TAG, "countryCode: " + countryCode);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to get country code " + e.getMessage(), e);

        }

        return countryCode;
    }

    // Returns null if the URL can't be encoded, the long URL if shortening fails
    private String getShortURL(Record record) {

        File fileToUpload = new File(record.getFileName());

        // Public media URL of the uploaded file, built from the local file name only.
        String url = "http://media.sample-host.example/" + fileToUpload.getName();

        String path;

        String encodedURL;

        try {
            // The whole URL is encoded, so ':' and '/' become %3A and %2F and it travels as one
            // query parameter.
            encodedURL = URLEncoder.encode(url, "utf-8");
        } catch (Exception e) {
            Log.e(TAG, "Failed to get short URL ", e);

            return null;
        }

        try {
            // The shortening request asks for a plain-text reply, so on status 200 the body is
            // taken as the short URL as it stands.
            StringBuffer buffer = new StringBuffer("http://api.bitly.com/v3/shorten?format=txt&login=sample_user&apiKey=YOUR_BITLY_API_KEY&longUrl=");

            buffer.append(encodedURL);

            path = buffer.toString();


            HttpClient httpClient = new DefaultHttpClient();

            HttpGet request = new HttpGet(path);

            HttpResponse response = httpClient.execute(request);

            String responseString = EntityUtils.toString(response.getEntity());

            Log.i(TAG, "responseString " + responseString);

            int statusCode = response.getStatusLine().getStatusCode();

            // Any other status, or an exception below, leaves url as the unshortened media URL.
            if (statusCode == HttpStatus.SC_OK) {
                url = responseString;
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to get short URL ", e);
        }

        return url;
    }

    private void share(final String shareBody) {

        String title = context.getResources().getString(R.string.share) + "...";
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent, title));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Order matters: the adapter needs the context, and initDropbox reads the token from
        // dataManager.
        context = getActivity();
        dataManager = DataManager.getInstance(context);
        // The adapter owns this cursor; it is replaced through changeCursor and closed in
        // onDestroy.
        DBHandler.RecordCursor cursor = dataManager.getFavorites();
        FavoriteCursorAdapter adapter = new FavoriteCursorAdapter(context, cursor);
        setListAdapter(adapter);

        // A player made here is reused by the first onCreateView, which only creates one when the
        // field is null.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setVolume(1.0f, 1.0f);

        initDropbox();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        FavoriteCursorAdapter adapter = (FavoriteCursorAdapter) getListAdapter();

        // Closes whichever cursor the adapter holds last, since changeCursor already closed the
        // earlier ones.
        if (adapter != null && adapter.getCursor() != null) {
            adapter.getCursor().close();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Needed when the view is rebuilt without a new onCreate, because onDestroyView released
        // and nulled the previous player.
        if (mediaPlayer == null)
            mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setVolume(1.0f, 1.0f);

        View view = super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Releasing here also stops any playback still running when the view goes away.
        mediaPlayer.release();
        mediaPlayer = null;
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();

        getListView().setDivider(null);
        getListView().setDividerHeight(0);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs first so a Dropbox login finished while paused is stored.
        saveDropboxToken();

        // Requery so rows added or removed while paused appear.
        updateData();
        updateView();

        IntentFilter filter = new IntentFilter(PlayFragment.FAVORITE_COPIED);
        getActivity().registerReceiver(favoriteCopied, filter);

        FavoriteCursorAdapter adapter = (FavoriteCursorAdapter) getListAdapter();
        adapter.notifyDataSetChanged();

        Util.hideActionBar((AppCompatActivity) getActivity());

    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(favoriteCopied);
    }

    /**
     * A tap while anything plays stops it and restores the old row's play icon, and if the same
     * button was tapped that is all; otherwise the player is reset, this row shows the pause icon,
     * and the file is prepared asynchronously and started when ready.
     */
    private void playAudio(Record record, final Button button) {
        Log.i("", "playAudio ");
        String url = record.getFileName();

        Log.i("", "Recording URL: " + url);

        try {
            File file = new File(record.getFileName());
            Log.i(TAG, "playAudio fileExists: " + file.exists());

            if (mediaPlayer.isPlaying()) {
                playButton.setBackgroundResource(R.drawable.world_button_play);
                mediaPlayer.stop();
                mediaPlayer.reset();
                if (playButton == button)
                    return;
            }

            // The player only accepts setDataSource in its idle state, which reset restores.
            mediaPlayer.reset();
            button.setBackgroundResource(R.drawable.world_button_pause);
            playButton = button;

            Util.getAudioLength(record.getFileName());

            mediaPlayer.setDataSource(url);
            Log.i(TAG, "playAudio setDataSource(url)");

            // Start waits for preparation to finish; the completion listener turns the current
            // row's icon back to play when the file ends.
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    FavouritesFragment.this.mediaPlayer.start();
                    FavouritesFragment.this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            FavouritesFragment.this.playButton.setBackgroundResource(R.drawable.world_button_play);
                        }
                    });
                }
            });
            mediaPlayer.prepareAsync();

        } catch (IllegalStateException e) {
            Log.e(TAG, e.getMessage(), e);
            Toast.makeText(context, "Failed to load. Please try later", Toast.LENGTH_SHORT).show();
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);

            String path = "DreamTalkRecorder";

            try {

                // For /storage/emulated/0/DreamTalkRecorder/a.m4a the split gives /a.m4a, so path
                // becomes DreamTalkRecorder/a.m4a; if the folder name is absent, parts has one
                // element, parts[1] throws and path stays the bare folder name.
                String[] parts = url != null ? url.split("DreamTalkRecorder", 2) : new String[]{"DreamTalkRecorder", ""};

                path += parts[1];

            } catch (Exception e1) {

            }

            Toast.makeText(context, "Unfortunately, this app no longer has permissions to access this file due to change in Android file permissions. However, you can still find this file using any File Manager app on Android. Look for DreamTalkRecorder folder. " + path, Toast.LENGTH_LONG).show();
            // playButton was already set to this row, so this puts its icon back to play.
            playButton.setBackgroundResource(R.drawable.world_button_play);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            Toast.makeText(context, "Failed to load. Please try later", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Row taps only show the position; playback starts from each row's own button.
        Toast.makeText(getActivity().getApplicationContext(), "Click ListItem Number " + position, Toast.LENGTH_LONG).show();
    }


    private void updateData() {

        // changeCursor closes the previous cursor, so each refresh leaves only the new one open.
        DBHandler.RecordCursor cursor = dataManager.getFavorites();
        ((FavoriteCursorAdapter) getListAdapter()).changeCursor(cursor);

    }

    private void updateView() {
        FavoriteCursorAdapter adapter = (FavoriteCursorAdapter) getListAdapter();
        adapter.notifyDataSetChanged();
    }


    /**
     * Flags 0 means no automatic requery, so the fragment refreshes the list by swapping in new
     * cursors.
     */
    private class FavoriteCursorAdapter extends CursorAdapter {

        public FavoriteCursorAdapter(Context context, DBHandler.RecordCursor cursor) {
            super(context, cursor, 0);
        }


        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {

            LayoutInflater inflater = (LayoutInflater) FavouritesFragment.this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view = inflater.inflate(R.layout.world_list_item, viewGroup, false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                view.setBackgroundResource(R.drawable.background_for_list_item);
            }

            // Registering each row lets a long press on it raise the favourite context menu.
            registerForContextMenu(view);
            return view;
        }


        @Override
        public void bindView(View view, Context context, Cursor cursor) {


            final DBHandler.RecordCursor recordCursor = (DBHandler.RecordCursor) cursor;
            // bindView receives the cursor already positioned on this row, so getRecord reads that
            // row.
            final Record record = recordCursor.getRecord();
            final File file = new File(record.getFileName());
            TextView textView = view.findViewById(R.id.item_title);
            textView.setText(record.getNameOfRecording());

            TextView dateTextView = view.findViewById(R.id.item_date);
            Date date = record.getDate();

            // Records without a date leave the date text as it was.
            if (date != null) {
                String dateStr = Util.getFormattedDate(date);

                Log.d(TAG, "dateStr: " + dateStr + ", date: " + date);
                dateTextView.setText(dateStr);
            }

            textView = view.findViewById(R.id.item_durationString);
            textView.setText("(" + record.getDurationString() + ") ");

            textView = view.findViewById(R.id.item_extraData);
            // Shows the file's size on disk; File.length gives 0 for a missing file.
            textView.setText(Util.size(file.length()));

            textView = view.findViewById(R.id.shareButtonWorld);
            // The share button is hidden here; sharing goes through the context menu.
            textView.setVisibility(View.INVISIBLE);

            final Button playButton = view.findViewById(R.id.item_nextButton);
            playButton.setBackgroundResource(R.drawable.world_button_play);
            // Passes this row's button so playAudio can switch its icon and recognise a repeat
            // tap.
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    playAudio(record, playButton);
                }
            });

        }
    }


    /**
     * Copies or uploads currentSelectedRecord behind a progress dialog; the single string argument
     * selects the mode.
     */
    public class AsyncHttpReq extends AsyncTask<String, Void, Void> {
        ProgressDialog dialog;

        /**
         * Set only when the chosen operation returns without throwing; onPostExecute picks the
         * toast from it.
         */
        boolean fileUploaded = false;

        protected void onPreExecute() {

            dialog = new ProgressDialog(context);
            dialog.setTitle("Processing ...");
            dialog.show();


            // Sets the calling thread's context class loader to the loader of this class before
            // the background work starts.
            Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
        }

        protected Void doInBackground(String... strings) {

            String mode = strings[0];

            try {

                // WORLD sends the metadata fields, DROPBOX copies to Dropbox, and any other mode,
                // such as UPLOAD, uploads and then shares.
                if ("WORLD".equals(mode)) {
                    processUpload(true, currentSelectedRecord);
                } else if ("DROPBOX".equals(mode)) {
                    saveToDropbox(currentSelectedRecord);
                } else {
                    processUpload(false, currentSelectedRecord);
                }
                fileUploaded = true;

            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
            return null;
        }


        protected void onPostExecute(Void param) {
            dialog.dismiss();

            if (fileUploaded) {
                Toast.makeText(context, "File uploaded successfully.", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, "Failed to process file. Please try later", Toast.LENGTH_LONG).show();
            }


        }
    }


    /**
     * Handles the reply to a plain upload: on status 200 it builds a share message and opens the
     * chooser, otherwise it throws IOException.
     */
    private class RecordingUploadResponseHandler implements ResponseHandler<Object> {

        Record record;


        public RecordingUploadResponseHandler(Record record) {

            this.record = record;

        }

        @Override
        public Object handleResponse(HttpResponse response) throws ClientProtocolException, IOException {

            String string = EntityUtils.toString(response.getEntity());
            Log.i("UPLOAD", string);

            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                // For a record named Night with short URL S and country code us, the message is
                // Night S, the four fixed hashtags, then #us; without a short URL the public media
                // URL is used.
                String message = "";

                if (record.getNameOfRecording() != null) {
                    message = record.getNameOfRecording() + " ";
                }

                if (record.getShortURL() != null) {
                    message += record.getShortURL();
                } else {
                    message += "http://media.sample-host.example/" + new File(record.getFileName()).getName();
                }

                message += " #dreamtalkrecorder #dreamtalk #sleeptalk #recording";

                if (record.getCountryCode() != null && record.getCountryCode().length() == 2) {
                    message += " #" + record.getCountryCode();
                }

                FavouritesFragment.this.share(message);


            } else {
                Log.e(TAG, "Failed to upload file");
                throw new IOException("Failed to upload file");

            }

            return null;
        }
    }


    /**
     * Used for WORLD uploads; only checks for status 200 and throws IOException otherwise, so no
     * share follows.
     */
    private class RecordingWorldUploadResponseHandler implements ResponseHandler<Object> {

        @Override
        public Object handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                Log.i(TAG, "File uploaded");
            } else {
                Log.e(TAG, "Failed to upload file");
                throw new IOException("Failed to upload file");

            }

            return null;
        }
    }


    /**
     * Deletes one record and loads the updated favourites on the worker thread, then swaps them
     * into the list.
     */
    public class AsyncReq extends AsyncTask<Record, Void, Void> {
        ProgressDialog dialog;
        private boolean favoriteDeleted;
        private DBHandler.RecordCursor recordCursor;

        protected void onPreExecute() {

            dialog = new ProgressDialog(context);
            dialog.setTitle("Processing ...");
            dialog.show();


        }

        protected Void doInBackground(Record... records) {

            Record record = records[0];

            Log.i(TAG, "Favorite delete id: " + record.getId());
            favoriteDeleted = dataManager.deleteRecording(record);
            Log.i(TAG, "Favorite deleted with id: " + record.getId() + "? " + favoriteDeleted);

            recordCursor = dataManager.getFavorites();

            return null;
        }


        protected void onPostExecute(Void param) {
            dialog.dismiss();

            // If the fragment was detached meanwhile, no adapter takes the cursor, so it is closed
            // here instead.
            if (isAdded())
                ((FavoriteCursorAdapter) getListAdapter()).changeCursor(recordCursor);
            else
                recordCursor.close();

            if (!favoriteDeleted) {
                Toast.makeText(context, "Failed to delete. Please try later", Toast.LENGTH_SHORT).show();
            } else {

                Toast.makeText(context, "Deleted", Toast.LENGTH_SHORT).show();

            }
        }
    }

}
