/*
 * Turns an incoming link into an in-app action. detectType sorts a Uri into a push link (0), one
 * of the app's two custom schemes (1), a mailto link (2), or -1 for anything else. process then
 * parses push links by path and custom-scheme links by host and query into a command plus
 * key/value pairs, and dispatch opens the matching story, user, file, search or channel screen.
 * Each lookup failure is thrown as one of the nested exception types, and process turns it into a
 * toast. open is the static entry point: it sends push and custom-scheme links back through the
 * system as a VIEW intent and handles mailto links in place.
 */
package com.quanovo.btchub.fileviewer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.database.QueryOptions;
import com.quanovo.btchub.common.files.FileOpener;
import com.quanovo.btchub.common.models.HubTab;
import com.quanovo.btchub.common.models.SchemeProcessorParams;
import com.quanovo.btchub.common.models.files.HubFile;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.utils.DeviceUtils;
import com.quanovo.btchub.mainactivity.MainActivityLauncher;
import com.quanovo.btchub.people.UserActivity;
import com.quanovo.btchub.search.SearchActivity;
import com.quanovo.btchub.share.ShareIntents;
import com.quanovo.btchub.story.StoryOpener;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SchemeProcessor
{
	private Uri mUri;
	private Context mContext;
	/**
	 * -1 means the link has not been classified yet, and process then calls detectType itself.
	 */
	private int urlType = -1;

	/**
	 * type is either a value already returned by detectType, or -1 to have process detect it.
	 */
	public SchemeProcessor(Context aContext, Uri aUri, int type)
	{
		mUri = aUri;
		mContext = aContext;
		this.urlType = type;
	}

	public static int detectType(Context aContext, Uri uri)
	{
		int result = -1;
		if (uri != null)
		{
			String scheme = uri.getScheme();
			if (scheme != null)
			{
				Context ctx = App.getContext();

				if (isPushLink(ctx, scheme, uri))
				{
					result = 0;
				}
				else if (isHubScheme(ctx, scheme))
				{
					result = 1;

				}
				else if (uri.toString().startsWith("mailto:"))
				{
					result = 2;
				}
			}
		}

		return result;
	}

	private static boolean isPushLink(Context aContext, String scheme, Uri uri)
	{
		// The scheme and the host are compared ignoring case, but the host must match in full, so
		// a subdomain or any other host falls through to the later checks.
		if ((scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) && "push.hub.example".equalsIgnoreCase(uri.getHost()))
		{
			return true;
		}
		return false;
	}

	private static boolean isHubScheme(Context aContext, String scheme)
	{
		return (scheme.equalsIgnoreCase("bigtincanhub") || scheme.equalsIgnoreCase("btcdashboard"));
	}


	/**
	 * Parses the command from the host and the key/value pairs from the query.
	 * The at-mark is masked while the URI is parsed and restored in the values.
	 *
	 * @param uri
	 * @return parsed command and params
	 */
	private SchemeProcessorParams parseQueryParams(Uri uri)
	{
		final String MARK_AT_REPLACEMENT = "xxxabcdefgxxx";
		uri = Uri.parse(uri.toString().replace("@", MARK_AT_REPLACEMENT));
		String command = uri.getHost();
		String value = null;
		if (uri.getQuery() != null)
		{
			Set<String> keys = uri.getQueryParameterNames();
			ArrayList<Pair<String, String>> pairs = new ArrayList(keys.size());
			for (String key : keys)
			{
				value = uri.getQueryParameter(key).replace(MARK_AT_REPLACEMENT, "@");

				pairs.add(new Pair<String, String>(key, value));
			}
			return new SchemeProcessorParams(command, pairs);
		}
		else
		{
			// Short form with no query: the host is split on '=', so story=12 gives command story
			// and value 12 under a null key. Only the text between the first and second '=' is
			// kept. A bare host or a null host gives a null value, which dispatch later rejects.
			// Only the value has '@' restored, not the command.
			String[] splittedQuery = command == null ? new String[] { null } : command.split("=");
			if (splittedQuery.length > 1)
			{
				splittedQuery[1] = splittedQuery[1].replace(MARK_AT_REPLACEMENT, "@");
			}
			value = splittedQuery.length > 1 ? splittedQuery[1] : null;
			String key = null;
			command = splittedQuery[0];

			ArrayList<Pair<String, String>> pairs = new ArrayList(1);
			pairs.add(new Pair<String, String>(key, value));
			return new SchemeProcessorParams(command, pairs);
		}
	}

	/**
	 * Reads the command and value of a push link, normally from the first two path segments, e.g.
	 * /story/12 gives story and 12. A landing path with a further segment is rewritten from its s,
	 * u or f parameter into story, user or file. The value is everything after '?s=' (or '?u=',
	 * '?f='), so any later parameters stay part of it.
	 */
	private SchemeProcessorParams parsePathParams(Uri uri)
	{
		String value = null;
		String command = null;

		List<String> paths = uri.getPathSegments();

		if (paths.size() > 1 && paths.get(0).equals("landing"))
		{
			String landingURI = uri.toString();
			if (landingURI.contains("?s="))
			{
				paths = new ArrayList<String>();
				paths.add(0, "story");
				paths.add(1, landingURI.substring(landingURI.indexOf("?s") + 3));
			}
			else if (landingURI.contains("?u="))
			{
				paths = new ArrayList<String>();
				paths.add(0, "user");
				paths.add(1, landingURI.substring(landingURI.indexOf("?u") + 3));
			}
			else if (landingURI.contains("?f="))
			{
				paths = new ArrayList<String>();
				paths.add(0, "file");
				paths.add(1, landingURI.substring(landingURI.indexOf("?f") + 3));
			}

		}

		try
		{
			String[] query;
			if (paths.size() > 1)
			{
				command = paths.get(0);
				value = paths.get(1);
			}
			else
			{
				// With fewer than two segments, the value is the text between the first and second
				// '=', and the command is the text between '?' and the first '=', e.g. /?story=12
				// gives story and 12. With no '=' the array index fails, the exception is logged,
				// and both stay null, which dispatch turns into NotHubURLException.
				query = uri.toString().split("=");
				value = query[1];
				command = uri.toString().substring(uri.toString().indexOf("?") + 1, uri.toString().indexOf("="));
			}
		}
		catch (Exception e)
		{
			Crashlytics.logException(e);
			e.printStackTrace();
		}

		ArrayList<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
		pairs.add(new Pair<String, String>(null, value));
		return (new SchemeProcessorParams(command, pairs));

	}


	/**
	 * Each not-found exception from dispatch becomes a toast naming the missing kind of entity,
	 * with the story and channel labels taken from the configured custom names. A type other than
	 * 0, 1 or 2 does nothing.
	 */
	public void process()
	{
		if (urlType == -1) {
			urlType = detectType(mContext, mUri);
		}

		try {
			switch (this.urlType) {
				case 0:
					SchemeProcessorParams params = parsePathParams(mUri);
					dispatch(params);
					break;
				case 1:
					params = parseQueryParams(mUri);
					dispatch(params);
					break;
				case 2:
					ShareIntents.openEmailComposer(mContext, mUri.toString());
					break;
			}
		} catch (final StoryNotFoundException e) {
			DeviceUtils.showToast(mContext, mContext.getString(R.string.entity_was_not_found, ConfigurationBundlePreferenceContainer.getInstance().getCustomNames().getStoryName()));
		} catch (final ChannelNotFoundException e) {
			DeviceUtils.showToast(mContext, mContext.getString(R.string.entity_was_not_found, ConfigurationBundlePreferenceContainer.getInstance().getCustomNames().getChannelName()));
		} catch (final BtcFileNotFoundException e) {
			DeviceUtils.showToast(mContext, mContext.getString(R.string.entity_was_not_found, mContext.getString(R.string.file)));
		} catch (final UserNotFoundException e) {
			DeviceUtils.showToast(mContext, mContext.getString(R.string.entity_was_not_found, mContext.getString(R.string.user)));
		} catch (final NotHubURLException e) {
			DeviceUtils.showToast(mContext, mContext.getString(R.string.wrong_url_format));
		}
	}

	/**
	 * The command is matched ignoring case against groups of synonyms. Inside a group, only pairs
	 * with a null key or the group's expected key (id, email or query) act, and each such pair
	 * opens its screen. Declared exceptions propagate to process.
	 */
	private void dispatch(SchemeProcessorParams params) throws BtcFileNotFoundException, ChannelNotFoundException,
			NotHubURLException, StoryNotFoundException, UserNotFoundException
	{
		String command = null;
		try
		{
			command = params.getCommand();
			// Rejects the URL when a parameter has no value
			for (Pair<String, String> pair : params.getKeyValuePairs())
			{
				final String value = pair.second;
				if (value == null)
				{
					throw new NotHubURLException();
				}
			}
		}
		catch (Exception e)
		{
			Crashlytics.logException(e);
			e.printStackTrace();
			// Any failure while reading the params is reported the same way as a missing value.
			throw new NotHubURLException();
		}

		// The story value must parse as an int and must exist in local data, otherwise
		// StoryNotFoundException is thrown. For example, story?id=abc fails at the parse step.
		if (command.equalsIgnoreCase("story") || command.equalsIgnoreCase("permid") || command.equalsIgnoreCase("storyid") || command.equalsIgnoreCase("openstory"))
		{
			for (Pair<String, String> pair : params.getKeyValuePairs())
			{
				final String key = pair.first;
				final String value = pair.second;
				if ((key == null || key.equals("id")))
				{
					int storyId;
					try
					{
						storyId = Integer.parseInt(value);
					}
					catch (NumberFormatException e)
					{
						throw new StoryNotFoundException();
					}
					boolean exist = HubDataAccess.getInstance().storyExists(Integer.valueOf(storyId));
					if (!exist)
					{
						throw new StoryNotFoundException();
					}
					StoryOpener opener = new StoryOpener(storyId, mContext);
					opener.openStory();
				}
			}
		}
		else if (command.equalsIgnoreCase("user") || command.equalsIgnoreCase("userid") || command.equalsIgnoreCase("openuser"))
		{
			for (Pair<String, String> pair : params.getKeyValuePairs())
			{
				final String key = pair.first;
				final String value = pair.second;

				if ((key == null || key.equals("email")))
				{
					// The value is first tried as an email, where -1 means no match. It is then
					// read as a numeric id, so user=42 opens user 42. A value that is neither
					// stays -1 and throws UserNotFoundException.
					int userId = HubDataAccess.getInstance().getUserIdByEmail(value);
					// Takes into account that param might be userId
					if (userId == -1)
					{
						try
						{
							userId = Integer.parseInt(value);
						}
						catch (NumberFormatException e)
						{
							// Case when no user found here
						}
					}
					if (userId == -1)
					{
						throw new UserNotFoundException();
					}
					Intent intent = new Intent(App.getContext(), UserActivity.class);
					intent.putExtra("com.quanovo.btchub.extra_user_id_key", userId);
					mContext.startActivity(intent);
				}
			}
		}
		else if (command.equalsIgnoreCase("files") || command.equalsIgnoreCase("file") || command.equalsIgnoreCase("fileid") || command.equalsIgnoreCase("openfile"))
		{
			HubFile file = null;
			for (Pair<String, String> pair : params.getKeyValuePairs())
			{
				final String key = pair.first;
				final String value = pair.second;

				if ((key == null || key.equals("id")))
				{

					try
					{
						// If the value is not an int, or no file has that id, the lookup falls
						// back to the file name, e.g. file=report.pdf. A parse failure is logged
						// before the fallback.
						file = HubDataAccess.getInstance().getHubFile(Integer.parseInt(value));
					}
					catch (Exception e)
					{
						Crashlytics.logException(e);
						e.printStackTrace();
					}

					if (file == null)
					{
						file = HubDataAccess.getInstance().getHubFileByName(value);
					}

					if (file == null)
					{
						throw new BtcFileNotFoundException();
					}

					FileOpener.forHubFile(file).openFile(mContext, true,true);
				}
			}
		}
		else if (command.equalsIgnoreCase("s") || command.equalsIgnoreCase("search") || command.equalsIgnoreCase("opensearch"))
		{
			for (Pair<String, String> pair : params.getKeyValuePairs())
			{
				final String key = pair.first;
				final String value = pair.second;
				if ((key == null || key.equals("query")))
				{
					// Search does no lookup; the raw value is passed on as the search text.
					Intent intent = new Intent(mContext, SearchActivity.class);
					intent.putExtra("search_string", value);
					mContext.startActivity(intent);
				}
			}
		}
		else if (command.equalsIgnoreCase("openchannel"))
		{
			for (Pair<String, String> pair : params.getKeyValuePairs())
			{
				final String key = pair.first;
				final String value = pair.second;
				if ((key == null || key.equals("id")))
				{
					int channelId;
					try
					{
						// The ChannelNotFoundException thrown inside this try is not a
						// NumberFormatException, so it escapes the catch unchanged. Either way the
						// id must parse and the channel must exist.
						channelId = Integer.parseInt(value);
						boolean exist = HubDataAccess.getInstance().channelExists(channelId);
						if (!exist)
						{
							throw new ChannelNotFoundException();
						}
					}
					catch (NumberFormatException e)
					{
						throw new ChannelNotFoundException();
					}
					List<HubTab> tabs = HubDataAccess.getInstance().getTabsForChannel(channelId, new QueryOptions());
					// A channel with no tabs is reported as not found; otherwise the first tab in
					// the order getTabsForChannel returns is opened.
					if (tabs.size() > 0)
					{
						MainActivityLauncher.openTabInChannel(tabs.get(0).getId(), channelId, mContext);
					}
					else
					{
						throw new ChannelNotFoundException();
					}
				}
			}
		}
		else
		{
			// Any unknown command ends in the wrong-URL-format toast.
			throw new NotHubURLException();
		}
	}

	/**
	 * None of these checked exceptions carry data; each one only selects which toast process
	 * shows.
	 */
	public static class StoryNotFoundException extends Exception
	{
		private static final long serialVersionUID = 1L;
	}

	public static class NotHubURLException extends Exception
	{
		private static final long serialVersionUID = 1L;
	}

	public static class BtcFileNotFoundException extends Exception
	{
		private static final long serialVersionUID = 1L;
	}

	public static class UserNotFoundException extends Exception
	{
		private static final long serialVersionUID = 1L;
	}

	public static class ChannelNotFoundException extends Exception
	{
		private static final long serialVersionUID = 1L;
	}

	/**
	 * If URL matches pattern, than it processes it and returns true, otherwise returns false
	 * <p>
	 * Supported URL:
	 * 1. The app's own URL schemes
	 * 2. Push links
	 * 3. mailto links
	 *
	 * @param context
	 * @param url
	 * @return true if url procesed
	 */
	public static boolean open(Context context, String url)
	{
		boolean result = true;

		if (url.startsWith("../../"))
		{
			url = url.replace("../..", "http://push.hub.example");
		}

		Uri uri = Uri.parse(url);

		int type = SchemeProcessor.detectType(context, uri);
		if (type == -1)
		{
			result = false;
		}
		else if (type == 1 || type == 0)
		{
			// Lets the system route the link
			final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			// Every category on the intent must appear in a receiving activity's filter, so only
			// filters that declare BROWSABLE can match.
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			context.startActivity(intent);
		}
		else
		{
			// Only mailto links reach this branch. The known type is passed in so process does not
			// detect it again.
			new SchemeProcessor(context, Uri.parse(url), type).process();
		}

		// Returns true once the link is recognised, even if handling it fails later; it returns
		// false only for type -1.
		return result;
	}
}
