/*
 * RecyclerView adapter for the top-up history list. execute swaps in the rows to show, and
 * onCreateViewHolder inflates item_card_top_up_history, with the holder caching its three text
 * views once per row view. onBindViewHolder fills those views from the row at the given position.
 */
package com.evrefen.aura.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evrefen.aura.R;
import com.evrefen.aura.model.CardTopUpHistoryRespondModel;

import java.util.ArrayList;
import java.util.List;

/** A row per past top-up: the card, when it was used and the days it added. */
public class CardTopUpHistoryAdapter extends RecyclerView.Adapter<CardTopUpHistoryAdapter.CardTopUpHistoryViewHolder> {
    /**
     * Starts empty so getItemCount returns 0 before execute is first called.
     */
    private List<CardTopUpHistoryRespondModel> cardTopUpHistoryList = new ArrayList<>();

    /**
     * Keeps the given list itself, not a copy, and notifies nothing, so the RecyclerView shows the
     * new rows only after a notify call or a fresh setAdapter; a null list makes getItemCount
     * throw.
     */
    public void execute(List<CardTopUpHistoryRespondModel> cardTopUpHistoryList) {
        this.cardTopUpHistoryList = cardTopUpHistoryList;
    }

    @NonNull
    @Override
    public CardTopUpHistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CardTopUpHistoryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_card_top_up_history, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CardTopUpHistoryViewHolder holder, int position) {
        CardTopUpHistoryRespondModel topUp = cardTopUpHistoryList.get(position);
        holder.txtCardNumber.setText(topUp.getCard_number());
        holder.txtTopUpDate.setText(topUp.getTopup_date());
        // days is an int, so a row with 30 shows as "+30 days".
        holder.txtTopUpDays.setText(String.format("+%s days", topUp.getDays()));
    }

    @Override
    public int getItemCount() {
        return cardTopUpHistoryList.size();
    }

    static class CardTopUpHistoryViewHolder extends RecyclerView.ViewHolder {
        final TextView txtCardNumber;
        final TextView txtTopUpDate;
        final TextView txtTopUpDays;

        CardTopUpHistoryViewHolder(View itemView) {
            super(itemView);
            txtCardNumber = itemView.findViewById(R.id.txtCardNumber);
            txtTopUpDate = itemView.findViewById(R.id.txtTopUpDate);
            txtTopUpDays = itemView.findViewById(R.id.txtTopUpDays);
        }
    }
}
