/*
 * Shows the user's card top-up history in a vertical RecyclerView. The list and an empty
 * CardTopUpHistoryAdapter are set up as soon as the view exists. The adapter, the view and the
 * token saved in the "Aura" preferences are then handed to CardTopUpHistoryVolleyService, which is
 * given everything it needs to fill the adapter.
 */
package com.evrefen.aura.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evrefen.aura.R;
import com.evrefen.aura.adapter.CardTopUpHistoryAdapter;
import com.evrefen.aura.service.CardTopUpHistoryVolleyService;

public class CardTopUpHistory extends Fragment {
    public CardTopUpHistory() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_card_top_up_history, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        getDataFromServer(view,getActivity());
    }

    /**
     * Builds the list first and starts the request last, so the adapter is already attached to the
     * RecyclerView when the service receives it.
     */
    private void getDataFromServer(View view, FragmentActivity fragmentActivity) {
        LinearLayoutManager layoutManager=new LinearLayoutManager(fragmentActivity);

        // Reverse layout puts adapter item 0 at the bottom, and stacking from the end anchors the
        // content to that edge, so later items appear above earlier ones.
        layoutManager.setReverseLayout(true);
        layoutManager.setStackFromEnd(true);

        RecyclerView recyclerView=view.findViewById(R.id.cardTopUpHistoryLists);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        // Starts empty; the only code that can fill it here is CardTopUpHistoryVolleyService,
        // which receives it below.
        CardTopUpHistoryAdapter cardTopUpHistoryAdapter=new CardTopUpHistoryAdapter();
        recyclerView.setAdapter(cardTopUpHistoryAdapter);
        SharedPreferences sharedPreferences = fragmentActivity.getSharedPreferences("Aura", Context.MODE_PRIVATE);
        // A missing "token" entry is passed as null.
        new CardTopUpHistoryVolleyService(view,fragmentActivity,cardTopUpHistoryAdapter).execute(sharedPreferences.getString("token",null));
    }
}
