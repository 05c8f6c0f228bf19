package com.callavio.hotelclient.social.mstwitter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.callavio.hotelinpocket_megapolis.R;

import java.io.File;
import java.lang.ref.WeakReference;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Posts a tweet (text, optional picture) through twitter4j, signing the user in first when no
 * token is stored. Sign-in is OAuth 1.0a: the authorization page opens in MSTwitterAuthActivity,
 * started for result from the calling activity, which must pass its results to
 * onCallingActivityResult. The token and screen name are kept in own SharedPreferences.
 * Network work runs off the UI thread; the receiver gets, on the UI thread:
 * 1 authorizing, 2 authorized (token and screen name already saved), 3 sending, 4 success,
 * 5 failed (with the reason).
 * A tweet in progress is kept process-wide, so a helper rebuilt with its activity (rotation)
 * reports it and receives its events.
 */
public class MSTwitter {

	public interface MSTwitterResultReceiver {
		void onReceive(int tweetLifeCycleEvent, String tweetMessage);
	}

	public static final int EVENT_AUTHORIZING = 1;
	public static final int EVENT_AUTHORIZED = 2;
	public static final int EVENT_SENDING = 3;
	public static final int EVENT_SUCCESS = 4;
	public static final int EVENT_FAILED = 5;

	/** Request code of the authorization page; other results are not ours. */
	private static final int REQUEST_AUTHORIZE = 7417;
	/** Where the authorization page sends the user back; MSTwitterAuthActivity stops there. */
	static final String CALLBACK_URL = "callavio-mstwitter://authorized";

	private static final String PREFS_NAME = "MSTwitter";
	private static final String KEY_TOKEN = "token";
	private static final String KEY_TOKEN_SECRET = "token_secret";
	private static final String KEY_SCREEN_NAME = "screen_name";

	// --- process-wide state of the tweet in progress; touched on the UI thread only ---
	private static WeakReference<MSTwitter> sLatest = new WeakReference<MSTwitter>(null);
	private static boolean sDoingTweet;
	private static String sText, sImagePath;
	private static RequestToken sRequestToken;

	private final Activity mActivity;
	private final Context mAppContext;
	private final String mConsumerKey, mConsumerSecret;
	private final MSTwitterResultReceiver mReceiver;

	/**
	 * The newest helper receives the events of the tweet in progress.
	 */
	public MSTwitter(Activity callingActivity, String consumerKey, String consumerSecret,
			MSTwitterResultReceiver receiver) {
		mActivity = callingActivity;
		mAppContext = callingActivity.getApplicationContext();
		mConsumerKey = consumerKey;
		mConsumerSecret = consumerSecret;
		mReceiver = receiver;
		sLatest = new WeakReference<MSTwitter>(this);
	}

	public static boolean authorized(Context context) {
		SharedPreferences prefs = prefs(context);
		return !TextUtils.isEmpty(prefs.getString(KEY_TOKEN, null))
				&& !TextUtils.isEmpty(prefs.getString(KEY_TOKEN_SECRET, null));
	}

	/** Screen name without "@", or null when not signed in. */
	public static String getScreenName(Context context) {
		return prefs(context).getString(KEY_SCREEN_NAME, null);
	}

	public static void logout(Context context) {
		prefs(context).edit().clear().commit();
	}

	/** True from startTweet until success or failure has been delivered. */
	public boolean isDoingATweet() {
		return sDoingTweet;
	}

	/**
	 * Sends the tweet, after signing in if needed. imagePath may be null. Ignored while another
	 * tweet is in progress.
	 */
	public void startTweet(String text, String imagePath) {
		if (sDoingTweet) {
			return;
		}
		sDoingTweet = true;
		sText = text;
		sImagePath = imagePath;
		sLatest = new WeakReference<MSTwitter>(this);

		if (authorized(mAppContext)) {
			SharedPreferences prefs = prefs(mAppContext);
			final AccessToken token = new AccessToken(prefs.getString(KEY_TOKEN, null),
					prefs.getString(KEY_TOKEN_SECRET, null));
			runInBackground(new Runnable() {
				@Override
				public void run() {
					sendTweet(token, text, imagePath);
				}
			});
			return;
		}

		deliver(EVENT_AUTHORIZING, null);
		runInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					final RequestToken requestToken = newTwitter().getOAuthRequestToken(CALLBACK_URL);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showAuthorizationPage(requestToken);
						}
					});
				} catch (Exception e) {
					fail(e);
				}
			}
		});
	}

	/**
	 * Takes the result of the authorization page; results of other requests are ignored.
	 */
	public void onCallingActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_AUTHORIZE || !sDoingTweet) {
			return;
		}
		final RequestToken requestToken = sRequestToken;
		sRequestToken = null;
		final String verifier = (data != null) ? data.getStringExtra(MSTwitterAuthActivity.EXTRA_VERIFIER) : null;
		if (resultCode != Activity.RESULT_OK || requestToken == null || TextUtils.isEmpty(verifier)) {
			deliver(EVENT_FAILED, mAppContext.getString(R.string.mstwitter_auth_cancelled));
			return;
		}
		final String text = sText, imagePath = sImagePath;
		runInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					AccessToken token = newTwitter().getOAuthAccessToken(requestToken, verifier);
					prefs(mAppContext).edit()
							.putString(KEY_TOKEN, token.getToken())
							.putString(KEY_TOKEN_SECRET, token.getTokenSecret())
							.putString(KEY_SCREEN_NAME, token.getScreenName())
							.commit();
					deliver(EVENT_AUTHORIZED, null);
					sendTweet(token, text, imagePath);
				} catch (Exception e) {
					fail(e);
				}
			}
		});
	}

	/** Opens the page from the newest calling activity; fails if that one is gone. */
	private void showAuthorizationPage(RequestToken requestToken) {
		MSTwitter latest = sLatest.get();
		if (latest == null || latest.mActivity.isFinishing()) {
			deliver(EVENT_FAILED, mAppContext.getString(R.string.mstwitter_auth_cancelled));
			return;
		}
		sRequestToken = requestToken;
		latest.mActivity.startActivityForResult(
				new Intent(latest.mActivity, MSTwitterAuthActivity.class)
						.putExtra(MSTwitterAuthActivity.EXTRA_AUTH_URL, requestToken.getAuthorizationURL()),
				REQUEST_AUTHORIZE);
	}

	/** Runs in the background. */
	private void sendTweet(AccessToken token, String text, String imagePath) {
		deliver(EVENT_SENDING, null);
		try {
			Twitter twitter = newTwitter();
			twitter.setOAuthAccessToken(token);
			StatusUpdate update = new StatusUpdate(text);
			if (imagePath != null) {
				update.setMedia(new File(imagePath));
			}
			twitter.updateStatus(update);
			deliver(EVENT_SUCCESS, null);
		} catch (Exception e) {
			fail(e);
		}
	}

	/** A fresh client each time: twitter4j keeps the last token in it. */
	private Twitter newTwitter() {
		Twitter twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer(mConsumerKey, mConsumerSecret);
		return twitter;
	}

	private void fail(Exception e) {
		String reason = null;
		if (e instanceof TwitterException) {
			TwitterException te = (TwitterException) e;
			if (!TextUtils.isEmpty(te.getErrorMessage())) {
				reason = te.getErrorMessage();
			} else if (te.isCausedByNetworkIssue()) {
				reason = mAppContext.getString(R.string.mstwitter_network_error);
			} else if (te.getStatusCode() > 0) {
				reason = mAppContext.getString(R.string.mstwitter_server_error, te.getStatusCode());
			}
		}
		if (reason == null) {
			// first line only: twitter4j appends diagnosis lines
			reason = String.valueOf(e.getMessage()).split("\n")[0];
		}
		deliver(EVENT_FAILED, reason);
	}

	/**
	 * Posts the event to the UI thread, to the newest helper's receiver; success and failure end
	 * the tweet first.
	 */
	private static void deliver(final int event, final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (event == EVENT_SUCCESS || event == EVENT_FAILED) {
					sDoingTweet = false;
					sText = sImagePath = null;
				}
				MSTwitter latest = sLatest.get();
				if (latest != null) {
					latest.mReceiver.onReceive(event, message);
				}
			}
		});
	}

	private static void runOnUiThread(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	private static void runInBackground(Runnable runnable) {
		Thread thread = new Thread(runnable, "MSTwitter");
		thread.setDaemon(true);
		thread.start();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
