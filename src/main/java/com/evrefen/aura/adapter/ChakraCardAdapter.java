/*
 * Adapter for the chakra cards. execute supplies the tracks, the shared MultiMusicService and a
 * view inside Homepage, and each bound card shows its title and duration. On a tap, the card
 * writes its position into the service's currentPosition, then finds the Homepage from the stored
 * view and calls attachMusic with the track's asset file name. The service's index and this list
 * must therefore share one order.
 */
package com.evrefen.aura.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evrefen.aura.R;
import com.evrefen.aura.fragment.Homepage;
import com.evrefen.aura.fragment.SongsList;
import com.evrefen.aura.service.MultiMusicService;

import java.util.ArrayList;
import java.util.List;

/**
 * A card per chakra track. A tap makes the track the service's current one and plays it through
 * the Homepage that holds the given view, which updates the player views.
 */
public class ChakraCardAdapter extends RecyclerView.Adapter<ChakraCardAdapter.ChakraCardViewHolder> {
    private List<SongsList> songsList = new ArrayList<>();
    /**
     * Must be a view inside the Homepage layout: FragmentManager.findFragment walks up from it to
     * the owning fragment and throws IllegalStateException if there is none.
     */
    private View view;
    private MultiMusicService multiMusicService;

    public void execute(List<SongsList> songsList, FragmentActivity fragmentActivity, View view,
                        MultiMusicService multiMusicService, FragmentActivity activity) {
        this.songsList = songsList;
        this.view = view;
        this.multiMusicService = multiMusicService;
    }

    @NonNull
    @Override
    public ChakraCardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ChakraCardViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chakra_card, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ChakraCardViewHolder holder, int position) {
        SongsList song = songsList.get(position);
        holder.txtTitle.setText(song.getTitle());
        holder.txtDuration.setText(song.getDuration());
        holder.itemView.setOnClickListener(v -> {
            // The position is read at tap time rather than captured at bind time, so a card that
            // has moved since binding still plays its current row; during a re-layout it can be
            // NO_POSITION, which is -1.
            multiMusicService.currentPosition = holder.getAdapterPosition();
            Homepage homepage = FragmentManager.findFragment(view);
            homepage.attachMusic(songsList.get(holder.getAdapterPosition()).getPath());
        });
    }

    @Override
    public int getItemCount() {
        return songsList.size();
    }

    static class ChakraCardViewHolder extends RecyclerView.ViewHolder {
        final TextView txtTitle;
        final TextView txtDuration;

        ChakraCardViewHolder(View itemView) {
            super(itemView);
            txtTitle = itemView.findViewById(R.id.txtChakraTitle);
            txtDuration = itemView.findViewById(R.id.txtChakraDuration);
        }
    }
}
