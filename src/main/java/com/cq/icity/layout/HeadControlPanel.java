/*
 * Header bar for the web fragments. After inflation it looks up its title, back, share, location
 * and function views, wires the back and share clicks, and starts hidden. Callers set the title,
 * the location name and the images, and initLayout hides every control except the title and the
 * back button. Back calls goBack on MainActivity's static baseFragment. Share builds a one-key
 * share from the title, text and icon held in MyWebViewClient's static fields, and uses the first
 * http or https link found in the text as the share URL.
 */
package com.cq.icity.layout;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.cq.icity.R;
import com.cq.icity.activity.MainActivity;
import com.cq.icity.business.MyWebViewClient;
import com.cq.icity.util.Constant;
import com.lidroid.xutils.BitmapUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HeadControlPanel extends RelativeLayout {
	private Context context;
	private static final float middle_title_size = 20f;

	public ImageButton backBtn;
	public ImageButton funcImgBtn;
	public TextView mMidleTitle;
	public TextView localBtn;
	public ImageButton shareBtn;
	public ImageButton localImgBtn;

	/**
	 * The loader is static, so each newly constructed panel replaces the loader that every panel
	 * uses.
	 */
	public static BitmapUtils bitmapUtils;

	// 分享的 标题，内容，超链接
	private String shareText, shareUrl, shareInfo;

	private static final int default_background_color = Color.rgb(249, 249, 249);

	public HeadControlPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		bitmapUtils = new BitmapUtils(getContext());
	}

	@Override
	protected void onFinishInflate() {
		// Each ID must exist in the inflated layout: if one is missing, its field stays null and
		// the listener and paint calls below would throw.
		mMidleTitle = (TextView) this.findViewById(R.id.midle_title);
		// 返回按钮
		backBtn = (ImageButton) this.findViewById(R.id.back_btn);

		shareBtn = (ImageButton) this.findViewById(R.id.share_btn);
		localBtn = (TextView) this.findViewById(R.id.local_btn);
		localImgBtn = (ImageButton) this.findViewById(R.id.local_img);
		funcImgBtn = (ImageButton) this.findViewById(R.id.func_btn);

		backBtn.setOnClickListener(new BtnListener());

		shareBtn.setOnClickListener(new BtnListener());

		mMidleTitle.getPaint().setFakeBoldText(false);

		// The panel stays hidden until a caller makes it visible.
		this.setVisibility(View.GONE);
		this.setBackgroundColor(default_background_color);

	}

	public void setFuncBtn(String headImgUrl) {
		bitmapUtils.display(funcImgBtn, headImgUrl);
	}

	public void setLocalNameBtn(String locationName) {
		localBtn.setText(locationName);
	}

	public void setLocalSrcBtn(String localInUrl) {
		bitmapUtils.display(localImgBtn, localInUrl);
	}

	public String getShareInfo() {
		return shareInfo;
	}

	public void setShareInfo(String shareInfo) {
		this.shareInfo = shareInfo;
	}

	public void initHeadPanel() {
		// Skips the title if onFinishInflate has not yet found the title view.
		if (mMidleTitle != null) {
			this.setMiddleTitle(Constant.FRAGMENT_FLAG_HOME);
		}
	}

	// 设置头部的Title
	public void setMiddleTitle(String s) {
		mMidleTitle.setText(s);

		mMidleTitle.setTextSize(middle_title_size);
	}

	public void initLayout() {
		mMidleTitle.setTextColor(this.getResources().getColor(R.color.top_title_bg));
		localBtn.setVisibility(View.GONE);
		shareBtn.setVisibility(View.GONE);
		localImgBtn.setVisibility(View.GONE);
		funcImgBtn.setVisibility(View.GONE);
		this.setBackgroundColor(default_background_color);
	}

	/**
	 * A single listener type serves both buttons and chooses its action by the clicked view's ID.
	 */
	class BtnListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back_btn:
				MainActivity.baseFragment.goBack();
				break;

			case R.id.share_btn:
				initShareIntent();
				break;

			default:
				break;
			}
		}

		private void initShareIntent() {
			showShare(context, null, false);
		}

		// showShare分享所调用的方法如下
		public void showShare(Context context, String platform, boolean silent) {
			OnekeyShare oks = new OnekeyShare();

			// The pattern matches the scheme followed by word characters, dots, hyphens, slashes
			// and colons. A space, question mark or ampersand ends the match, so any query string
			// is left out of the shared URL.
			Pattern p = Pattern.compile("https?://[\\w\\.\\-/:]+");
			Log.e("aaa", MyWebViewClient.shareInfoContent);
			Matcher m = p.matcher(MyWebViewClient.shareInfoContent);
			if (m.find()) {
				oks.setUrl(m.group());
				oks.setTitleUrl(m.group());
				shareUrl = m.group();
			} else {
				oks.setUrl("");
				oks.setTitleUrl("");
				Log.e("bbb", "null");
			}

			ShareSDK.initSDK(context);
			oks.disableSSOWhenAuthorize();
			oks.setTitle(MyWebViewClient.shareTitle);
			oks.setText(MyWebViewClient.shareInfoContent);
			oks.setImageUrl(MyWebViewClient.shareIco);

			oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
				@Override
				public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
					// For WeChat Moments only, the title is replaced by the share text.
					if ("WechatMoments".equals(platform.getName())) {
						paramsToShare.setTitle(MyWebViewClient.shareInfoContent);
					}
				}
			});

			oks.show(context);
		}
	}
}
