package com.galbetra.androidengine;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Google sign-in for the engine (handleCommand 286-288). Every outcome of Login reaches the engine
 * as NATIVE_COMMAND_GOOGLESIGNIN (285) through JavaCallbacks.GoogleSignInResult: the status
 * (CommonStatusCodes.SUCCESS = 0, else the ApiException status code, e.g. 12501 for a cancelled
 * sign-in) and, on success, the strings {id, id token, email, display name} (each may be null).
 */
public class CitrusGoogleSignIn
{
	private static final String TAG = "CitrusGoogleSignIn";

	/** Request code of the sign-in screen; the activity's onActivityResult hands it back here. */
	public static final int RC_SIGN_IN = 285;

	private static CitrusAndroidActivity mActivity = null;
	private static GoogleSignInClient mClient = null;

	/**
	 * Makes the sign-in client. clientId is the server's (web) OAuth client id; when it is given
	 * the account carries an id token for it. Returns 1 when the client is ready, else 0.
	 */
	public static int Start(CitrusAndroidActivity activity, String clientId)
	{
		try
		{
			GoogleSignInOptions.Builder b = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail();
			if (clientId != null && clientId.length() > 0)
				b.requestIdToken(clientId);
			mClient = GoogleSignIn.getClient(activity, b.build());
			mActivity = activity;
			return 1;
		}
		catch (Exception e)
		{
			Log.v(TAG, "Start failed: " + e);
			mClient = null;
			return 0;
		}
	}

	/**
	 * Tries a silent sign-in first; when that fails the sign-in screen is shown and its answer
	 * comes back through onActivityResult. Returns 1 when started, 0 without Start.
	 */
	public static int Login()
	{
		final GoogleSignInClient client = mClient;
		if (client == null)
			return 0;
		try
		{
			client.silentSignIn().addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
				@Override
				public void onComplete(Task<GoogleSignInAccount> task)
				{
					if (task.isSuccessful())
					{
						sendAccount(task.getResult());
						return;
					}
					Log.v(TAG, "silent sign-in failed: " + task.getException());
					try
					{
						mActivity.startActivityForResult(client.getSignInIntent(), RC_SIGN_IN);
					}
					catch (Exception e)
					{
						Log.v(TAG, "sign-in screen failed: " + e);
						sendFailure(CommonStatusCodes.DEVELOPER_ERROR);
					}
				}
			});
			return 1;
		}
		catch (Exception e)
		{
			Log.v(TAG, "Login failed: " + e);
			return 0;
		}
	}

	/**
	 * Signs out (the account kept on the device is forgotten). Returns 1 when started, 0 without
	 * Start. Nothing is sent to the engine.
	 */
	public static int Logout()
	{
		GoogleSignInClient client = mClient;
		if (client == null)
			return 0;
		try
		{
			client.signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
				@Override
				public void onComplete(Task<Void> task)
				{
					Log.v(TAG, "signed out: " + (task.isSuccessful() ? "ok" : String.valueOf(task.getException())));
				}
			});
			return 1;
		}
		catch (Exception e)
		{
			Log.v(TAG, "Logout failed: " + e);
			return 0;
		}
	}

	/**
	 * The sign-in screen's answer (request code RC_SIGN_IN), whatever its resultCode: a
	 * cancelled or failed sign-in carries its status in data.
	 */
	public static void onActivityResult(int resultCode, Intent data)
	{
		Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
		try
		{
			sendAccount(task.getResult(ApiException.class));
		}
		catch (ApiException e)
		{
			Log.v(TAG, "sign-in failed, resultCode " + resultCode + ": " + e);
			sendFailure(e.getStatusCode());
		}
	}

	private static void sendAccount(GoogleSignInAccount account)
	{
		Log.v(TAG, "signed in: " + account.getEmail());
		JavaCallbacks.GoogleSignInResult(CommonStatusCodes.SUCCESS, new String[] {
				account.getId(), account.getIdToken(), account.getEmail(), account.getDisplayName() });
	}

	private static void sendFailure(int status)
	{
		JavaCallbacks.GoogleSignInResult(status, null);
	}
}
