/*
 * Gives typed access to the widget_pro layout, whose root is itself a MaterialCardView holding
 * eight required children: seven text views and a radio button. Either inflate overload ends in
 * bind, which takes the card straight from the root and then looks up each child in turn. The
 * holder is built only after all eight lookups succeed; otherwise bind throws, naming the first
 * missing id.
 */
package io.prirolor.dynamic.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.radiobutton.MaterialRadioButton;

import io.prirolor.dynamic.R;

public final class WidgetProBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Refers to the same object as rootView, since bind fills both from the root view.
   */
  @NonNull
  public final MaterialCardView card;

  @NonNull
  public final TextView proItemBillPeriod;

  @NonNull
  public final TextView proItemPrice;

  @NonNull
  public final TextView proItemPricePeriod;

  @NonNull
  public final TextView proItemSave;

  @NonNull
  public final TextView proItemSavePrice;

  @NonNull
  public final MaterialRadioButton proItemTick;

  @NonNull
  public final TextView proItemTitle;

  @NonNull
  public final TextView proItemTitlePeriod;

  private WidgetProBinding(@NonNull MaterialCardView rootView, @NonNull MaterialCardView card,
      @NonNull TextView proItemBillPeriod, @NonNull TextView proItemPrice,
      @NonNull TextView proItemPricePeriod, @NonNull TextView proItemSave,
      @NonNull TextView proItemSavePrice, @NonNull MaterialRadioButton proItemTick,
      @NonNull TextView proItemTitle, @NonNull TextView proItemTitlePeriod) {
    this.rootView = rootView;
    this.card = card;
    this.proItemBillPeriod = proItemBillPeriod;
    this.proItemPrice = proItemPrice;
    this.proItemPricePeriod = proItemPricePeriod;
    this.proItemSave = proItemSave;
    this.proItemSavePrice = proItemSavePrice;
    this.proItemTick = proItemTick;
    this.proItemTitle = proItemTitle;
    this.proItemTitlePeriod = proItemTitlePeriod;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetProBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetProBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so bind receives the card root, then added to parent only on request;
    // parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.widget_pro, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetProBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id, reported if that view is missing.
    int id;
    missingId: {
      // The card is the root itself rather than a looked-up child. This cast runs before any
      // lookup, so a root that is not a MaterialCardView throws ClassCastException before any id
      // is checked.
      MaterialCardView card = (MaterialCardView) rootView;

      // Lookups follow declaration order from pro_item_bill_period to pro_item_title_period. If
      // pro_item_save and pro_item_tick are both missing, the first three succeed, the fourth
      // fails with id set to pro_item_save, and pro_item_tick is never reached.
      id = R.id.pro_item_bill_period;
      TextView proItemBillPeriod = ViewBindings.findChildViewById(rootView, id);
      if (proItemBillPeriod == null) {
        break missingId;
      }

      id = R.id.pro_item_price;
      TextView proItemPrice = ViewBindings.findChildViewById(rootView, id);
      if (proItemPrice == null) {
        break missingId;
      }

      id = R.id.pro_item_price_period;
      TextView proItemPricePeriod = ViewBindings.findChildViewById(rootView, id);
      if (proItemPricePeriod == null) {
        break missingId;
      }

      id = R.id.pro_item_save;
      TextView proItemSave = ViewBindings.findChildViewById(rootView, id);
      if (proItemSave == null) {
        break missingId;
      }

      id = R.id.pro_item_save_price;
      TextView proItemSavePrice = ViewBindings.findChildViewById(rootView, id);
      if (proItemSavePrice == null) {
        break missingId;
      }

      // The only lookup typed as MaterialRadioButton; every other child here is a TextView.
      id = R.id.pro_item_tick;
      MaterialRadioButton proItemTick = ViewBindings.findChildViewById(rootView, id);
      if (proItemTick == null) {
        break missingId;
      }

      id = R.id.pro_item_title;
      TextView proItemTitle = ViewBindings.findChildViewById(rootView, id);
      if (proItemTitle == null) {
        break missingId;
      }

      id = R.id.pro_item_title_period;
      TextView proItemTitlePeriod = ViewBindings.findChildViewById(rootView, id);
      if (proItemTitlePeriod == null) {
        break missingId;
      }

      // The root is cast again and passed twice, once as rootView and once as card, so getRoot and
      // the card field return one view.
      return new WidgetProBinding((MaterialCardView) rootView, card, proItemBillPeriod, proItemPrice,
          proItemPricePeriod, proItemSave, proItemSavePrice, proItemTick, proItemTitle,
          proItemTitlePeriod);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
