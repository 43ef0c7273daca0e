/*
 * Builds styled Android views in code: text views, buttons, cards, layouts, input fields and
 * spacers, all sized through dpToPx. Every text-bearing view gets its font from loadFont, which
 * keeps typefaces in a shared static map so each asset is read at most once. The button factories
 * put a background on a makeTextView result, either a fixed two-colour gradient, roundedBox or the
 * state list from buttonBackground, and wrap the caller's Runnable in a RunnableClickListener.
 * makeTitledCard builds on makeCard, which starts from makeLinearLayout.
 */
package app.school;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amintech.demo.SheetActivity;

import java.util.HashMap;

public abstract class UiFactory {
   /**
    * Maps an asset name to the Typeface stored for it, including a fallback stored after a failed
    * load; every caller shares this one static map.
    */
   public static final HashMap typefaceCache;

   static {
      Typeface.create("sans-serif", 0);
      Typeface.create("sans-serif", 1);
      typefaceCache = new HashMap();
   }

   /**
    * Each flag value maps to one asset name, which is also the cache key. A load that throws or
    * returns null falls back to the system default, bold or plain to match useBold, and that
    * fallback is cached too, so the asset is never retried.
    */
   public static Typeface loadFont(Context context, boolean useBold) {
      String assetName;
      if (useBold) {
         assetName = "cairo-black.ttf";
      } else {
         assetName = "cairo-bold.ttf";
      }

      Typeface cached = (Typeface)typefaceCache.get(assetName);
      if (cached != null) {
         return cached;
      } else {
         Typeface typeface = null;

         try {
            typeface = Typeface.createFromAsset(context.getAssets(), assetName);
         } catch (Throwable ignored) {
         }

         if (typeface == null) {
            if (useBold) {
               typeface = Typeface.DEFAULT_BOLD;
            } else {
               typeface = Typeface.DEFAULT;
            }
         }

         typefaceCache.put(assetName, typeface);
         return typeface;
      }
   }

   /**
    * Scales by display density and rounds to the nearest pixel, so 14 dp at density 2.75 gives
    * 38.5, which rounds to 39.
    */
   public static int dpToPx(Context context, float dp) {
      float density = context.getResources().getDisplayMetrics().density;
      return Math.round(dp * density);
   }

   // Blends white towards the accent colour by the given intensity.
   public static int tintColor(float intensity) {
      // Each channel moves linearly from 255 at intensity 0 to the accent's own channel at
      // intensity 1. With a base channel of 100 and intensity 0.5 the result is 255 - 155 × 0.5 =
      // 177.5, which the int cast truncates to 177.
      int baseRed = Color.red(-15243857);
      int red = (int)(255.0F + (float)(baseRed - 255) * intensity);
      int baseGreen = Color.green(-15243857);
      int green = (int)(255.0F + (float)(baseGreen - 255) * intensity);
      int baseBlue = Color.blue(-15243857);
      int blue = (int)(255.0F + (float)(baseBlue - 255) * intensity);
      return Color.rgb(red, green, blue);
   }

   public static GradientDrawable roundedBox(int fillColor, int strokeColor, float cornerRadius) {
      GradientDrawable drawable = new GradientDrawable();
      drawable.setShape(0);
      drawable.setColor(fillColor);
      drawable.setCornerRadius(cornerRadius);
      // A stroke colour of 0 means no border; any other colour draws a 1-pixel outline that is not
      // scaled by density.
      if (strokeColor != 0) {
         drawable.setStroke(1, strokeColor);
      }

      return drawable;
   }

   /**
    * Text is always bold here. The primary style gets the gradient with 12 dp corners and 3 dp
    * elevation, and the secondary style gets accent-coloured text on the state list from
    * buttonBackground.
    */
   public static TextView makeButton(Context context, String label, boolean primary, Runnable action) {
      int textColor;
      if (primary) {
         textColor = -1;
      } else {
         textColor = -15243857;
      }

      TextView button = makeTextView(context, label, 13.5F, textColor, true);
      button.setGravity(Gravity.CENTER);
      button.setPadding(dpToPx(context, 14.0F), dpToPx(context, 11.0F), dpToPx(context, 14.0F), dpToPx(context, 11.0F));
      if (primary) {
         int cornerRadius = dpToPx(context, 12.0F);
         GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{-15243857, -14387502});
         gradient.setCornerRadius((float)cornerRadius);
         button.setBackground(gradient);
         button.setElevation((float)dpToPx(context, 3.0F));
      } else {
         button.setBackground(buttonBackground(context));
      }

      button.setClickable(true);
      button.setOnClickListener(new RunnableClickListener(action, 1));
      return button;
   }

   /**
    * A smaller variant of makeButton, with 20 dp corners and no elevation, and only the primary
    * style is bold. The secondary style is a plain bordered box rather than a state list, so it
    * has no pressed look.
    */
   public static TextView makeSheetButton(SheetActivity activity, String label, boolean primary, Runnable action) {
      int textColor;
      if (primary) {
         textColor = -1;
      } else {
         textColor = -15260362;
      }

      TextView button = makeTextView(activity, label, 12.5F, textColor, primary);
      button.setGravity(Gravity.CENTER);
      button.setPadding(dpToPx(activity, 13.0F), dpToPx(activity, 8.0F), dpToPx(activity, 13.0F), dpToPx(activity, 8.0F));
      if (primary) {
         int cornerRadius = dpToPx(activity, 20.0F);
         GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{-15243857, -14387502});
         gradient.setCornerRadius((float)cornerRadius);
         button.setBackground(gradient);
      } else {
         button.setBackground(roundedBox(-1, -3023381, (float)dpToPx(activity, 20.0F)));
      }

      button.setClickable(true);
      button.setOnClickListener(new RunnableClickListener(action, 2));
      return button;
   }

   /**
    * All fills and borders come from tintColor. The pressed look uses stronger tints, 0.26 to 0.12
    * with a 0.5 border, than the normal look, white to 0.06 with a 0.28 border.
    */
   public static StateListDrawable buttonBackground(Context context) {
      StateListDrawable background = new StateListDrawable();
      GradientDrawable pressed = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{tintColor(0.26F), tintColor(0.12F)});
      pressed.setCornerRadius((float)dpToPx(context, 12.0F));
      pressed.setStroke(dpToPx(context, 1.0F), tintColor(0.5F));
      GradientDrawable normal = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{-1, tintColor(0.06F)});
      normal.setCornerRadius((float)dpToPx(context, 12.0F));
      normal.setStroke(dpToPx(context, 1.0F), tintColor(0.28F));
      // StateListDrawable uses the first entry that matches, so the empty state set, which matches
      // any state, must be added last as the fallback.
      background.addState(new int[]{16842919}, pressed);
      background.addState(new int[]{16842908}, pressed);
      background.addState(new int[0], normal);
      return background;
   }

   public static LinearLayout makeCard(Context context) {
      LinearLayout card = makeLinearLayout(context, 1);
      // White fill, thin border, 16 dp corners and 3 dp elevation; the layout params carry a 10 dp
      // bottom margin to space cards stacked in a LinearLayout parent.
      card.setBackground(roundedBox(-1, -1906199, (float)dpToPx(context, 16.0F)));
      card.setElevation((float)dpToPx(context, 3.0F));
      int padding = dpToPx(context, 14.0F);
      card.setPadding(padding, padding, padding, padding);
      LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      cardParams.bottomMargin = dpToPx(context, 10.0F);
      card.setLayoutParams(cardParams);
      return card;
   }

   /**
    * Layout direction is fixed regardless of locale. Gravity is chosen from the orientation: 48
    * for orientation 1 and 16 for any other value.
    */
   public static LinearLayout makeLinearLayout(Context context, int orientation) {
      LinearLayout container = new LinearLayout(context);
      container.setOrientation(orientation);
      container.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
      int gravity;
      if (orientation == 1) {
         gravity = 48;
      } else {
         gravity = 16;
      }

      container.setGravity(gravity);
      return container;
   }

   public static TextView makeTextView(Context context, String text, float textSizeSp, int textColor, boolean useBold) {
      TextView textView = new TextView(context);
      String displayText;
      // Null text is shown as an empty string rather than passed to setText.
      if (text == null) {
         displayText = "";
      } else {
         displayText = text;
      }

      textView.setText(displayText);
      textView.setTextSize(textSizeSp);
      textView.setTextColor(textColor);
      textView.setTypeface(loadFont(context, useBold));
      textView.setIncludeFontPadding(true);
      return textView;
   }

   public static LinearLayout makeTitledCard(Context context, String title, String subtitle) {
      LinearLayout card = makeCard(context);
      card.addView(makeTextView(context, title, 15.0F, -15260362, true));
      // The subtitle view is added only when the subtitle is non-null and non-empty, and it sits 4
      // dp below the title.
      if (subtitle != null && subtitle.length() > 0) {
         TextView subtitleView = makeTextView(context, subtitle, 11.5F, -10982029, false);
         subtitleView.setPadding(0, dpToPx(context, 4.0F), 0, 0);
         card.addView(subtitleView);
      }

      return card;
   }

   public static EditText makeEditText(SheetActivity activity, String hint, String text, int inputType) {
      EditText editText = new EditText(activity);
      editText.setHint(hint);
      // The hint is always set, even when null, but the text is set only when non-null, so a null
      // text leaves the field empty.
      if (text != null) {
         editText.setText(text);
      }

      editText.setTextSize(13.0F);
      editText.setTextColor(-15260362);
      editText.setTypeface(loadFont(activity, false));
      editText.setHintTextColor(-10193519);
      editText.setInputType(inputType);
      editText.setBackground(roundedBox(-1, -3023381, (float)dpToPx(activity, 10.0F)));
      editText.setElevation((float)dpToPx(activity, 2.0F));
      editText.setPadding(dpToPx(activity, 12.0F), dpToPx(activity, 8.0F), dpToPx(activity, 12.0F), dpToPx(activity, 8.0F));
      editText.setTextDirection(View.TEXT_DIRECTION_RTL);
      return editText;
   }

   public static void addSpacer(LinearLayout container, int heightDp) {
      View spacer = new View(container.getContext());
      // The height is given in whole dp and converted with the container's own context; the width
      // is a single pixel.
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(1, dpToPx(container.getContext(), (float)heightDp));
      spacer.setLayoutParams(params);
      container.addView(spacer);
   }
}
