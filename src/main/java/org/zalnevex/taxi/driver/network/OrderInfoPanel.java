/*
 * Fills a panel of order views from an order. The constructor looks up the child views and loads
 * colours, strings and status icons once. bind can then be called again for any order: it sets the
 * text and visibility of each view every time, so nothing from the previous order is left showing.
 * What the info line shows depends on the order's runtime type: a ReservedOrder gets a time or
 * duration, an Order gets a call or SMS status icon, and other kinds get neither.
 */
package org.zalnevex.taxi.driver.network;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.zalnevex.taxi.driver.DriverUtils;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.model.Order;
import org.zalnevex.taxi.driver.model.OrderBase;
import org.zalnevex.taxi.driver.model.ReservedOrder;

public class OrderInfoPanel {

    protected TextView optionsView;
    protected TextView infoView;
    protected ImageView statusIcon;
    protected TextView addressFromView;
    protected TextView addressFromNoteView;
    protected View addressesToSep;
    protected TextView addressesToView;
    protected TextView noteView;
    protected TextView additionalView;
    protected TextView carKindView;
    protected ImageView carKindIcon;
    protected TextView carOptionsView;

    protected String normalOptionText;
    protected String reservedOptionText;
    protected String outOfTownText;
    protected int womanColor;
    protected int normalColor;
    protected Drawable successIcon;
    protected Drawable failedIcon;

    public OrderInfoPanel(Resources resources, ViewGroup container) {
        optionsView = (TextView) container.findViewById(R.id.order_info_options);
        infoView = (TextView) container.findViewById(R.id.order_info_info);
        addressFromView = (TextView) container.findViewById(R.id.order_info_address_from);
        addressFromNoteView = (TextView) container
                .findViewById(R.id.order_info_address_from_note);
        addressesToSep = container.findViewById(R.id.order_info_addresses_to_sep);
        addressesToView = (TextView) container.findViewById(R.id.order_info_addresses_to);
        noteView = (TextView) container.findViewById(R.id.order_info_note);
        additionalView = (TextView) container.findViewById(R.id.order_info_additional);
        carKindView = (TextView) container.findViewById(R.id.order_info_car_kind);
        carOptionsView = (TextView) container.findViewById(R.id.order_info_car_options);
        statusIcon = (ImageView) container.findViewById(R.id.order_info_statuses);
        carKindIcon = (ImageView) container.findViewById(R.id.order_info_car_kind_image);

        normalColor = resources.getColor(R.color.taxi_option_normal);
        womanColor = resources.getColor(R.color.taxi_option_woman);
        normalOptionText = resources.getString(R.string.order_option_normal);
        reservedOptionText = resources.getString(R.string.order_option_reserved);
        outOfTownText = resources.getString(R.string.order_option_out_of_town);
        failedIcon = resources.getDrawable(R.drawable.td_phone_failed);
        successIcon = resources.getDrawable(R.drawable.td_phone_success);
    }

    public void bind(OrderBase order) {
        // Text follows a fixed priority, reserved before out of town before normal, so a reserved
        // out-of-town order shows the reserved text. The colour is chosen separately from
        // womanOnly, so the two combine.
        if (order.reserved) {
            optionsView.setText(reservedOptionText);
        } else if (order.outOfTown) {
            optionsView.setText(outOfTownText);
        } else {
            optionsView.setText(normalOptionText);
        }

        if (order.womanOnly) {
            optionsView.setTextColor(womanColor);
        } else {
            optionsView.setTextColor(normalColor);
        }

        addressFromView.setText(order.addressFrom);

        if (order instanceof ReservedOrder) {
            ReservedOrder reservedOrder = (ReservedOrder) order;
            // Both values are multiplied by 1000 before formatTime, so they are held in seconds
            // here; the other branch passes time to formatDuration unscaled.
            if (reservedOrder.reserved) {
                infoView.setText(DriverUtils
                        .formatTime(reservedOrder.reservedAtTimestamp * 1000L,
                                reservedOrder.time * 1000L));
            } else {
                infoView.setText(DriverUtils.formatDuration(reservedOrder.time));
            }
            infoView.setVisibility(View.VISIBLE);
            statusIcon.setVisibility(View.GONE);
        } else {
            if (order instanceof Order) {
                final Order activeOrder = (Order) order;
                // Comparing from the constant side keeps a null status from throwing. Any status
                // other than delivered or dialsuccess, null included, shows the failed icon.
                statusIcon.setImageDrawable("delivered".equals(activeOrder.lastSmsOrCallStatus)
                        || "dialsuccess".equals(activeOrder.lastSmsOrCallStatus)
                        ? successIcon
                        : failedIcon);
                infoView.setVisibility(View.GONE);
                statusIcon.setVisibility(View.VISIBLE);
            } else {
                infoView.setVisibility(View.GONE);
                statusIcon.setVisibility(View.GONE);
            }
        }

        // addressFromNote, note and carKind must be non-null because length() is called on them;
        // an empty string hides the view.
        if (order.addressFromNote.length() == 0) {
            addressFromNoteView.setVisibility(View.GONE);
        } else {
            addressFromNoteView.setText(order.addressFromNote);
            addressFromNoteView.setVisibility(View.VISIBLE);
        }

        if (order.addressesTo.isEmpty()) {
            addressesToSep.setVisibility(View.GONE);
            addressesToView.setVisibility(View.GONE);
        } else {
            // Destinations are joined one per line: A and B show as "A," on one line and "B" on
            // the next. If the join throws, the error is logged and the views are still made
            // visible with whatever text they held.
            try {
                addressesToView.setText(TextUtils.join(",\n",
                        order.addressesTo));
            } catch (Exception e) {
                DriverUtils.logError(e);
            }
            addressesToSep.setVisibility(View.VISIBLE);
            addressesToView.setVisibility(View.VISIBLE);
        }

        if (order.note.length() == 0) {
            noteView.setVisibility(View.GONE);
        } else {
            noteView.setText(order.note);
            noteView.setVisibility(View.VISIBLE);
        }

        final StringBuilder builder = new StringBuilder();

        if (builder.length() == 0) {
            additionalView.setVisibility(View.GONE);
        } else {
            additionalView.setText(builder.toString());
            additionalView.setVisibility(View.VISIBLE);
        }

        if (order.carKind.length() == 0) {
            carKindView.setVisibility(View.GONE);
        } else {
            carKindView.setText("* " + order.carKind);
            carKindView.setVisibility(View.VISIBLE);
        }

        if (order.carOptions.isEmpty()) {
            carOptionsView.setVisibility(View.GONE);
        } else {
            // Each option goes on its own line with a "+ " prefix: AC and Child seat become "+ AC"
            // then "+ Child seat". The first prefix is added outside the join because join only
            // puts the separator between items.
            carOptionsView.setText("+ " +
                    TextUtils.join("\n+ ", order.carOptions));
            carOptionsView.setVisibility(View.VISIBLE);
        }

        // The icon is set every time from carKindIconKey, even when the car kind text is empty and
        // hidden.
        carKindIcon.setImageDrawable(DriverUtils.getCarDrawable(order.carKindIconKey));
    }

}
