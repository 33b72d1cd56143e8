/*
 * Shows the user's message conversations as a list, read from a local conversation table that is
 * refreshed from a server API. The first onResume after a view is created attaches an empty cursor
 * adapter and starts loader 0. Later resumes restart that loader only when
 * GlobalValues.MSG_CONVERSATIONS_UPDATE_TIME is stale. ConversationListLoader reads the table off
 * the main thread and calls the server first when the table is empty, or in a side task when it is
 * stale. A successful refresh rewrites the table, updates contacts, stamps the update time and
 * forces another load, whose cursor the loader owns and hands to the adapter.
 */
package ca.pelvoria.Activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ca.pelvoria.R;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import evviVel.Controllers.FireBase_Analytics;
import evviVel.Controllers.MobileAPI;
import evviVel.Controllers.PageManager;
import evviVel.Database.MsgConversations;
import evviVel.Extensions.CircleImageView;
import evviVel.Objects.GlobalValues;
import evviVel.Preferences.Lang;
import evviVel.Preferences.UiColors;
import evviVel.Preferences.UserPref;
import evviVel.Utilities.Logging;
import evviVel.Utilities.Utils;
import evviVel.Utilities.ViewUtils;

/**
 * The fragment is its own row-click listener and loader callback, so the adapter and progress
 * dialog fields are shared between view callbacks and loader callbacks.
 */
public class FragmentMessages extends Fragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {
    private ListView lvConversationList;
    private ConversationsAdapter conversationAdapter;
    /**
     * Created in onCreateLoader and dismissed in onLoadFinished; it stays null when a surviving
     * loader delivers without being recreated.
     */
    private ProgressDialog progDialog;

    ImageButton btnNewMessage;

    /**
     * True means the next onResume must build a new adapter and init the loader; false means it
     * only checks whether the cached data is stale.
     */
    Boolean FirstExecution = true;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater,ViewGroup container,
                             Bundle savedInstanceState){
        Logging.logDebug("FragmentMessages.onCreateView", "Creating View");
        View myView = inflater.inflate(R.layout.frag_messages, null);

        PageManager.setTitle(Lang.SMS_HEADING);

        lvConversationList = myView.findViewById(R.id.lvConversationList);
        lvConversationList.setOnItemClickListener(this);

        btnNewMessage = myView.findViewById(R.id.btnNewMessage);
        btnNewMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty name, number and photo strings open the details page with no conversation
                // chosen.
                PageManager.LoadMessageDetails("","","");
            }
        });

        LinearLayout llTopBar = myView.findViewById(R.id.ll_TopBar);
        llTopBar.setBackgroundColor(UiColors.getColor(UiColors.SUB_TITLE));
        lvConversationList.setBackgroundColor(UiColors.getColor(UiColors.CANVAS));

        // A recreated view has a new ListView with no adapter, so the flag is reset here to make
        // the next onResume attach one again.
        FirstExecution = true;

        return myView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (FirstExecution){

            Logging.logDebug("FragmentMessages.onResume","Resuming View First time");
            FireBase_Analytics.setScreen(getActivity(),"Messages", this.getClass().getSimpleName());

            FirstExecution = false;

            // The adapter starts with no cursor and empty from/to mappings because bindView fills
            // each row itself; rows appear once onLoadFinished swaps in data.
            conversationAdapter = new ConversationsAdapter(getActivity(), R.layout.list_row_messages, null, new String[0], null, 0);
            lvConversationList.setAdapter(conversationAdapter);
            // initLoader reuses a surviving loader with id 0 if one exists, and only otherwise
            // calls onCreateLoader.
            getLoaderManager().initLoader(0, null, this);
        }else{
            // reload when the cached conversations are older than 30 minutes
            if ((GlobalValues.MSG_CONVERSATIONS_UPDATE_TIME) < (System.currentTimeMillis() - 1800000L)) {
                Logging.logDebug("FragmentMessages.onResume","Restarting Loader");
                // restartLoader replaces the loader, so onCreateLoader runs again and shows a new
                // progress dialog.
                getLoaderManager().restartLoader(0, null, this);
            }else{
                Logging.logDebug("FragmentMessages.onResume","Nothing to do");
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Logging.logDebug("FragmentMessages.onItemClick", "Clicked at:" + position);
        Cursor cursor = conversationAdapter.getCursor();
        // Moving the adapter's cursor to the clicked row lets the column indexes cached in that
        // row's holder read its phone number and photo URI.
        cursor.moveToPosition(position);

        ConversationsAdapter.ViewHolder holder = (ConversationsAdapter.ViewHolder) view.getTag();

        // The name passed is the displayed text, which is the phone number when the row has no
        // contact name.
        PageManager.LoadMessageDetails(holder.txtName.getText().toString() ,cursor.getString(holder.col_idx_phone),cursor.getString(holder.col_idx_photoUri) );
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Logging.logDebug("FragmentMessages.onCreateLoader", "Creating Loader");
        // A dialog is shown each time a loader is created; if the fragment goes away before
        // delivery, this dialog is not dismissed here.
        progDialog = Utils.showProgress(getContext());
        return new ConversationListLoader(getContext());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Logging.logDebug("FragmentMessages.onLoadFinished", "Loader finished Loading");
        // swapCursor does not close the previous cursor. The loader closes replaced cursors in
        // deliverResult. A loader kept from an earlier instance, as after a rotation, delivers
        // without onCreateLoader, so there may be no dialog.
        conversationAdapter.swapCursor(data);
        if (progDialog != null && progDialog.isShowing())
            progDialog.dismiss();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Logging.logDebug("FragmentMessages.onLoaderReset", "Loader reset!");
        // Dropping the cursor here matters because the loader closes its cursor in onReset, and
        // the adapter must not keep reading a closed cursor.
        conversationAdapter.swapCursor(null);
    }


    private class ConversationsAdapter extends SimpleCursorAdapter {
        private int rowResource;
        private LayoutInflater inflater;

        public ConversationsAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
            rowResource = layout;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Logging.logDebug("FragmentMessages.ConversationsAdapter.Constructor", "Initialized!");
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Rows are inflated without a parent, so layout parameters on the row's root come from
            // the ListView defaults.
            View retView = inflater.inflate(rowResource, null);

            ViewHolder holder = new ViewHolder();
            holder.txtMessage        = retView.findViewById(R.id.txtConversation);
            holder.txtName              = retView.findViewById(R.id.txtContactName);
            holder.imgPhoto             = retView.findViewById(R.id.imgPhoto);

            // Indexes are looked up once per new row view and reused by bindView for recycled
            // rows, so every delivered cursor must keep the same columns; a missing column gives
            // -1.
            holder.col_idx_phone        = cursor.getColumnIndex(MsgConversations.COLUMN_PHONE_NO[0]);
            holder.col_idx_msg          = cursor.getColumnIndex(MsgConversations.COLUMN_LAST_MSG[0]);
            holder.col_idx_name         = cursor.getColumnIndex(MsgConversations.COLUMN_NAME[0]);
            holder.col_idx_photoUri     = cursor.getColumnIndex(MsgConversations.COLUMN_PHOTO_URI[0]);

            ViewUtils.setBackgroundTint(holder.txtMessage, UiColors.getColor(UiColors.MSG_IN_BG));

            retView.setTag(holder);
            return retView;
        }

        /**
         * Scratch fields shared across bindView calls; they hold only the row currently being
         * bound.
         */
        private String tmpName;
        private String tmpPhotoUri;
        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            ViewHolder holder = (ViewHolder) view.getTag();

            holder.txtMessage.setText(cursor.getString(holder.col_idx_msg));

            // A null or empty name falls back to the phone number, e.g. a row with no name shows
            // its number.
            tmpName = cursor.getString(holder.col_idx_name);
            if(tmpName != null && !tmpName.isEmpty()){
                holder.txtName.setText(tmpName);
            }else{
                holder.txtName.setText(cursor.getString(holder.col_idx_phone));
            }

            // Without a photo URI, the drawable is cleared so a recycled row does not show the
            // previous contact's photo, and the alternate text is the name, or null when there is
            // none.
            tmpPhotoUri = cursor.getString(holder.col_idx_photoUri);
            if(tmpPhotoUri != null && !tmpPhotoUri.isEmpty()){
                holder.imgPhoto.setImageURI(Uri.parse(tmpPhotoUri));
            }else {
                holder.imgPhoto.setImageDrawable(null);
                if(tmpName != null && !tmpName.isEmpty()){
                    holder.imgPhoto.setAlternateText(tmpName);
                }else{
                    holder.imgPhoto.setAlternateText(null);
                }
            }

        }

        /**
         * Holds a row's views plus the cursor column indexes found when the row was created.
         */
        private class ViewHolder {
            public TextView txtName;
            public TextView txtMessage;
            public CircleImageView imgPhoto;

            public int col_idx_phone;
            public int col_idx_msg;
            public int col_idx_name;
            public int col_idx_photoUri;
        }
    }

    /**
     * Static, so the loader holds no reference to the fragment and can outlive a recreated view.
     */
    public static class ConversationListLoader extends AsyncTaskLoader<Cursor> {
        /**
         * The last delivered cursor; the loader owns it and closes it when it is replaced or on
         * reset.
         */
        private Cursor mConversations;
        private MsgConversations localDb;

        public ConversationListLoader(Context context) {
            super(context);
            Logging.logDebug("FragmentMessages.ConversationListLoader.Constructor", "Loader Instantiated");

        }

        @Override
        protected void onStartLoading() {
            Logging.logDebug("FragmentMessages.ConversationListLoader.onStartLoading", "Starting to Load");

            // localDb must be set before forceLoad, because loadInBackground reads it.
            localDb = MsgConversations.getInstance(getContext());

            // Cached rows are delivered immediately, then a fresh load runs only if content
            // changed or nothing is cached yet.
            if (mConversations != null) {
                Logging.logDebug("FragmentMessages.ConversationListLoader.onStartLoading", "Delivering previously loaded data to the client...");
                deliverResult(mConversations);
            }
            if (takeContentChanged() || mConversations == null) {
                forceLoad();
            }
        }

        @Override
        public Cursor loadInBackground() {
            // The row count picks the path: cached rows when any exist, a blocking server fetch
            // when none.
            int existing = localDb.getCount();
            Logging.logDebug("FragmentMessages.ConversationListLoader.loadInBackground", "Loading Cursor! Existing records:"+existing);

            if(existing > 0) {
                // serve cached rows now, refresh from server in the background if older than 30 minutes
                if ((GlobalValues.MSG_CONVERSATIONS_UPDATE_TIME) < (System.currentTimeMillis() - 1800000L)) {
                    // The side refresh's result is discarded; its new data reaches the list
                    // through the forceLoad that updateContactsInBackground runs when it finishes.
                    new AsyncTask() {
                        @Override
                        protected Object doInBackground(Object[] params) {
                            updateFromServer();
                            return null;
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                return localDb.List();
            }else{
                // With an empty table, the first load waits for the network call before listing,
                // so the progress dialog stays up through the fetch.
                updateFromServer();
                return localDb.List();
            }
        }

        @Override
        public void deliverResult(Cursor data) {

            // A result arriving after reset has no receiver, so its cursor is closed here instead
            // of leaking.
            if (isReset()) {
                Logging.logDebug("FragmentMessages.ConversationListLoader.deliverResult","Warning! An async query came in while the Loader was reset!");
                if (data != null) {
                    data.close();
                }
                return;
            }

            // The old cursor is closed only after the new one is delivered, so the adapter never
            // holds a closed cursor; the same cursor delivered twice is not closed.
            Cursor oldConversations = mConversations;
            mConversations = data;

            if (isStarted()) {
                super.deliverResult(data);
            }

            if (oldConversations != null && oldConversations != data && !oldConversations.isClosed()) {
                oldConversations.close();
            }
        }

        @Override
        protected void onStopLoading() {
            // Cancelling an in-flight load routes its cursor to onCanceled, which closes it.
            cancelLoad();
        }

        @Override
        protected void onReset() {
            super.onReset();

            onStopLoading();

            // The loader owns the cursor, so reset closes it; onLoaderReset has already cleared
            // the adapter's reference.
            if (mConversations != null && !mConversations.isClosed()) {
                mConversations.close();
            }

            mConversations = null;
        }

        @Override
        public void onCanceled(Cursor cursor) {
            // A cancelled result was never delivered, so nothing else will close it.
            super.onCanceled(cursor);
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        private  void updateFromServer(){
            // The call runs on whatever thread calls updateFromServer, either the loader's thread
            // or the side AsyncTask.
            String apiResult       = MobileAPI.MessageConversationList(UserPref.getClientId(), UserPref.getClientKey(), UserPref.getLineNo(), UserPref.getRegisteredNo());
            Logging.logDebug("FragmentMessages.ConversationListLoader.updateFromServer.APICall", "Server Response: " + apiResult);
            // A null document means the response could not be parsed, and the table is left
            // unchanged.
            Document respDom            = Utils.getXmlDocument(apiResult);
            if (respDom != null) {
                // Assumes both ResultId and ResultStr elements exist; item(0) is null when a tag
                // is absent.
                String ResultId            = respDom.getElementsByTagName("ResultId").item(0).getTextContent();
                String ResultStr           = respDom.getElementsByTagName("ResultStr").item(0).getTextContent();

                // Only "1" rewrites the table; any other id just logs the id and text and keeps
                // the cached rows.
                switch (ResultId) {
                    case "1":
                        // One refresh at a time clears and refills the shared table.
                        synchronized (localDb) {
                            // Clearing first means a response with no Conversation elements leaves
                            // the table empty.
                            localDb.Clear();
                            NodeList nodeList = respDom.getElementsByTagName("Conversation");
                            for (int i = 0; i < nodeList.getLength(); i++) {
                                Element e = (Element) nodeList.item(i);
                                // Each Conversation contributes its first PhoneNo and LastMsg; a
                                // duplicate phone number is added again as given.
                                localDb.Add(e.getElementsByTagName("PhoneNo").item(0).getTextContent(), e.getElementsByTagName("LastMsg").item(0).getTextContent());
                            }
                        }
                        Logging.logInfo("FragmentMessages.ConversationListLoader.updateFromServer", "Total Conversations:" + localDb.getCount());
                        // Contacts are updated only after a successful rewrite, and that task
                        // stamps the time and reloads when it ends.
                        updateContactsInBackground();
                        break;
                    default:
                        Logging.logDebug("FragmentMessages.ConversationListLoader.updateFromServer", "Invalid result received: " + ResultId + " = " + ResultStr);
                        break;
                }
            }else{
                Logging.logDebug("FragmentMessages.ConversationListLoader.updateFromServer", "Invalid Server Response!");
            }
        }

        public void updateContactsInBackground(){

            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    Logging.logDebug("FragmentMessages.ConversationListLoader.updateContactsInBackground.doInBackground", "Starting to update contacts!");
                    // Runs on the thread pool, so updating contacts does not block the loader's
                    // own background thread.
                    MsgConversations.getInstance(getContext()).updateContacts();
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    Logging.logDebug("FragmentMessages.ConversationListLoader.updateContactsInBackground.onPostExecute", "Contacts Updated!");
                    // The time is stamped only after contacts finish updating, so staleness checks
                    // in onResume and loadInBackground treat the data as stale until then.
                    GlobalValues.MSG_CONVERSATIONS_UPDATE_TIME = System.currentTimeMillis();
                    // Forcing a load re-reads the rewritten table and delivers a new cursor, which
                    // deliverResult swaps in while closing the old one.
                    forceLoad();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }


    }

}
