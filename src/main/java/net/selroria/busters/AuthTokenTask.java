/*
 * Fetches a Google OAuth token in the background and sends it, or a fixed error string on any
 * exception, to Unity's GlobalScriptManager via onPlatformAuthToken.
 */
package net.selroria.busters;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.unity3d.player.UnityPlayer;

public class AuthTokenTask extends AsyncTask <String, Void, Void>
{

    Context context;

    public AuthTokenTask (Context context)
    {
        this.context = context;
    }

    @Override
    protected Void doInBackground(String... params)
    {

        String oAuthToken = null;
        try
        {
            // params[0] is the account name and params[1] the scope; missing either throws and
            // takes the error path.
            oAuthToken = GoogleAuthUtil.getToken (context, params [0], params [1]);
            UnityPlayer.UnitySendMessage("GlobalScriptManager", "onPlatformAuthToken", oAuthToken);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            UnityPlayer.UnitySendMessage("GlobalScriptManager", "onPlatformAuthToken", "error getting token");

        }

        return null;

    }


}
