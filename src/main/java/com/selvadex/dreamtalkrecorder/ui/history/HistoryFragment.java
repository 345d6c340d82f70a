/*
 * Lists stored recording histories from a DataManager database cursor and opens a playback screen
 * for a tapped entry once microphone and storage permissions are held. The adapter's cursor is
 * replaced whenever the data may have changed: on resume, on a broadcast that a recording ended,
 * and after a background delete started from the long-press menu. Rows are bound from the cursor's
 * current History, and clicks on a row's dates or next button skip entries with zero recordings.
 * The adapter's last cursor is closed in onDestroy, and a delete that finishes after the fragment
 * is detached closes its own new cursor.
 */
package com.selvadex.dreamtalkrecorder.ui.history;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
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

import com.google.firebase.analytics.FirebaseAnalytics;
import com.selvadex.dreamtalkrecorder.DataManager;
import com.selvadex.dreamtalkrecorder.R;
import com.selvadex.dreamtalkrecorder.db.DBHandler;
import com.selvadex.dreamtalkrecorder.history.PlayActivity;
import com.selvadex.dreamtalkrecorder.history.PlayFragment;
import com.selvadex.dreamtalkrecorder.model.History;
import com.selvadex.dreamtalkrecorder.record.RecordingHandlerWithRecordService;
import com.selvadex.dreamtalkrecorder.util.Util;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

public class HistoryFragment extends ListFragment
{
	private static final String TAG = "HistoryFragment";

	/**
	 * All three permissions are checked together, and the play screen opens only when every one is
	 * granted.
	 */
	private static final String[] MICROPHONE_AND_STORAGE = {android.Manifest.permission.READ_EXTERNAL_STORAGE,
			android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
			android.Manifest.permission.RECORD_AUDIO};
	/**
	 * Request code passed with every permission request made from this fragment and its adapter.
	 */
	private static final int RC_MIC_STORAGE_PERM = 123;

	private Context context;
	private DataManager dataManager;
	private FirebaseAnalytics mFirebaseAnalytics;


	/**
	 * Reloads the list when a recording-ended broadcast arrives; it is registered only between
	 * onResume and onPause.
	 */
	private BroadcastReceiver recordingFinished = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.i(TAG, "BroadcastReceiver.onReceive: " + intent.getAction());

			updateData();
			updateView();
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		// Lets a long press on a list row open the context menu handled in onContextItemSelected.
		registerForContextMenu(getListView());
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id)
	{
		Log.i(TAG, "onListItemClick: " + position);
		// A tap on a row goes through the permission check before anything opens.
		checksPermissions(position);
	}



	@AfterPermissionGranted(RC_MIC_STORAGE_PERM)
	private void checksPermissions(int position)
	{
		Log.i(TAG,"checksPermissions: " + position);

		if (EasyPermissions.hasPermissions(getActivity(), MICROPHONE_AND_STORAGE))
		{
			// CursorAdapter.getItem moves the shared cursor to the position and returns it, so the
			// cast yields that row's History.
			History history = ((DBHandler.HistoryCursor) getListAdapter().getItem(position)).getHistory();
			Log.i(TAG,"History: " + history.getId() + " clicked");

			mFirebaseAnalytics.logEvent("history_play",null);

			Log.d(TAG, "Starting new play activity");
			// start play activity

			Intent intent = new Intent(getActivity(), PlayActivity.class);
			// The selected History reaches the play screen under PlayFragment.EXTRA_HISTORY.
			intent.putExtra(PlayFragment.EXTRA_HISTORY, history);
			startActivity(intent);
		} else
		{
			// Ask for the permissions
			EasyPermissions.requestPermissions(
					new PermissionRequest.Builder(getActivity(), RC_MIC_STORAGE_PERM, MICROPHONE_AND_STORAGE)
							.setTheme(R.style.Theme_AppCompat_NoActionBar)
							.setRationale("This app needs access to microphone and files storage to work properly")
							.build());
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

		context = getActivity();
		dataManager = DataManager.getInstance(context);

		// The first cursor is set here; later updateData calls swap it with changeCursor, which
		// closes the previous one.
		setListAdapter(new HistoryCursorAdapter(context, dataManager.getHistory()));
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		return super.onCreateView(inflater,container,savedInstanceState);
	}



	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		Log.i(TAG, "onCreateContextMenu: view=" + v);

		// No context menu for RelativeLayout views
		if(v instanceof RelativeLayout)
		{
			Log.i(TAG, "onCreateContextMenu wrong view: returning");
			return;
		}

		MenuInflater menuInflater = getActivity().getMenuInflater();
		// this one inflates the context menu file we defined.
		menuInflater.inflate(R.menu.history_list_item_context, menu);

		// The menu info is read here only for logging.
		MenuItem mi = menu.getItem(0);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) mi.getMenuInfo();
		if (info != null)
			Log.i(TAG, "onCreateContextMenu: info: " + info.position);

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		Log.i(TAG, "onContextItemSelected: " + item);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		// Without menu info the row position is unknown, so the selection is reported as not
		// handled.
		if(info == null)
		{
			Log.i(TAG, "info: " + info);
			return false;
		}

		int position = info.position;
		Log.i(TAG, "position: " + position);

		History history = ((DBHandler.HistoryCursor) getListAdapter().getItem(position)).getHistory();

		Log.i(TAG, "onContextItemSelected: " + history.getId());

		switch (item.getItemId())
		{
			case R.id.menu_item_delete_row:

				// The delete and the follow-up query run off the main thread, and the list is
				// refreshed in AsyncReq.onPostExecute.
				AsyncReq req = new AsyncReq();
				req.execute(history.getId());

				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}


	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Closes the cursor last set on the adapter, since no later changeCursor call will close
		// it.
		HistoryCursorAdapter adapter = (HistoryCursorAdapter) getListAdapter();
		if (adapter != null && adapter.getCursor() != null)
		{
			adapter.getCursor().close();
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Removes the list's own dividers, so rows show only their background drawable.
		getListView().setDivider(null);
		getListView().setDividerHeight(0);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Re-queries on each resume, because the adapter has no content observer and would
		// otherwise miss changes made while paused.
		updateData();
		updateView();

		IntentFilter filter = new IntentFilter(RecordingHandlerWithRecordService.RECORDING_ENDED);
		// Paired with the unregister in onPause; a broadcast sent while paused is missed, but the
		// refresh on resume covers it.
		getActivity().registerReceiver(recordingFinished, filter);

		Util.hideActionBar((AppCompatActivity)getActivity());
	}

	@Override
	public void onPause()
	{
		super.onPause();
		getActivity().unregisterReceiver(recordingFinished);
	}

	/**
	 * changeCursor closes the old cursor and swaps in a fresh query result.
	 */
	private void updateData()
	{
		((HistoryCursorAdapter) getListAdapter()).changeCursor(dataManager.getHistory());
	}

	private void updateView()
	{
		((HistoryCursorAdapter) getListAdapter()).notifyDataSetChanged();
	}

	/**
	 * Makes one row per cursor row: newView inflates and registers the row, and bindView fills it
	 * from the cursor's current History.
	 */
	private class HistoryCursorAdapter extends CursorAdapter
	{
		/**
		 * Flags 0 means no automatic requery or content observer. Refreshes only happen through
		 * explicit changeCursor calls.
		 */
		public HistoryCursorAdapter(Context context, DBHandler.HistoryCursor cursor)
		{
			super(context, cursor, 0);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			LayoutInflater inflater =
					(LayoutInflater) HistoryFragment.this.context
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


			// attachToRoot is false because the ListView adds the row itself.
			View view = inflater.inflate(R.layout.history_list_item, parent, false);

			// The background drawable is set only on API 16 and above; older devices keep the
			// layout's default.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				view.setBackgroundResource(R.drawable.background_for_list_item_with_line);

			// Each row is registered for the context menu as well as the list view.
			registerForContextMenu(view);

			return view;
		}


		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			// The adapter only receives cursors from dataManager.getHistory, so this cast holds.
			DBHandler.HistoryCursor cur = (DBHandler.HistoryCursor)cursor;
			History history = cur.getHistory();

			TextView historyStartView = view.findViewById(R.id.item_startDate);
			historyStartView.setText(Util.getFormattedDate(history.getStartDate()));

			TextView historyEndView = view.findViewById(R.id.item_endDate);
			historyEndView.setText(Util.getFormattedDate(history.getEndDate()));

			TextView historyNumView = view.findViewById(R.id.item_numOfRecordings);
			// For example, 3 recordings shows as "(3) ".
			historyNumView.setText("(" + history.getNumOfRecordings() + ") ");

			// One listener is shared by both date views; it captures this bind's History, so a
			// reused row gets a new listener on every rebind.
			View.OnClickListener listener = new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Histories with no recordings do not open the player.
					if (history.getNumOfRecordings() == 0)
					{
						Log.i(TAG, "History with 0 recordings");
						return;
					}

					if (EasyPermissions.hasPermissions(getActivity(), MICROPHONE_AND_STORAGE)) {

						Log.i(TAG, "Starting new play activity");
						// start play activity

						Intent intent = new Intent(getActivity(), PlayActivity.class);
						intent.putExtra(PlayFragment.EXTRA_HISTORY, history);
						startActivity(intent);

					} else {
						// Ask for the permissions
						EasyPermissions.requestPermissions(
								new PermissionRequest.Builder(getActivity(), RC_MIC_STORAGE_PERM, MICROPHONE_AND_STORAGE)
										.setTheme(R.style.Theme_AppCompat_NoActionBar)
										.setRationale("This app needs access to microphone and files storage to work properly")
										.build());
					}

				}
			};

			historyStartView.setOnClickListener(listener);
			historyEndView.setOnClickListener(listener);

			Button nextButton = view.findViewById(R.id.item_nextButton);
			// Behaves like the date listener above: empty histories are ignored, and otherwise it
			// opens playback or asks for permissions.
			nextButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (history.getNumOfRecordings() == 0)
					{
						Log.i(TAG, "History with 0 recordings");
						return;
					}

					if (EasyPermissions.hasPermissions(getActivity(), MICROPHONE_AND_STORAGE)) {

						Log.i(TAG, "Starting new play activity");
						// start play activity

						Intent intent = new Intent(getActivity(), PlayActivity.class);
						intent.putExtra(PlayFragment.EXTRA_HISTORY, history);
						startActivity(intent);

					} else {
						// Ask for the permissions
						EasyPermissions.requestPermissions(
								new PermissionRequest.Builder(getActivity(), RC_MIC_STORAGE_PERM, MICROPHONE_AND_STORAGE)
										.setTheme(R.style.Theme_AppCompat_NoActionBar)
										.setRationale("This app needs access to microphone and files storage to work properly")
										.build());
					}
				}
			});
		}
	}


	/**
	 * Deletes one history by id on a background thread, then re-queries the list, while a progress
	 * dialog is shown. The fields are written in doInBackground and read in onPostExecute, which
	 * AsyncTask runs afterwards on the main thread.
	 */
	public class AsyncReq extends AsyncTask<Integer, Void, Void> {

		private boolean historyDeleted;
		private DBHandler.HistoryCursor historyCursor;
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {

			dialog = new ProgressDialog(context);
			dialog.setTitle("Processing ...");
			dialog.show();
		}

		@Override
		protected Void doInBackground(Integer... values) {

			// Only the first id passed to execute is used.
			int id = values[0];

			Log.i(TAG, "History delete id: " + id);

			historyDeleted =dataManager.deleteHistory(id);

			Log.i(TAG, "History deleted with id: " + id + "? " + historyDeleted);

			// The new query also runs in the background, so the main thread only swaps the cursor.
			historyCursor = dataManager.getHistory();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			dialog.dismiss();
			// If the fragment was detached meanwhile, no adapter will take the new cursor, so it
			// is closed here.
			if (isAdded())
				((HistoryCursorAdapter) getListAdapter()).changeCursor(historyCursor);
			else
				historyCursor.close();

			// The toast reflects the boolean returned by deleteHistory.
			if(!historyDeleted)
				Toast.makeText(context,"Failed to delete. Please try later", Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(context,"Deleted", Toast.LENGTH_SHORT).show();
		}
	}

}
