// Stand-in for OnekeyShare (not served): show() opens Android's share sheet with the title, text and url.
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import cn.sharesdk.framework.Platform;

public class OnekeyShare {

	private String title;
	private String text;
	private String url;
	private String platform;
	private ShareContentCustomizeCallback customizeCallback;

	public void setSilent(boolean silent) {
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public void setTheme(OnekeyShareTheme theme) {
	}

	public void setDialogMode() {
	}

	public void disableSSOWhenAuthorize() {
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setImageUrl(String imageUrl) {
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setTitleUrl(String titleUrl) {
	}

	public void setVenueName(String venueName) {
	}

	public void setVenueDescription(String venueDescription) {
	}

	public void setShareFromQQAuthSupport(boolean support) {
	}

	public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
		customizeCallback = callback;
	}

	/**
	 * Image, title URL, venue, theme, silent and dialog settings are dropped, and the customize
	 * callback runs only after setPlatform; real OnekeyShare honours them and calls back for the
	 * platform chosen.
	 */
	public void show(Context context) {
		String shareTitle = title;
		if (platform != null && customizeCallback != null) {
			Platform.ShareParams params = new Platform.ShareParams();
			params.setTitle(title);
			customizeCallback.onShare(new Platform(platform), params);
			shareTitle = params.getTitle();
		}
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
		send.putExtra(Intent.EXTRA_TEXT, url == null || url.isEmpty() ? text : text + "\n" + url);
		Intent chooser = Intent.createChooser(send, "分享");
		if (!(context instanceof Activity)) {
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(chooser);
	}
}
