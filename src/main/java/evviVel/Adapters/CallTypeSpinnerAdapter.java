/*
 * Feeds a spinner with the three call types, each row showing an icon and a title. The items are
 * added once, in a fixed order, so positions 0 to 2 are always local access, VoIP and callback.
 * findItemPositionById maps a stored type id back to one of those positions. The closed spinner
 * and its drop-down both build rows through getRow, which reuses convertView when one is given.
 */
package evviVel.Adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ca.pelvoria.R;

import evviVel.Preferences.Lang;
import evviVel.Preferences.UserPref;

/**
 * The call types offered in the toolbar spinner and on Call Options: 1 local access, 2 VoIP,
 * 3 callback, each with its title and icon.
 */
public class CallTypeSpinnerAdapter extends ArrayAdapter<CallTypeSpinnerAdapter.CallTypeItem>
{
    /**
     * Taken from the constructor's context once, so rows are inflated without looking the inflater
     * up each time.
     */
    private final LayoutInflater inflater;

    public CallTypeSpinnerAdapter(Context context)
    {
        super(context, R.layout.spinner_row_call_type);
        inflater = LayoutInflater.from(context);

        add(new CallTypeItem(UserPref.CALL_TYPE_LOCALACCESS, Lang.CALLTYPE_LOCALACCESS, R.drawable.ic_call_type_local_access_36));
        add(new CallTypeItem(UserPref.CALL_TYPE_VOIP, Lang.CALLTYPE_VOIP, R.drawable.ic_call_type_internet_36));
        add(new CallTypeItem(UserPref.CALL_TYPE_CALLBACK, Lang.CALLTYPE_CALLBACK, R.drawable.ic_call_type_call_back_36));
    }

    /**
     * Position of the call type with this id, or -1 when there is none (the spinner then keeps
     * its selection).
     */
    public int findItemPositionById(int typeId)
    {
        // Linear scan over the three items. For example, the CALL_TYPE_VOIP id returns 1, and an
        // id that matches none of the three returns -1, which callers must check before selecting.
        for (int i = 0; i < getCount(); i++)
        {
            if (getItem(i).getTypeId() == typeId)
                return i;
        }
        return -1;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent)
    {
        return getRow(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent)
    {
        return getRow(position, convertView, parent);
    }

    private View getRow(int position, View convertView, ViewGroup parent)
    {
        // Both view kinds inflate spinner_row_call_type, so a recycled row always has imgCallType
        // and txtCallType to look up directly.
        View row = (convertView != null) ? convertView : inflater.inflate(R.layout.spinner_row_call_type, parent, false);
        CallTypeItem item = getItem(position);

        ((ImageView) row.findViewById(R.id.imgCallType)).setImageResource(item.iconRes);
        ((TextView) row.findViewById(R.id.txtCallType)).setText(item.getTitle());
        return row;
    }

    /**
     * Immutable holder pairing a call type id with its display title and drawable resource.
     */
    public static class CallTypeItem
    {
        private final int typeId;
        private final String title;
        private final int iconRes;

        CallTypeItem(int typeId, String title, int iconRes)
        {
            this.typeId = typeId;
            this.title = title;
            this.iconRes = iconRes;
        }

        public String getTitle()
        {
            return title;
        }

        public int getTypeId()
        {
            return typeId;
        }

        /**
         * Returns the title, so any code that shows the item as plain text, such as ArrayAdapter
         * filtering, sees the call type's name.
         */
        @Override
        public String toString()
        {
            return title;
        }
    }
}
