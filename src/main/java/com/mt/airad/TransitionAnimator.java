/*
 * Shows or hides the ad pages that are children of a BannerView, and reports WillShow/DidShow or
 * WillDismiss/DidDismiss through the banner's notifyListener. An animated show flips the visible
 * old page out around the y axis in 300 ms. It then swaps visibility and flips the new page in,
 * and DidShow is sent only when that flip-in ends.
 */
package com.mt.airad;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.WebView;

// 广告页面的切换：显示新页面（可沿y轴翻转）或隐藏当前页面，并通知监听器
class TransitionAnimator {
	private Activity activity;

	protected TransitionAnimator(Activity activity) {
		this.activity = activity;
	}

	// 新页面位于倒数第二个子视图，之前的页面（如果有）位于倒数第三个
	protected void showPage(Activity activity, final BannerView banner, boolean animated) {
		int count = banner.getChildCount();
		final View newPage = banner.getChildAt(count - 2);
		// With three or fewer children there is no earlier page; with four, child 2 is the new
		// page and child 1 the old one.
		final View oldPage = (count > 3) ? banner.getChildAt(count - 3) : null;
		banner.notifyListener(AdState.msgBannerWillShow);
		if (!animated) {
			swap(oldPage, newPage);
			banner.notifyListener(AdState.msgBannerDidShow);
			return;
		}
		final Animation flipIn = flip(-90, 0);
		flipIn.setAnimationListener(new EndListener() {
			public void onAnimationEnd(Animation animation) {
				banner.notifyListener(AdState.msgBannerDidShow);
			}
		});
		// If there is no old page, or it is already hidden, nothing needs to flip out, so the new
		// page is made visible and flips in at once.
		if (oldPage == null || oldPage.getVisibility() != View.VISIBLE) {
			swap(oldPage, newPage);
			newPage.startAnimation(flipIn);
			return;
		}
		Animation flipOut = flip(0, 90);
		flipOut.setAnimationListener(new EndListener() {
			public void onAnimationEnd(Animation animation) {
				swap(oldPage, newPage);
				newPage.startAnimation(flipIn);
			}
		});
		// The swap waits for flip-out to end, so the old page stays visible while it turns away.
		oldPage.startAnimation(flipOut);
	}

	// 隐藏正在显示的页面，没有则不做任何事
	protected void hidePage(Activity activity, BannerView banner) {
		for (int i = 0; i < banner.getChildCount(); i++) {
			View page = banner.getChildAt(i);
			// Only the first visible WebView is hidden; children of other types are skipped.
			if (page instanceof WebView && page.getVisibility() == View.VISIBLE) {
				banner.notifyListener(AdState.msgBannerWillDismiss);
				page.setVisibility(View.INVISIBLE);
				banner.notifyListener(AdState.msgBannerDidDismiss);
				return;
			}
		}
	}

	private void swap(View oldPage, View newPage) {
		if (oldPage != null) {
			oldPage.setVisibility(View.INVISIBLE);
		}
		newPage.setVisibility(View.VISIBLE);
	}

	private Animation flip(float from, float to) {
		Animation animation = new AxisFlipAnimation(activity, "y", from, to);
		animation.setDuration(300);
		return animation;
	}

	private abstract static class EndListener implements Animation.AnimationListener {
		public void onAnimationStart(Animation animation) {
		}

		public void onAnimationRepeat(Animation animation) {
		}
	}
}
