/*
 * Renders one OrderSummary, which setOrder must store before the view is created, into the
 * order-details layout. createView binds every view and fills the date, the source address and, if
 * it is not blank, the destination. It then picks a status block by comparing the display status
 * text. A "finished" status shows the distance, travel time, amount and prize. A "cancelled"
 * status shows the cancellation reason. Any other status leaves the status line and both
 * containers as the layout inflated them.
 */
package org.zalnevex.taxi.driver.fragments;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.holoeverywhere.LayoutInflater;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.DriverUtils;
import org.zalnevex.taxi.driver.model.OrderSummary;

public class OrderDetailsFragment extends BaseFragment {

    /**
     * Read only while createView runs, so setOrder has to be called before the fragment's view is
     * built.
     */
    protected OrderSummary order;

    protected ViewGroup view;
    protected TextView dateText;
    protected TextView statusText;
    protected TextView sourceAddressText;
    protected TextView destinationText;
    protected View cancelContainer;
    protected View finishContainer;
    protected TextView distanceText;
    protected TextView timeText;
    protected TextView amountText;
    protected TextView prizeAmountText;
    protected TextView cancelTitleText;
    protected TextView cancelText;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container,
                               Bundle savedInstanceState) {
        view = (ViewGroup) inflater.inflate(R.layout.fragment_order_details, container, false);

        dateText = (TextView) view.findViewById(R.id.order_history_details_date);
        statusText = (TextView) view.findViewById(R.id.order_history_details_current_status);
        sourceAddressText = (TextView) view.findViewById(R.id.order_history_details_source_address);
        destinationText = (TextView) view.findViewById(R.id.order_history_details_destination_addresses);
        cancelContainer = view.findViewById(R.id.order_history_details_cancel_container);
        finishContainer = view.findViewById(R.id.order_history_details_finish_container);
        distanceText = (TextView) view.findViewById(R.id.order_history_details_distanse);
        timeText = (TextView) view.findViewById(R.id.order_history_details_time);
        amountText = (TextView) view.findViewById(R.id.order_history_details_amount);
        prizeAmountText = (TextView) view.findViewById(R.id.order_history_details_prize_amount);
        cancelTitleText = (TextView) view.findViewById(R.id.order_history_details_cancel_title);
        cancelText = (TextView) view.findViewById(R.id.order_history_details_cancel_text);

        dateText.setText(order.getCreatedAt());
        // The literal comes first in each comparison, so a null status matches neither branch
        // instead of throwing.
        if ("finished".equals(order.getDisplayStatus())) {
            showFinished();
        } else if ("cancelled".equals(order.getDisplayStatus())) {
            showCancelled();
        }

        sourceAddressText.setText(order.getAddressFrom());
        // The destination is shown only when it has non-whitespace text; getAddressTo must not
        // return null, because trim is called on it.
        if (order.getAddressTo().trim().length() != 0) {
            destinationText.setVisibility(View.VISIBLE);
            destinationText.setText(order.getAddressTo());
        }
        return view;
    }

    /**
     * Only stores the order; a view that already exists is not redrawn by this call.
     */
    protected void setOrder(OrderSummary order) {
        this.order = order;
    }

    /**
     * Paints the status in the done color and swaps the finish block in for the cancel block.
     */
    protected void showFinished() {
        statusText.setText(order.getDisplayStatusText());
        statusText.setTextColor(getResources().getColor(R.color.tax_order_status_done_color));
        finishContainer.setVisibility(View.VISIBLE);
        cancelContainer.setVisibility(View.GONE);

        // The distance goes through String.format with the resource pattern, the time through
        // formatDuration, and the amount through formatNumber; the prize is passed to getString
        // unformatted.
        distanceText.setText(String.format(getString(R.string.tax_order_history_details_distance), order.getDistance()));
        timeText.setText(getString(R.string.tax_order_history_details_time, DriverUtils.formatDuration(order.getTravelTime())));
        amountText.setText(getString(R.string.tax_order_history_details_amount, DriverUtils.formatNumber(order.getAmount())));
        prizeAmountText.setText(getString(R.string.tax_order_history_details_prize_amount, order.getPrizeAmount()));
    }

    /**
     * Paints the status in the cancel color, fills in the reason, and shows only the cancel block.
     */
    protected void showCancelled() {
        statusText.setText(order.getDisplayStatusText());
        statusText.setTextColor(getResources().getColor(R.color.tax_order_status_cancel_color));
        cancelText.setText(order.getCancellationReason());
        finishContainer.setVisibility(View.GONE);
        cancelContainer.setVisibility(View.VISIBLE);
    }
}
