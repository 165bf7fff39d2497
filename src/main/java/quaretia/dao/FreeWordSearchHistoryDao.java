/*
 * Keeps free-word search history as two parallel comma-separated strings in the default shared
 * preferences: ids under "androidId" and addresses under "address". updateAddressHistory appends
 * to both strings, getAddressHistory splits them back into a two-row array, and
 * deleteSearchHistoryPreferences removes both keys.
 */
package quaretia.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.regex.Pattern;

import quaretia.entities.FreeWordSearchHistory;

public class FreeWordSearchHistoryDao {

    public FreeWordSearchHistory getAddressHistory(Context arg) {

        FreeWordSearchHistory freeWordSearchHistory = new FreeWordSearchHistory();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(arg);
        String addressId;
        String address;

        if (settings != null) {

            // Only when both keys exist is the history filled; otherwise an empty history object
            // is returned.
            if (settings.contains("androidId") && settings.contains("address")) {
                addressId = settings.getString("androidId", "");
                address = settings.getString("address", "");

                String splitAddressIds[] = dataSplitWithComma(addressId);
                String splitAddress[] = dataSplitWithComma(address);
                // Row 0 holds ids and row 1 addresses; entries match up by position only if both
                // strings were always appended together.
                String[][] values = new String[][] { splitAddressIds, splitAddress };

                freeWordSearchHistory.setAddressArrays(values);
            } else {
                // 何もしない
            }
        }
        return freeWordSearchHistory;
    }

    /**
     * Splits on commas outside double quotes: the lookahead needs an even number of quotes between
     * the comma and the end. Each piece is trimmed, a leading and a trailing quote are dropped,
     * and doubled quotes become single, so a,"b,c",d gives a, b,c and d. Limit -1 keeps trailing
     * empty pieces.
     */
    private String[] dataSplitWithComma(String data) {
        String ret[] = null;
        try {
            String regex = ",(?=(([^\"]*\"){2})*[^\"]*$)";
            ret = Pattern.compile(regex).split(data, -1);

            for (int i = 0, len = ret.length; i < len; i++) {
                ret[i] = ret[i].trim();
                ret[i] = Pattern.compile("^\"|\"$").matcher(ret[i]).replaceAll("");
                ret[i] = Pattern.compile("\"\"").matcher(ret[i]).replaceAll("\"");
            }
        } catch (Exception exoception) {
            exoception.printStackTrace();
        }
        return ret;
    }

    public void updateAddressHistory(final Context context,
            FreeWordSearchHistory freeWordSearchHistory) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        String addressId = freeWordSearchHistory.getAndroidId();
        String address = freeWordSearchHistory.getAddress();
        String tempAddressIds;
        String tempAddress;
        // A null id clears the whole history.
        if (addressId == null) {
            editor.remove("androidId");
            editor.remove("address");
        } else {
            tempAddressIds = settings.getString("androidId", "");
            tempAddress = settings.getString("address", "");
            // If either stored string is empty, both are replaced by the new values. Otherwise a
            // comma and the new value are appended to each: "1,2" plus 3 gives "1,2,3".
            if (tempAddressIds.length() == 0 || tempAddress.length() == 0) {
                editor.putString("androidId", addressId);
                editor.putString("address", address);
            } else {
                tempAddressIds +=  "," + addressId;
                tempAddress +=  "," + address;
                editor.putString("androidId", tempAddressIds);
                editor.putString("address", tempAddress);
            }
        }
        editor.commit();
    }

    public void deleteSearchHistoryPreferences(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("androidId");
        editor.remove("address");
        editor.commit();
    }

}
