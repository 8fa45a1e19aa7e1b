/*
 * Builds an informational dialog from resource strings and free text: a title, an icon, a message
 * and several labelled rows with details, plus one optional confirm button. Builder resolves
 * string resource ids to text at construction, setButton adds the button, and build or
 * buildAlternate inflates a long or short layout and copies the stored texts into it. The short
 * layout omits the second, third and fourth item rows, so those values only matter for build.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.connection2.LayoutIds;
import app.connection2.StyleRes;
import app.connection2.ViewIds;

public class CustomDialog extends Dialog
{

	/**
	 * Package-private: dialogs are obtained through Builder, which passes the dialog theme.
	 */
	CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Holds texts until a build call; each build creates a fresh dialog from the same values, so
	 * one builder can produce several dialogs.
	 */
	@SuppressWarnings("hiding")
	public static class Builder {
		private String title;
		private String subtitle;
		private String detail;
		private String itemTwo;
		private String itemTwoDetail;
		private String footer;
		private String note;
		private String itemThree;
		private String itemThreeDetail;
		private String itemFour;
		private String itemFourDetail;
		private String extra;
		private String extraMessage;
		private String message;
		/**
		 * Drawable resource id applied to the icon view in both layouts.
		 */
		private int iconRes;
		private String buttonText;
		private Context context;
		private OnClickListener buttonListener;

		/**
		 * Shorter form without item rows; itemTwo to itemFour and their details stay null, which
		 * matters only if build rather than buildAlternate is used.
		 */
		@SuppressWarnings("ConstantConditions")
		public Builder(
				Context context, int title, String message, int subtitle, String detail,
				int footer, String note, int extra, String extraMessage, int iconRes
		) {
			this.context = context;
			this.message = message;

			this.title = (String) context.getText(title);
			this.subtitle = (String) context.getText(subtitle);
			this.detail = detail;

			this.footer = (String) context.getText(footer);
			this.note = note;

			this.extra = (String) context.getText(extra);
			this.extraMessage = extraMessage;

			this.iconRes = iconRes;
		}

		/**
		 * Full form for the long layout. Int parameters are string resource ids read through the
		 * context once, here; String parameters are stored as given.
		 */
		@SuppressWarnings("ConstantConditions")
		public Builder(
				Context context,
				int title,
				String message,
				int subtitle,
				String detail,
				int item2, String item2detail,
				int footer,
				String note,
				int item3, String item3detail,
				int item4, String item4detail,
				int extra, String extraMessage,
				int iconRes
		) {
			this.context = context;
			this.message = message;

			this.title = (String) context.getText(title);
			this.subtitle = (String) context.getText(subtitle);
			this.detail = detail;

			itemTwo = (String) context.getText(item2);
			itemTwoDetail = item2detail;

			this.footer = (String) context.getText(footer);
			this.note = note;

			itemThree = (String) context.getText(item3);
			itemThreeDetail = item3detail;

			itemFour = (String) context.getText(item4);
			itemFourDetail = item4detail;

			this.extra = (String) context.getText(extra);
			this.extraMessage = extraMessage;

			this.iconRes = iconRes;
		}

		@SuppressWarnings("deprecation")
		public CustomDialog build()
		{
			// Returns null rather than a dialog when the inflater service is unavailable, so
			// callers must check the result.
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			//Nothing to do, let's not crash
			if (inflater == null) return null;

			// Declared final because the button's click listener captures it and passes it back to
			// the caller's OnClickListener.
			final CustomDialog dialog = new CustomDialog(context,
					StyleRes.DialogTheme);

			View layout = inflater.inflate(LayoutIds.infoDialog, null);
			dialog.addContentView(layout,
					new ViewGroup.LayoutParams(
							WindowManager.LayoutParams.FILL_PARENT,
							WindowManager.LayoutParams.WRAP_CONTENT));
			((TextView) layout.findViewById(ViewIds.infoTitle)).setText(title);

			// set the confirm button
			if (buttonText != null) {
				((Button) layout.findViewById(ViewIds.infoButton)).setText(buttonText);
				// A button text without a listener leaves the button visible but with no click
				// handler; clicks report BUTTON_POSITIVE and do not dismiss the dialog here.
				if (buttonListener != null) {
					layout.findViewById(ViewIds.infoButton)
							.setOnClickListener(
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											buttonListener.onClick(dialog,
													DialogInterface.BUTTON_POSITIVE);
										}
									});
				}
			} else {
				// Without a setButton call the button is removed from the layout entirely.
				layout.findViewById(ViewIds.infoButton).setVisibility(
						View.GONE);
			}
			
			((ImageView) layout.findViewById(ViewIds.infoIcon)).setImageResource(iconRes);
			((TextView) layout.findViewById(ViewIds.infoMessage)).setText(message);
			((TextView) layout.findViewById(ViewIds.infoSubtitle)).setText(subtitle);
			((TextView) layout.findViewById(ViewIds.infoDetail)).setText(detail);
			((TextView) layout.findViewById(ViewIds.infoItemTwo)).setText(itemTwo);
			((TextView) layout.findViewById(ViewIds.infoItemTwoDetail)).setText(itemTwoDetail);
			((TextView) layout.findViewById(ViewIds.infoFooter)).setText(footer);
			((TextView) layout.findViewById(ViewIds.infoNote)).setText(note);
			((TextView) layout.findViewById(ViewIds.infoItemThree)).setText(itemThree);
			((TextView) layout.findViewById(ViewIds.infoItemThreeDetail)).setText(itemThreeDetail);
			((TextView) layout.findViewById(ViewIds.infoItemFour)).setText(itemFour);
			((TextView) layout.findViewById(ViewIds.infoItemFourDetail)).setText(itemFourDetail);
			((TextView) layout.findViewById(ViewIds.infoExtra)).setText(extra);
			((TextView) layout.findViewById(ViewIds.infoExtraMessage)).setText(extraMessage);

			// By this point every row of the long layout has been filled, including null texts for
			// rows the short constructor never set.
			dialog.setContentView(layout);
			return dialog;
		}

		/**
		 * Same steps as build but with the short layout and its own view ids; the item rows are
		 * not touched.
		 */
		public CustomDialog buildAlternate() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			//Nothing to do, let's not crash
			if (inflater == null) return null;

			final CustomDialog dialog = new CustomDialog(context,
					StyleRes.DialogTheme);

			// The short layout must contain every short view id used below, or findViewById yields
			// null and the setText calls fail.
			View layout = inflater.inflate(LayoutIds.infoDialogShort, null);
			dialog.addContentView(layout,
					new ViewGroup.LayoutParams(
							WindowManager.LayoutParams.FILL_PARENT,
							WindowManager.LayoutParams.WRAP_CONTENT));
			((TextView) layout.findViewById(ViewIds.shortTitle)).setText(title);

			// set the confirm button
			if (buttonText != null) {
				((Button) layout.findViewById(ViewIds.shortButton)).setText(buttonText);
				if (buttonListener != null) {
					layout.findViewById(ViewIds.shortButton)
							.setOnClickListener(
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											buttonListener.onClick(dialog,
													DialogInterface.BUTTON_POSITIVE);
										}
									});
				}
			} else {
				layout.findViewById(ViewIds.shortButton).setVisibility(
						View.GONE);
			}
			
			((ImageView) layout.findViewById(ViewIds.shortIcon)).setImageResource(iconRes);
			((TextView) layout.findViewById(ViewIds.shortMessage)).setText(message);
			((TextView) layout.findViewById(ViewIds.shortSubtitle)).setText(subtitle);
			((TextView) layout.findViewById(ViewIds.shortDetail)).setText(detail);
			((TextView) layout.findViewById(ViewIds.shortFooter)).setText(footer);
			((TextView) layout.findViewById(ViewIds.shortNote)).setText(note);
			((TextView) layout.findViewById(ViewIds.shortExtra)).setText(extra);
			((TextView) layout.findViewById(ViewIds.shortExtraMessage)).setText(extraMessage);

			dialog.setContentView(layout);
			return dialog;
		}

		/**
		 * Must be called before build or buildAlternate to take effect; returns this for chaining.
		 */
		public CustomDialog.Builder setButton(
				int buttonStringResource,
				OnClickListener listener)
		{
			buttonText = (String) context
					.getText(buttonStringResource);
			buttonListener = listener;
			return this;
		}
	}
}
