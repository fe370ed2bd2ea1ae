/*
 * Turns an ad content JSON object into HTML and loads it into an AdContainerView, and opens
 * external URLs in another app.
 */
package com.garrorel.android.internal;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for building and loading web content and for opening external URLs.
 */
abstract class WebContentHelper {

	static String getBaseUrl(JSONObject adContent) {
		return JsonUtils.getString(adContent, "base_url");
	}

	static String buildHtml(JSONObject adContent, String name) throws JSONException {
		// Both "type" and "content" are required; getString throws JSONException if either is
		// missing.
		String type = adContent.getString("type");
		String content = adContent.getString("content");
		// "fragment" content is placed directly in the body, while "script" content is wrapped in
		// a script element inside the same page. Any other type is returned unchanged as a
		// complete document. "%%" yields a literal percent sign in the format.
		if ("fragment".equals(type)) {
			content = String.format(
				"<html><head><title>%s</title><meta http-equiv=\"Pragma\" content=\"no-cache\">" +
				"<meta http-equiv=\"expires\" content=\"0\">" +
				"<style type=\"text/css\"> html {width:100%%;height:100%%;} " +
				"body {width:100%%;height:100%%;margin:0;padding:0;overflow:hidden;background:transparent} " +
				"* {-webkit-user-select:none;} </style></head><body>%s</body></html>",
				name, content);
		} else if ("script".equals(type)) {
			content = String.format(
				"<html><head><title>%s</title><meta http-equiv=\"Pragma\" content=\"no-cache\">" +
				"<meta http-equiv=\"expires\" content=\"0\">" +
				"<style type=\"text/css\"> html {width:100%%;height:100%%;} " +
				"body {width:100%%;height:100%%;margin:0;padding:0;overflow:hidden;background:transparent} " +
				"* {-webkit-user-select:none;} </style></head><body>%s</body></html>",
				name, "<script>" + content + "</script>");
		}
		return content;
	}

	static void loadContent(AdContainerView view, JSONObject adContent, String name) throws JSONException {
		String baseUrl = getBaseUrl(adContent);
		String htmlContent = buildHtml(adContent, name);
		// JavaScript dialogs stay blocked unless "enable_js_dialogs" is explicitly true.
		view.setJsDialogsBlocked(!adContent.optBoolean("enable_js_dialogs", false));
		view.loadData(baseUrl, htmlContent, "text/html", "UTF-8", baseUrl);
	}

	boolean openExternalUrl(Context context, String url) {
		Intent i = new Intent();
		i.setAction(Intent.ACTION_VIEW);
		i.setData(AdHttpClient.normalizeUri(Uri.parse(url)));
		// NEW_TASK is needed because the context may not be an Activity. The method returns false
		// only when no installed app can handle the URL.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(i);
		} catch (ActivityNotFoundException e) {
			return false;
		}
		return true;
	}
}
