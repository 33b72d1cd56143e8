/*
 * Lists the line's recent calls from the local SqlDb table and tops them up from the server.
 * onCreateView binds the stored rows at once. Each onResume runs updateFromServer, which fetches
 * CDRs after the last stored id, adds them, saves the new highest id in UserPref and swaps a fresh
 * cursor into the adapter. A tap opens the dialer with that row's number. The adapter owns its
 * cursor, which is always replaced or closed.
 */
package ca.pelvoria.Activities;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import ca.pelvoria.R;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import evviVel.Controllers.FireBase_Analytics;
import evviVel.Controllers.MobileAPI;
import evviVel.Controllers.PageManager;
import evviVel.Controllers.SqlDb;
import evviVel.Preferences.Lang;
import evviVel.Preferences.UiColors;
import evviVel.Preferences.UserPref;
import evviVel.Utilities.Logging;
import evviVel.Utilities.Utils;

/**
 * The line's recent calls, opened by the dialer's call-log button. New CDRs are fetched from the
 * server after the last CDR id seen and kept in SqlDb; a tap opens the dialer with the number.
 */
public class FragmentRecentCalls extends Fragment implements AdapterView.OnItemClickListener {

    private ListView lvRecentCalls;
    private SimpleCursorAdapter callsAdapter;
    private SqlDb sqlDb;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.frag_recent_calls, container, false);
        PageManager.setTitle(Lang.RECENT_HEADING);

        LinearLayout llBackground = view.findViewById(R.id.ll_Background);
        llBackground.setBackgroundColor(UiColors.getColor(UiColors.CANVAS));

        sqlDb = SqlDb.getInstance(getContext());

        // The stored calls are shown at once; the server's new ones follow in onResume
        lvRecentCalls = view.findViewById(R.id.lvRecentCalls);
        // The column names here must match those the SqlDb list cursor returns; onItemClick also
        // reads PhoneNo by name.
        callsAdapter = new SimpleCursorAdapter(getContext(), R.layout.list_row_recent_call, sqlDb.recentCalls.List(),
                new String[]{"PhoneNo", "CallDate", "Duration", "Cost"},
                new int[]{R.id.txtRecentPhoneNo, R.id.txtRecentCallDate, R.id.txtRecentDuration, R.id.txtRecentCost}, 0);
        lvRecentCalls.setAdapter(callsAdapter);
        lvRecentCalls.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        FireBase_Analytics.setScreen(getActivity(), "Recent Calls", getClass().getSimpleName());
        updateFromServer();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the list's cursor
        callsAdapter.changeCursor(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor cursor = callsAdapter.getCursor();
        cursor.moveToPosition(position);
        // Read by column name, so the tap doesn't depend on the cursor's column order.
        String phoneNo = cursor.getString(cursor.getColumnIndex("PhoneNo"));
        Logging.logDebug("FragmentRecentCalls.onItemClick", "Clicked to dial: " + phoneNo);

        Bundle bundle = new Bundle();
        // The dialer reads the number from the NumberToDial key.
        bundle.putString("NumberToDial", phoneNo);
        PageManager.setPage(PageManager.PAGE.DIALER, bundle, false);
    }

    /**
     * Adds the CDRs newer than UserPref.getLastCdrId() to SqlDb, then reloads the list.
     */
    private void updateFromServer() {

        new AsyncTask<Void, Void, Cursor>() {

            @Override
            protected Cursor doInBackground(Void... params) {
                try {
                    String lastCdrId = UserPref.getLastCdrId();
                    String response = MobileAPI.CdrList(UserPref.getClientId(), UserPref.getClientKey(), UserPref.getLineNo(),
                            UserPref.getRegisteredNo(), lastCdrId);
                    Logging.logDebug("FragmentRecentCalls.updateFromServer", "Server Response: " + response);
                    Document doc = Utils.getXmlDocument(response);

                    if (doc != null) {
                        // No CDR seen yet: rows left from another line are dropped
                        if (lastCdrId.equals("0"))
                            sqlDb.recentCalls.Clear();

                        // Example: with lastCdrId 120 and CDRs 121, 125 and 123, all three are
                        // stored and 125 is saved. The next fetch then starts after 125, whatever
                        // order the server lists them in.
                        long maxId = Long.parseLong(lastCdrId);
                        NodeList cdrs = doc.getElementsByTagName("Cdr");
                        for (int i = 0; i < cdrs.getLength(); i++) {
                            Element e = (Element) cdrs.item(i);
                            long cdrId = Long.parseLong(e.getElementsByTagName("CdrId").item(0).getTextContent());
                            sqlDb.recentCalls.Add(cdrId,
                                    e.getElementsByTagName("PhoneNo").item(0).getTextContent(),
                                    e.getElementsByTagName("CallDate").item(0).getTextContent(),
                                    e.getElementsByTagName("Duration").item(0).getTextContent(),
                                    e.getElementsByTagName("Cost").item(0).getTextContent());
                            maxId = Math.max(maxId, cdrId);
                        }
                        // Saved only after the whole loop. If a CDR fails to parse, the exception
                        // skips this line, so the next resume asks again from the old id, while
                        // rows already added stay in SqlDb.
                        UserPref.setLastCdrId(String.valueOf(maxId));
                    }
                } catch (Exception ex) {
                    Logging.logError("FragmentRecentCalls.updateFromServer", ex);
                }
                // The list is requeried even when the fetch failed, so the stored rows still show.
                return sqlDb.recentCalls.List();
            }

            @Override
            protected void onPostExecute(Cursor calls) {
                // The view may be gone by now
                if (isAdded() && getView() != null)
                    callsAdapter.changeCursor(calls);
                else
                    calls.close();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
