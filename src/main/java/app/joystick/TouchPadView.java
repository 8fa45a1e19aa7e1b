/*
 * Provides an on-screen touch-pad control that draws either a picked icon or wrapped, centred
 * text, and turns touches into pointer reports through the track-pad sender's mouse object.
 * dispatchTouchEvent handles single-finger movement and pointer lifts itself, then feeds every
 * event to a GestureDetectorCompat whose listener produces taps, two-finger wheel steps and
 * three-finger drags. Five gesture flags gate these paths; the settings dialog writes them live
 * through checkbox listeners, and saveToXml stores them as a bit mask that setupGestures reads
 * back. Sensitivity scales every movement delta and is edited through a seek bar mapped onto 0.5
 * to 2.5.
 */
package app.joystick;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.zenrimex.controls.MRatioLayout;

import core.R;
import app.crypto.FileUtils;
import app.binding.TouchPadLayoutBinding;
import app.gamepad.TrackPadSender;
import app.gamepad.MouseSender;
import app.layout.LayoutBuilder;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

/**
 * A control that turns touches into mouse input through Companion.getTrackPadSender(). Editing mode and
 * a disabled touch flag bypass all of this and use normal view dispatch.
 */
public final class TouchPadView extends RatioControlView {
   static {
      new TouchPadCompanion();
   }

   /**
    * Reused by onDraw to hold the measured text bounds, whose height sets the vertical offset.
    */
   private final Rect textBounds = new Rect();
   /**
    * Created only by the first text update; until then both onDraw and onLayout skip their text
    * work.
    */
   private TextPaint textPaint;
   private String text;
   /**
    * Wrapped, centred text layout, rebuilt by text updates under an MRatioLayout parent and by
    * onLayout when bounds change.
    */
   private StaticLayout textLayout;
   /**
    * When set, the icon is drawn instead of the text.
    */
   private Bitmap iconBitmap;
   /**
    * Multiplier applied to every pixel delta before it is clamped into a byte.
    */
   private float sensitivity = 1.3F;
   /**
    * Starts false, so touches go through normal view dispatch until something enables it.
    */
   private boolean touchEnabled;
   private GestureDetectorCompat gestureDetector;
   /**
    * Central box covering 20% to 80% of each dimension; the icon is fitted inside it.
    */
   private final RectF iconBounds = new RectF();
   /**
    * Centred rectangle the icon is actually drawn into, computed in onLayout from the icon's
    * aspect ratio.
    */
   private final RectF iconDrawBounds = new RectF();
   /**
    * All five gesture flags start on, which gives a mask of 31.
    */
   private boolean oneFingerClick = true;
   private boolean oneFingerMove = true;
   private boolean twoFingerRightClick = true;
   private boolean twoFingerScroll = true;
   private boolean threeFingerDrag = true;

   public final float getSensitivity$core_release() {
      return this.sensitivity;
   }

   public final void setSensitivity$core_release(float value) {
      this.sensitivity = value;
   }

   public final void setSensitivity(float value) {
      this.sensitivity = value;
   }

   public final void setTouchEnabled(boolean value) {
      this.touchEnabled = value;
   }

   public final boolean getTouchEnabled$core_release() {
      return this.touchEnabled;
   }

   public final void setTouchEnabled$core_release(boolean value) {
      this.touchEnabled = value;
   }

   public final String getText$core_release() {
      return this.text;
   }

   /**
    * Stores the text and creates a default paint of size 30 on first use. It rebuilds the layout
    * only when the parent is an MRatioLayout; otherwise the layout waits for onLayout.
    */
   public final void setText$core_release(String value) {
      this.text = value;
      TextPaint paint = this.textPaint;
      if (paint == null) {
         paint = new TextPaint();
         paint.setTextSize(30.0F);
         paint.setColor(-1);
      }

      this.textPaint = paint;
      ViewParent parent = this.getParent();
      MRatioLayout container = parent instanceof MRatioLayout ? (MRatioLayout)parent : null;
      if (container != null) {
         // The wrap width is the control's width fraction times the parent's pixel width, so 0.25
         // of 800 px gives 200 px.
         float width = this.getMWidth$core_release() * container.getWidth();
         TextPaint layoutPaint = this.textPaint;
         if (layoutPaint == null) {
            return;
         }

         this.textLayout = new StaticLayout(value, layoutPaint, (int)width, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
      }

      this.invalidate();
   }

   public final Bitmap getIconBitmap$core_release() {
      return this.iconBitmap;
   }

   /**
    * Triggers a redraw only; the icon's draw rectangle comes from the last onLayout pass.
    */
   public final void setIconBitmap$core_release(Bitmap value) {
      this.iconBitmap = value;
      this.invalidate();
   }

   public final boolean getOneFingerClick() {
      return this.oneFingerClick;
   }

   public final void setOneFingerClick(boolean value) {
      this.oneFingerClick = value;
   }

   public final boolean getOneFingerMove() {
      return this.oneFingerMove;
   }

   public final void setOneFingerMove(boolean value) {
      this.oneFingerMove = value;
   }

   public final boolean getTwoFingerRightClick() {
      return this.twoFingerRightClick;
   }

   public final void setTwoFingerRightClick(boolean value) {
      this.twoFingerRightClick = value;
   }

   public final boolean getTwoFingerScroll() {
      return this.twoFingerScroll;
   }

   public final void setTwoFingerScroll(boolean value) {
      this.twoFingerScroll = value;
   }

   public final boolean getThreeFingerDrag() {
      return this.threeFingerDrag;
   }

   public final void setThreeFingerDrag(boolean value) {
      this.threeFingerDrag = value;
   }

   // Packs the enabled gestures into a bit mask, one bit per gesture.
   public final int getGesturesValue() {
      int value = 0;
      if (this.oneFingerClick) {
         value = 1;
      }

      if (this.oneFingerMove) {
         value |= 2;
      }

      if (this.twoFingerRightClick) {
         value |= 4;
      }

      if (this.twoFingerScroll) {
         value |= 8;
      }

      if (this.threeFingerDrag) {
         value |= 16;
      }

      // With click, move and scroll enabled the result is 1 + 2 + 8 = 11.
      return value;
   }

   /**
    * Reverses getGesturesValue, with each bit switching one flag. A value of 5 enables one-finger
    * click and two-finger right click and turns the rest off; higher bits are ignored.
    */
   public final void setupGestures(int gestures) {
      this.oneFingerClick = (gestures & 1) > 0;
      this.oneFingerMove = (gestures & 2) > 0;
      this.twoFingerRightClick = (gestures & 4) > 0;
      this.twoFingerScroll = (gestures & 8) > 0;
      this.threeFingerDrag = (gestures & 16) > 0;
   }

   @Override
   public boolean dispatchTouchEvent(MotionEvent ev) {
      // Editing mode and the disabled flag both hand the event to the base class unchanged.
      if (this.isEditable()) {
         return super.dispatchTouchEvent(ev);
      } else if (!this.touchEnabled) {
         return super.dispatchTouchEvent(ev);
      } else if (ev == null) {
         // A null event is consumed without any action.
         return true;
      } else {
         switch(ev.getActionMasked()) {
         // ACTION_MOVE: movement is sent only when one-finger move is on, exactly one pointer is
         // down and the event carries batched history. Multi-finger moves are left to the gesture
         // detector.
         case 2:
            if (this.oneFingerMove && ev.getPointerCount() == 1) {
               if (ev.getHistorySize() > 0) {
                  float dx = ev.getHistoricalX(0) - ev.getX();
                  float dy = ev.getHistoricalY(0) - ev.getY();
                  // Delta is current minus oldest sample, scaled, clamped to -128..127 and cast to
                  // byte. For example, a 10 px move right at 1.3 sends +13.
                  Companion.getTrackPadSender().getMouse().setMovement((byte)Math.max(-128, Math.min(127, (int)(-dx * this.sensitivity))), (byte)Math.max(-128, Math.min(127, (int)(-dy * this.sensitivity))));
                  // Each qualifying move event sends one report.
                  Companion.getTrackPadSender().getMouse().send();
                  // Movement is zeroed after the send, so later reports from the same mouse object
                  // do not repeat this delta.
                  Companion.getTrackPadSender().getMouse().setMovement((byte)0, (byte)0);
               }
            }
            break;
         // ACTION_POINTER_UP: a finger lifts while others stay down.
         case 6:
            // A short second-finger lift is a right click, a long one releases all buttons.
            if (this.twoFingerRightClick) {
               // The duration runs from the first finger's down of the whole gesture. The 100 ms
               // limit therefore covers the entire two-finger touch, not just the second finger.
               long dt = ev.getEventTime() - ev.getDownTime();
               TrackPadSender trackPad = Companion.getTrackPadSender();
               if (dt < 100L) {
                  trackPad.getMouse().sendPulse(false, true, false);
               } else {
                  // This branch also runs when one finger of a three-finger drag lifts after 100
                  // ms, clearing the button state that the drag set.
                  trackPad.getMouse().setAll(false, false, false, (byte)0, (byte)0, (byte)0);
               }
            }
         // The remaining actions, and pointer-up after its own handling, fall through with no
         // extra work.
         case 0:
         case 1:
         case 3:
         case 4:
         case 5:
         }

         // Every event also reaches the detector, including the moves handled above. Its scroll
         // callback acts only for two or three pointers, so single-finger moves are not sent
         // twice.
         if (this.gestureDetector != null) {
            GestureDetectorCompat detector = this.gestureDetector;
            detector.onTouchEvent(ev);
         }

         // Returning true consumes the event, so parents do not receive the touch.
         return true;
      }
   }

   @Override
   protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      // Clears the will-not-draw flag so the framework calls onDraw for the icon or text.
      this.setWillNotDraw(false);
   }

   @Override
   protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      if (canvas == null) {
         return;
      } else {
         // The icon takes priority; text is drawn only when no icon is set.
         Bitmap iconBitmap = this.iconBitmap;
         boolean drawn = false;
         if (iconBitmap != null) {
            drawn = true;
            canvas.drawBitmap(iconBitmap, null, this.iconDrawBounds, null);
         }

         if (!drawn) {
            String textStr = this.text;
            if (textStr == null) {
               return;
            }

            TextPaint textPaint = this.textPaint;
            if (textPaint != null) {
               // Measures the whole string on one line, and that height stands in for each wrapped
               // line.
               textPaint.getTextBounds(textStr, 0, textStr.length(), this.textBounds);
               StaticLayout textLayout = this.textLayout;
               if (textLayout != null) {
                  canvas.save();
                  // Centres vertically with integer division: a 100 px view with 22 px text bounds
                  // and 2 lines translates by (100 - 44) / 2 = 28 px.
                  canvas.translate(0.0F, (float)((this.getHeight() - this.textBounds.height() * textLayout.getLineCount()) / 2));
                  textLayout.draw(canvas);
                  canvas.restore();
               }
            }
         }

      }
   }

   @Override
   protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
      // Icon fitting runs on every layout pass whenever an icon is set, not only when bounds
      // change.
      Bitmap icon = this.iconBitmap;
      if (icon != null) {
         this.iconBounds.left = (float)(right - left) * 0.2F;
         this.iconBounds.right = (float)(right - left) * 0.8F;
         this.iconBounds.top = (float)(bottom - top) * 0.2F;
         this.iconBounds.bottom = (float)(bottom - top) * 0.8F;
         float bitmapWidth = 0.0F;
         float bitmapHeight = 0.0F;
         float iconRatio = (float)icon.getWidth() / (float)icon.getHeight();
         float boundsRatio = this.iconBounds.width() / this.iconBounds.height();
         // A relatively wider icon fills the box width, a taller one fills its height. In a 200 x
         // 100 view the box is 120 x 60, so a square icon becomes 60 x 60, drawn at 70..130 across
         // and 20..80 down.
         if (iconRatio >= boundsRatio) {
            bitmapWidth = this.iconBounds.width();
            bitmapHeight = bitmapWidth * ((float)icon.getHeight() / (float)icon.getWidth());
         } else {
            bitmapHeight = this.iconBounds.height();
            bitmapWidth = bitmapHeight * ((float)icon.getWidth() / (float)icon.getHeight());
         }

         this.iconDrawBounds.left = ((float)(right - left) - bitmapWidth) / (float)2;
         this.iconDrawBounds.right = ((float)(right - left) + bitmapWidth) / (float)2;
         this.iconDrawBounds.top = ((float)(bottom - top) - bitmapHeight) / (float)2;
         this.iconDrawBounds.bottom = ((float)(bottom - top) + bitmapHeight) / (float)2;
      }

      // The text layout is rebuilt only when bounds changed; a null text stops here after the icon
      // work.
      if (changed) {
         String textStr = this.text;
         if (textStr == null) {
            return;
         }

         TextPaint paint = this.textPaint;
         if (paint != null) {
            // Here the wrap width is the view's own pixel width, unlike the fraction-based width
            // used by the text setter.
            this.textLayout = new StaticLayout((CharSequence)textStr, paint, right - left, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
         }
      }

   }

   @Override
   public void saveToXml(File savePath, XmlSerializer xmlSerializer) throws IOException {
      // Stays empty when there is no icon, so the downIcon element is written in every case.
      String downIconPath = "";
      xmlSerializer.startTag("", "touchpad");
      // These element and attribute names and their order form the saved touchpad entry.
      xmlSerializer.attribute("", "sensitivity", String.valueOf(this.sensitivity));
      xmlSerializer.attribute("", "inputType", "touchpad");
      // With all gestures on this is stored as 31.
      xmlSerializer.attribute("", "gestures", String.valueOf(this.getGesturesValue()));
      xmlSerializer.startTag("", "text");
      String textValue = this.text;
      if (textValue == null) {
         // Null text is written as an empty text element.
         textValue = "";
      }

      xmlSerializer.text(textValue);
      xmlSerializer.endTag("", "text");
      xmlSerializer.startTag("", "background");
      // The background up and down states are always written empty for this control.
      xmlSerializer.startTag("", "up");
      xmlSerializer.text("");
      xmlSerializer.endTag("", "up");
      xmlSerializer.startTag("", "down");
      xmlSerializer.text("");
      xmlSerializer.endTag("", "down");
      xmlSerializer.endTag("", "background");
      Bitmap iconDownBitmap = this.iconBitmap;
      if (iconDownBitmap != null) {
         // The icon is saved as a separate file under a generated name, and the returned path goes
         // into downIcon.
         String fileName = FileUtils.instance.generateUniqueName();
         downIconPath = LayoutStore.INSTANCE.saveDrawable(savePath, fileName, iconDownBitmap);
      }

      xmlSerializer.startTag("", "downIcon");
      xmlSerializer.text(downIconPath);
      xmlSerializer.endTag("", "downIcon");
      // Only the down-icon slot carries the picked icon; upIcon stays empty.
      xmlSerializer.startTag("", "upIcon");
      xmlSerializer.text("");
      xmlSerializer.endTag("", "upIcon");
      xmlSerializer.startTag("", "shape");
      xmlSerializer.attribute("", "left", String.valueOf(this.getMx$core_release()));
      xmlSerializer.attribute("", "top", String.valueOf(this.getMy$core_release()));
      // Width and height are the ratio values that the text setter multiplies by the parent's
      // size.
      xmlSerializer.attribute("", "width", String.valueOf(this.getMWidth$core_release()));
      xmlSerializer.attribute("", "height", String.valueOf(this.getMHeight$core_release()));
      xmlSerializer.endTag("", "shape");
      xmlSerializer.endTag("", "touchpad");
   }

   @Override
   public void attachFragmentManager(FragmentManager fragmentManager) {
      // Each call builds a new settings dialog bound to this view and shows it under the tag
      // touch_editor_dlg.
      super.attachFragmentManager(fragmentManager);
      TouchPadFragment fragment = TouchPadFragment.factory.create(this);
      fragment.show(fragmentManager, "touch_editor_dlg");
   }

   public TouchPadView(Context contextParam) {
      super(contextParam);
      // The detector uses the application context and a listener that reads this view's flags and
      // sensitivity at callback time.
      this.gestureDetector = new GestureDetectorCompat(this.getContext().getApplicationContext(), new TouchPadView.TouchGestureListener());
   }

   public TouchPadView(Context contextParam, float xParam, float yParam, float mWidth, float mHeight) {
      super(contextParam, xParam, yParam, mWidth, mHeight);
      this.gestureDetector = new GestureDetectorCompat(this.getContext().getApplicationContext(), new TouchPadView.TouchGestureListener());
   }

   public TouchPadView(Context contextParam, String name, float xParam, float yParam, float mWidth, float mHeight) {
      super(contextParam, xParam, yParam, mWidth, mHeight);
      this.gestureDetector = new GestureDetectorCompat(this.getContext().getApplicationContext(), new TouchPadView.TouchGestureListener());
      // The name becomes the label text; if the view has no MRatioLayout parent yet, the label
      // layout is built on the first changed layout pass.
      this.setText$core_release(name);
   }

   public static final class TouchPadCompanion {
      private TouchPadCompanion() {
      }
   }

   public static final class TouchPadFragment extends RatioControlView.ControlSettingsDialog {
      public static final TouchPadView.TouchPadFragment.TouchPadFragmentFactory factory = new TouchPadView.TouchPadFragment.TouchPadFragmentFactory();
      /**
       * Holds the inflated views between onCreateView and onDestroyView; null outside that window.
       */
      private TouchPadLayoutBinding binding;

      @Override
      public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         // Size and position controls are wired on the same root before it is returned.
         TouchPadLayoutBinding bind = TouchPadLayoutBinding.inflate(inflater, container, false);
         this.binding = bind;
         ScrollView root = bind.getRoot();
         this.setupSizeControls(root);
         root = bind.getRoot();
         this.setupPositionControls(root);
         root = bind.getRoot();
         return (View)root;
      }

      @Override
      public void onViewCreated(View view, Bundle savedInstanceState) {
         super.onViewCreated(view, savedInstanceState);
         RatioControlView control = this.getControl();
         // When the bound control is not a touch pad, the method returns before loading size and
         // position values.
         TouchPadView mTouchPad = control instanceof TouchPadView ? (TouchPadView)control : null;
         if (mTouchPad == null) {
            return;
         }

         TouchPadLayoutBinding bind = this.binding;
         if (bind != null) {
            bind.oneFingerClickCheck.setChecked(mTouchPad.getOneFingerClick());
            bind.oneFingerMoveCheck.setChecked(mTouchPad.getOneFingerMove());
            bind.twoFingerRightClickCheck.setChecked(mTouchPad.getTwoFingerRightClick());
            bind.twoFingerScrollCheck.setChecked(mTouchPad.getTwoFingerScroll());
            bind.threeFingerDragCheck.setChecked(mTouchPad.getThreeFingerDrag());
            // Each checkbox writes straight into the view on click, so edits apply at once with no
            // confirm step.
            bind.oneFingerClickCheck.setOnClickListener(it -> onOneFingerClickChecked(mTouchPad, bind, it));
            bind.oneFingerMoveCheck.setOnClickListener(it -> onOneFingerMoveChecked(mTouchPad, bind, it));
            bind.twoFingerRightClickCheck.setOnClickListener(it -> onTwoFingerRightClickChecked(mTouchPad, bind, it));
            bind.twoFingerScrollCheck.setOnClickListener(it -> onTwoFingerScrollChecked(mTouchPad, bind, it));
            bind.threeFingerDragCheck.setOnClickListener(it -> onThreeFingerDragChecked(mTouchPad, bind, it));
            // The current text is filled in before the watcher is added, so this initial fill does
            // not call back into the view.
            bind.textInput.setText((CharSequence)mTouchPad.getText$core_release());
            bind.textInput.addTextChangedListener(new TextChangeListener(mTouchPad));
            TouchPadView.TouchPadFragment fragment = this;
            // Starts an image chooser; the result arrives in onActivityResult under request code
            // 2.
            bind.iconButton.setOnClickListener(it -> onIconButtonClicked(fragment, it));
            Bitmap bitmap = mTouchPad.getIconBitmap$core_release();
            if (bitmap != null) {
               bind.iconButton.setImageBitmap(bitmap);
            }

            bind.removeButton.setOnClickListener(it -> onRemoveButtonClicked(mTouchPad, fragment, it));
            bind.sensitivitySeekBar.setOnSeekBarChangeListener(new SensitivityListener(mTouchPad));
            // This is the inverse of the listener's mapping: 1.5 gives (1.5 - 0.5) / 2 * 100 = 50.
            // The listener is attached first, so a progress change here calls it and writes the
            // truncated value back into sensitivity.
            bind.sensitivitySeekBar.setProgress((int)((mTouchPad.getSensitivity$core_release() - 0.5F) / 2.0F * 100));
         }

         this.loadSizeValues(view);
         this.loadPositionValues(view);
      }

      @Override
      public void onDestroyView() {
         super.onDestroyView();
         // Dropping the binding releases the view references once the dialog's view is gone.
         this.binding = null;
      }

      /**
       * Each checkbox handler copies the box's checked state rather than toggling the flag, so the
       * flag ends up matching the box.
       */
      private static final void onOneFingerClickChecked(TouchPadView touchPad, TouchPadLayoutBinding binding, View it) {
         touchPad.setOneFingerClick(binding.oneFingerClickCheck.isChecked());
      }

      private static final void onOneFingerMoveChecked(TouchPadView touchPad, TouchPadLayoutBinding binding, View it) {
         touchPad.setOneFingerMove(binding.oneFingerMoveCheck.isChecked());
      }

      private static final void onTwoFingerRightClickChecked(TouchPadView touchPad, TouchPadLayoutBinding binding, View it) {
         touchPad.setTwoFingerRightClick(binding.twoFingerRightClickCheck.isChecked());
      }

      private static final void onTwoFingerScrollChecked(TouchPadView touchPad, TouchPadLayoutBinding binding, View it) {
         touchPad.setTwoFingerScroll(binding.twoFingerScrollCheck.isChecked());
      }

      private static final void onThreeFingerDragChecked(TouchPadView touchPad, TouchPadLayoutBinding binding, View it) {
         touchPad.setThreeFingerDrag(binding.threeFingerDragCheck.isChecked());
      }

      /**
       * Request code 2 must match the check in onActivityResult.
       */
      private static final void onIconButtonClicked(TouchPadView.TouchPadFragment fragment, View it) {
         Intent pickImage = new Intent();
         pickImage.setType("image/*");
         pickImage.setAction(Intent.ACTION_GET_CONTENT);
         fragment.startActivityForResult(pickImage, 2);
      }

      /**
       * Hands the view to the parent MRatioLayout's addControlToContainer when there is one, then
       * closes the dialog even without such a parent.
       */
      private static final void onRemoveButtonClicked(TouchPadView touchPad, TouchPadView.TouchPadFragment fragment, View it) {
         ViewParent parent = touchPad.getParent();
         MRatioLayout layout = parent instanceof MRatioLayout ? (MRatioLayout)parent : null;
         if (layout != null) {
            layout.addControlToContainer(touchPad);
         }

         fragment.dismiss();
      }

      @Override
      public void onActivityResult(int requestCode, int resultCode, Intent data) {
         super.onActivityResult(requestCode, resultCode, data);
         // Cancelled picks, a detached fragment or a missing Uri leave the icon
         // unchanged.
         if (resultCode == Activity.RESULT_OK && requestCode == 2) {
            Context context = this.getContext();
            if (context == null) {
               return;
            }

            if (data != null) {
               Uri uri;
               uri = data.getData();
               if (uri == null) {
                  return;
               }

               // When the icon arrives, the callback looks up the control and the dialog's view
               // again and updates whichever is still present.
               LayoutBuilder.OnIconLoadedListener listener = new LayoutBuilder.OnIconLoadedListener() {
                  @Override
                  public void onIconLoaded(Bitmap bitmap) {
                     RatioControlView control = TouchPadFragment.this.getControl();
                     TouchPadView touchPad = control instanceof TouchPadView ? (TouchPadView)control : null;
                     if (touchPad != null) {
                        touchPad.setIconBitmap$core_release(bitmap);
                     }

                     View rootView = TouchPadFragment.this.getView();
                     if (rootView != null) {
                        // The picker button shows the new icon as well.
                        ImageView iconView = (ImageView)rootView.findViewById(R.id.icon_button);
                        if (iconView != null) {
                           iconView.setImageBitmap(bitmap);
                        }
                     }

                  }
               };
               LayoutBuilder.Companion.loadIcon(context, uri, listener);
               return;
            }
         }

      }

      public static final class TouchPadFragmentFactory {
         private TouchPadFragmentFactory() {
         }

         /**
          * Builds a dialog with an empty arguments bundle and the control editor style.
          */
         public final TouchPadView.TouchPadFragment create(RatioControlView mControl) {
            TouchPadView.TouchPadFragment fragment = new TouchPadView.TouchPadFragment();
            Bundle args = new Bundle();
            fragment.setArguments(args);
            // The control is passed by setControl, not
            // through the arguments bundle.
            fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.ControlEditorDialog);
            fragment.setControl(mControl);
            return fragment;
         }
      }
   }

   /**
    * Listener behind the view's gesture detector; each callback checks the view's current gesture
    * flags and returns true in every case.
    */
   private final class TouchGestureListener extends GestureDetector.SimpleOnGestureListener {
      @Override
      public boolean onSingleTapUp(MotionEvent e) {
         if (TouchPadView.this.getOneFingerClick()) {
            // With one-finger click off, the tap is still consumed but nothing is sent.
            Companion.getTrackPadSender().getMouse().sendPulse(true, false, false);
            return true;
         } else {
            return true;
         }
      }

      @Override
      public boolean onDoubleTapEvent(MotionEvent e) {
         // A null event gives a null action and skips the pulse.
         Integer action = e != null ? e.getActionMasked() : null;
         // Action 1 is ACTION_UP of the second tap; the pulse fires only when that tap ended under
         // 100 ms after the event's down time.
         if (action != null && action == 1 && TouchPadView.this.getOneFingerClick()) {
            long dt = e.getEventTime() - e.getDownTime();
            if (dt < 100L) {
               Companion.getTrackPadSender().getMouse().sendPulse(true, false, false);
            }
         }

         return true;
      }

      @Override
      public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
         MouseSender mouse;
         boolean left;
         byte dx;
         byte dy;
         int wheel;
         if (e2 != null && e2.getPointerCount() == 2 && TouchPadView.this.getTwoFingerScroll()) {
            // distanceY is the previous position minus the current one. Fingers moving up give a
            // positive value and wheel -1; every other case, including zero, gives +1. Each
            // callback sends one step.
            if (distanceY > 0.0F) {
               mouse = Companion.getTrackPadSender().getMouse();
               left = false;
               dx = 0;
               dy = 0;
               wheel = -1;
            } else {
               mouse = Companion.getTrackPadSender().getMouse();
               left = false;
               dx = 0;
               dy = 0;
               wheel = 1;
            }
         } else {
            // Any other pointer count, or a disabled three-finger drag, sends nothing.
            if (e2 == null || e2.getPointerCount() != 3 || !TouchPadView.this.getThreeFingerDrag()) {
               return true;
            }

            // Three-finger drag moves the pointer with the left button held.
            mouse = Companion.getTrackPadSender().getMouse();
            left = true;
            // The same clamp as single-finger movement applies to these scaled deltas.
            dx = (byte)Math.max(-128, Math.min(127, (int)(-distanceX * TouchPadView.this.getSensitivity$core_release())));
            dy = (byte)Math.max(-128, Math.min(127, (int)(-distanceY * TouchPadView.this.getSensitivity$core_release())));
            wheel = 0;
         }

         // The second and third flags stay false in both branches, and the wheel step is cast to a
         // byte like the deltas.
         mouse.setAll(left, false, false, dx, dy, (byte)wheel);
         return true;
      }
   }
}
