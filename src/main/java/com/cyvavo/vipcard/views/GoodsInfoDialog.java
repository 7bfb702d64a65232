/*
 * A full-screen dialog for one EGoodsInfo item, built completely in the constructor, so its
 * content stays fixed for the dialog's life. It shows a cover image and an optional mall icon
 * loaded with Glide, the title, optional coupon text, a discount price and an original price with
 * strike-through. It cannot be cancelled, and only its two buttons close it.
 */
package com.cyvavo.vipcard.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cyvavo.vipcard.R;
import com.cyvavo.vipcard.entity.EGoodsInfo;

public class GoodsInfoDialog extends Dialog {

	private EGoodsInfo mInfo = null;
	private GoodsDialogListenner mListenner = null;

	/**
	 * Receives the dialog's button actions, including the ids of the displayed item.
	 */
	public interface GoodsDialogListenner {

		void OnGetClick(long itemId, int mallId);

		void OnShowMoreClick(String url);
	}

	public GoodsInfoDialog(@NonNull Context context, EGoodsInfo info, GoodsDialogListenner listenner) {
		super(context, R.style.FullDialog);
		// Both back-key and outside-touch cancelling are turned off, so the buttons are the only
		// way out.
		super.setCancelable(false);
		super.setCanceledOnTouchOutside(false);
		mInfo = info;
		mListenner = listenner;

		View v = LayoutInflater.from(context).inflate(R.layout.goods_info_dialog, null);

		setContentView(v);

		ImageView imageView = (ImageView) v.findViewById(R.id.cover_icon);
		Glide.with(context).load(info.getCoverImage()).into(imageView);

		ImageView icon = (ImageView) v.findViewById(R.id.mall_icon);
		TextView textView = (TextView) v.findViewById(R.id.tv_title);
		// The title gets seven leading spaces only when a mall icon URL is present and the icon is
		// shown. With a null or empty URL the icon is hidden and the title is set unpadded.
		if (info.getMallIcon() != null && info.getMallIcon().length() > 0) {
			icon.setVisibility(View.VISIBLE);
			Glide.with(context).load(info.getMallIcon()).into(icon);
			textView.setText("       " + info.getTitle());
		} else {
			icon.setVisibility(View.GONE);
			textView.setText(info.getTitle());
		}

		textView = (TextView) v.findViewById(R.id.tv_coupon_money);
		// Null or empty coupon text clears the view and sets it GONE, so it takes no space in the
		// layout.
		if (info.getCouponMoneyText() != null && info.getCouponMoneyText().length() > 0) {
			textView.setText(info.getCouponMoneyText());
			textView.setVisibility(View.VISIBLE);
		} else {
			textView.setText("");
			textView.setVisibility(View.GONE);
		}

		textView = (TextView) v.findViewById(R.id.tv_discount_price);
		textView.setText(info.getDiscountPrice());

		textView = (TextView) v.findViewById(R.id.tv_price);
		textView.setText(info.getPrice());
		// setFlags replaces all existing paint flags with the strike-through flag rather than
		// adding it to them.
		textView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);

		Button btMore = (Button) v.findViewById(R.id.bt_more);
		btMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GoodsInfoDialog.this.dismiss();
			}
		});

		Button btGet = (Button) v.findViewById(R.id.bt_get);
		btGet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The dialog is dismissed before the callback runs. With a null listener the
				// button only closes the dialog.
				GoodsInfoDialog.this.dismiss();

				if (mListenner != null)
					mListenner.OnGetClick(mInfo.getItemId(), mInfo.getMallId());
			}
		});

	}

}
