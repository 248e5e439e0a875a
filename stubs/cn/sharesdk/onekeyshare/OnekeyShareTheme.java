// Stand-in for OnekeyShare (not served): only CLASSIC is used.
package cn.sharesdk.onekeyshare;

public enum OnekeyShareTheme {
	CLASSIC
}
