/*
 * Loads the billing country names from resources the first time they are asked for and keeps them
 * in one shared instance for the process.
 */
package evviVel.Adapters;

import ca.pelvoria.R;

import evviVel.Preferences.App;

/**
 * The billing countries offered by Add Funds, from the billing_countries string array. The names
 * are the ones saved as the client's billing country.
 */
public class CountryList
{
    private static CountryList _instance;

    public String[] List;

    private CountryList()
    {
        List = App.context.getResources().getStringArray(R.array.billing_countries);
    }

    public static CountryList getInstace()
    {
        // App.context must be set before the first call, because the constructor reads resources
        // through it.
        if (_instance == null)
            _instance = new CountryList();
        return _instance;
    }
}
