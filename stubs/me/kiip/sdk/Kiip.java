// Stand-in for the Kiip SDK (an ad and rewards service): there is no Kiip server here. Moments and
// sessions are answered locally, and a poptart's reward is made from the moment that earned it.
package me.kiip.sdk;

import android.content.Context;
import android.util.Log;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Date;
import java.util.UUID;

/**
 * Answers moments and sessions at once, on the caller's thread, and checks only that the app key
 * and secret are not empty, unlike the Kiip SDK, which sends them to Kiip's servers. A saved
 * moment yields a Poptart whose play step calls reward, which builds the quantity, a random
 * transaction id and a SHA-256 signature here rather than receiving them from a server.
 */
public class Kiip
{
    private static final String TAG = "Kiip";

    public interface Callback
    {
        void onFailed( Kiip kiip, Exception exception );

        void onFinished( Kiip kiip, Poptart poptart );
    }

    public interface OnContentListener
    {
        void onContent( Kiip kiip, String id, int quantity, String transactionId, String signature );
    }

    private static Kiip instance;

    private final String appKey;
    private final String appSecret;
    private OnContentListener contentListener;

    private Date birthday;
    private String email;
    private String gender;
    private boolean testMode;

    private Kiip( String appKey, String appSecret )
    {
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    public static Kiip init( Context context, String appKey, String appSecret )
    {
        return new Kiip( appKey, appSecret );
    }

    public static void setInstance( Kiip kiip )
    {
        instance = kiip;
    }

    public static Kiip getInstance()
    {
        return instance;
    }

    public void setOnContentListener( OnContentListener listener )
    {
        contentListener = listener;
    }

    public void saveMoment( String momentId, Callback callback )
    {
        saveMoment( momentId, null, callback );
    }

    public void saveMoment( String momentId, double value, Callback callback )
    {
        saveMoment( momentId, Double.valueOf( value ), callback );
    }

    private void saveMoment( String momentId, Double value, Callback callback )
    {
        if (momentId == null || momentId.isEmpty())
        {
            callback.onFailed( this, new IllegalArgumentException( "moment id is empty" ) );
        }
        else if (answer( callback ))
        {
            callback.onFinished( this, new Poptart( this, momentId, value ) );
        }
    }

    public void startSession( Callback callback )
    {
        if (answer( callback )) callback.onFinished( this, null );
    }

    public void endSession( Callback callback )
    {
        if (answer( callback )) callback.onFinished( this, null );
    }

    /** Fails the callback, and returns false, when the app is not identified. */
    private boolean answer( Callback callback )
    {
        if (appKey == null || appKey.isEmpty() || appSecret == null || appSecret.isEmpty())
        {
            callback.onFailed( this, new IllegalStateException( "app key or secret is empty" ) );
            return false;
        }
        return true;
    }

    /** The reward for a moment: one unit, or its value rounded; signed with the app secret. */
    void reward( String momentId, Double value )
    {
        if (contentListener == null) return;
        int quantity = value == null ? 1 : (int) Math.round( value );
        String transactionId = UUID.randomUUID().toString();
        String signature;
        try
        {
            byte[] digest = MessageDigest.getInstance( "SHA-256" ).digest(
                    (appSecret + momentId + quantity + transactionId).getBytes( StandardCharsets.UTF_8 ) );
            signature = String.format( "%064x", new BigInteger( 1, digest ) );
        }
        catch (Exception e)
        {
            throw new IllegalStateException( e );
        }
        contentListener.onContent( this, momentId, quantity, transactionId, signature );
    }

    public void setBirthday( Date birthday )
    {
        this.birthday = birthday;
        Log.d( TAG, "birthday " + birthday );
    }

    public void setEmail( String email )
    {
        this.email = email;
        Log.d( TAG, "email " + email );
    }

    public void setGender( String gender )
    {
        this.gender = gender;
        Log.d( TAG, "gender " + gender );
    }

    public void setTestMode( boolean testMode )
    {
        this.testMode = testMode;
        Log.d( TAG, "test mode " + testMode );
    }

    public Date getBirthday()
    {
        return birthday;
    }

    public String getEmail()
    {
        return email;
    }

    public String getGender()
    {
        return gender;
    }

    public boolean getTestMode()
    {
        return testMode;
    }
}
