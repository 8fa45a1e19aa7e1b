/*
 * Shows a non-cancelable progress dialog with a bar, a percentage and a count, optionally with a
 * cancel button. Progress updates travel as messages through a weakly referencing handler, so
 * setProgress may be called from other threads while the views change on the handler's thread.
 * Cancel requests, from the button or the back key, go to a caller-supplied Handler as a message
 * whose what is -1. Builder.create must run first, then setMax, then setProgress.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.connection2.LayoutIds;
import app.connection2.StyleRes;
import app.connection2.ViewIds;

public class ProgressDialog extends Dialog
{
	static class ProgressHandler<E> extends WeakRefHandler<E>
	{

		public ProgressHandler(E reference) {
			super(reference);
		}

		@Override
		public void handleMessage(Message msg)
		{
			// Returns quietly once the dialog has been garbage-collected.
			ProgressDialog ctx = (ProgressDialog) getReference();

			if (ctx == null) return;

			if (msg.what == 0)
			{
				// arg1 and arg2 are summed as a long to undo the split done in setProgress.
				long progress = msg.arg1;
				progress += msg.arg2;

				// With max 1000 and progress 250: 250/1000*100 rounds to 25, giving "25%" and
				// "250/1000". max must be positive, since it is the divisor.
				long percentage = Math.round((((double)progress) / ctx.max) * 100);

				ctx.progressBar.setProgress((int) percentage);
				ctx.percentText.setText(String.format("%d", percentage) + "%");
				ctx.countText.setText(Long.toString(progress)
						+ "/" + Long.toString(ctx.max));
			}
		}
	}

	private final ProgressHandler<ProgressDialog> progressHandler;
	private Handler cancelHandler;

	private TextView countText;
	private ProgressBar progressBar;
	private TextView percentText;
	private long max;

	@SuppressWarnings("ConstantConditions")
	private ProgressDialog(Context context, int theme, Handler cancelHandler)
	{
		super(context, theme);
		// Created here, so progress messages are handled on the thread that constructed the
		// dialog.
		this.progressHandler = new ProgressHandler<>(this);
		this.cancelHandler = cancelHandler;
	}

	public void setMax(long max)
	{
		// The bar always runs 0 to 100 because it is fed the percentage, while max keeps the real
		// total. Needs create to have set progressBar.
		progressBar.setMax(100);
		this.max = max;
	}

	public void setProgress(long progress)
	{
		Message message = new Message();
		message.what = 0;

		// Message args are ints, so larger values are split: 3,000,000,000 becomes arg1
		// 2,147,483,647 and arg2 852,516,353.
		if (progress > Integer.MAX_VALUE)
		{
			message.arg1 = Integer.MAX_VALUE;
			message.arg2 = (int)(progress - Integer.MAX_VALUE);
		}
		else
		{
			message.arg1 = (int)progress;
			message.arg2 = 0;
		}

		progressHandler.sendMessage(message);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is consumed, so it never closes the dialog; it only forwards a -1 message to the
		// cancel handler, if one was given.
		if (event.getAction() == KeyEvent.ACTION_DOWN
			&& keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (cancelHandler != null)
			{
				Message message = new Message();
				message.what = -1;
				cancelHandler.sendMessage(message);
			}

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@SuppressWarnings("deprecation")
	public static class Builder {
		private Context context;
		private Handler handler;

		@SuppressWarnings("ConstantConditions")
		public Builder(
				Context context, int title, Handler handler ) {
			this.context = context;
			String titleText = (String) context.getText(title);
			this.handler = handler;
		}

		public ProgressDialog create(boolean withCancelButton)
		{
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			//Nothing to do, let's not crash
			if (inflater == null) return null;

			ProgressDialog dialog = new ProgressDialog(context, 
					StyleRes.DialogTheme, handler);

			View layout = null;

			if (withCancelButton) {
				layout = inflater.inflate(LayoutIds.progressDialogCancelable, null);
				//cancel button
				Button button = (Button) layout.findViewById(ViewIds.progressCancelButton);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (handler != null)
						{
							Message message = new Message();
							message.what = -1;
							handler.sendMessage(message);
						}
					}
				});
			}
			else
				layout = inflater.inflate(LayoutIds.progressDialog, null);

			dialog.addContentView(layout, 
					new ViewGroup.LayoutParams(
							WindowManager.LayoutParams.FILL_PARENT,
							WindowManager.LayoutParams.WRAP_CONTENT));
			// The dialog cannot be cancelled by the system, and the search key is swallowed as
			// well.
			dialog.setCancelable(false);
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_SEARCH) return true;
					return false;
				}
			});
			dialog.progressBar = (ProgressBar) layout.findViewById(ViewIds.progressBar);

			DisplayMetrics metrics = new DisplayMetrics();
			dialog.getWindow().getWindowManager().getDefaultDisplay().
					getMetrics(metrics);
			int width = metrics.widthPixels;

			// Width is about 61.8% of the screen: 1080 pixels gives 667.
			dialog.getWindow().getAttributes().width = (int) (width * 0.618);
			dialog.percentText = (TextView) layout.findViewById(ViewIds.progressPercent);
			dialog.countText = (TextView) layout.findViewById(ViewIds.progressCount);
			dialog.percentText.setText("0%");
			// Placeholder texts until the first progress message arrives.
			dialog.countText.setText("0/100");

			dialog.setContentView(layout);

			return dialog;
		}
	}
}
