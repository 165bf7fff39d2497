/*
 * Builds and sends a one-shot GET request that logs a page view, all inside the constructor. It
 * hashes the device ID to hex and combines it with the current time, the app version and, when
 * present, the value from LoginStatus into query parameters. It then hands the URL to
 * APIBase.doAPI with no holder. Nothing reads the response, since onResponse is empty and no
 * holder receives apiBaseDidLoad.
 */
package jp.dradelio.kateneshufooappli.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Locale;

import jp.dradelio.kateneshufooappli.dao.DeviceIDDao;
import quaretia.util.Logger;

import quaretia.logic.LoginStatus;

/**
 * アプリケーションログAPI
 */
public class APIAccess extends APIBase
{

    private URL mUrl;

    public APIAccess(Context context, String page)
    {
        String deviceId = "";
        try
        {
            // If MD5 is unavailable, deviceId stays empty, so id below is only the millisecond
            // timestamp and suid is only the fixed prefix.
            MessageDigest digest = MessageDigest.getInstance("MD5");

            byte[] id = new DeviceIDDao().getDeviceId(context).getBytes();
            digest.update(id);

            byte[] md5 = digest.digest();
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < md5.length; i++)
            {
                // Masking with 0xff maps a negative byte into 0–255, and the loop left-pads to two
                // digits: byte -6 gives 250, "fa", and byte 10 gives "a", padded to "0a". The
                // 16-byte digest therefore always yields 32 hex characters.
                int value = (int) md5[i] & 0xff;
                String num = Integer.toHexString(value);
                while (num.length() < 2)
                {
                    num = "0" + num;
                }
                buffer.append(num);
            }
            deviceId = buffer.toString();
        } catch (NoSuchAlgorithmException e) {
        }

        // Appending the current epoch milliseconds to the hash gives each log call its own id
        // value.
        String id = String.format(Locale.JAPAN, "%s%d", deviceId, Calendar.getInstance().getTimeInMillis());
        String suid = String.format("%s%s", "katene00oa000", deviceId);

        StringBuilder builder = new StringBuilder();

        builder.append("idpost_andapp_ver");

        String version = "";
        try
        {
            // If the package lookup fails the version stays empty and the widget value becomes
            // "idpost_andapp_ver_katene"; a version of "1.2" instead gives
            // "idpost_andapp_ver1.2_katene".
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        builder.append(version);

        builder.append("_katene");

        String requestUrl;

        String coid = LoginStatus.getInstance().getTlsc(context);
        // The coid parameter is added only when LoginStatus returns a non-empty value; null or ""
        // selects the shorter URL.
        if(TextUtils.isEmpty(coid))
        {
            requestUrl = String.format("https://act.quaretia.net/log/s.gif?id=%s&page=%s&allianceId=katene&widgetId=%s&suid=%s", id, page, builder.toString(), suid);
        }
        else
        {
            requestUrl = String.format("https://act.quaretia.net/log/s.gif?id=%s&page=%s&allianceId=katene&widgetId=%s&suid=%s&coid=%s", id, page, builder.toString(), suid, coid);
        }

        try
        {
            Logger.debug("send Application Log : " + requestUrl);

            mUrl = new URL(requestUrl);
            this.doAPI(null, mUrl.toString());
        } catch (MalformedURLException e) {
        }
    }

    @Override
    protected void onResponse(Exception exception, String result) {}
}
